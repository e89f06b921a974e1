/*
 * Holds every edit recorded against one collection or map stored in a field of a parent object,
 * and applies them to that target. Each nested edit class wraps a single remove, add or put, and
 * apply runs the stored delete, modification and insertion lists in that order against the same
 * dest. The parent and field are used only to build the readable summary that toString returns.
 */
package com.bravetec.dharma.commons.oge.diffEditor;

import com.bravetec.dharma.commons.oge.OGEUtilities;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ModelObjectCollectionDifferences<T> implements IModelObjectDifference {

  public interface ICollectionModifyEdit<T> {
    void apply(T target);
  }


  public static class CollectionDeleteEdit implements ICollectionModifyEdit<Collection<Object>> {
    private Object toDelete;

    public CollectionDeleteEdit(Object toDelete) {
      this.toDelete = toDelete;
    }

    /**
     * Collection.remove uses equals and removes at most one matching element, so a collection
     * holding two equal entries keeps one.
     */
    public void apply(Collection<Object> coll) {
      coll.remove(toDelete);
    }
    
    public String toString() {
      String oldReturn = " --->>> " + "Remove " + toDelete;
      return "Removed: " + "\"" + toDelete + "\"";
    }
  }

  public static class CollectionInsertEdit implements ICollectionModifyEdit<Collection<Object>> {
    private Object toInsert;

    public CollectionInsertEdit(Object toInsert) {
      this.toInsert = toInsert;
    }
    /**
     * If coll is a Set that already holds an equal element, nothing changes.
     */
    public void apply(Collection<Object> coll) {
      coll.add(toInsert);
    }
    public String toString() {
      String oldReturn = " --->>> " + "Insert " + toInsert;
      String result = "";
      //remove trailing [/Task/3976/]
      String toInsertStr = toInsert.toString();
      // Drops the text from the character just before the first "[/" onward; for "Foo [/x/]"
      // indexFrom is 4, so the result is "Foo". A string starting with "[/" gives index 0 and is
      // kept whole.
      int indexFrom = toInsert.toString().indexOf("[/");
      if(indexFrom > 0) {
        result = toInsert.toString().substring(0, indexFrom-1);
      } else {
        result = toInsertStr;
      }

      return "Added " + "\"" + result + "\"";
    }
  }

  public static class MapModifyPutEdit implements ICollectionModifyEdit<Map<Object,Object>> {
    public Object key, newValue;

    MapModifyPutEdit(Object key, Object newValue) {
      this.key = key;
      this.newValue = newValue;
    }
    /**
     * put replaces any value already mapped to key.
     */
    public void apply(Map<Object, Object> dest) {
      dest.put(key, newValue);
    }

    public String toString() {
      String oldReturn =  " --->>> " + "Add mapping of " + key + " to " + newValue;
      return "Added " + "\"" + newValue + "\"" + " to field " + "\"" + key + "\"";
    }
  }

  public static class MapModifyKeyAndValueEdit implements ICollectionModifyEdit<Map<Object,Object>> {
    public Object oldKey, newKey, newValue;

    public MapModifyKeyAndValueEdit(Object oldKey, Object newKey, Object newValue) {
      this.oldKey = oldKey;
      this.newKey = newKey;
      this.newValue = newValue;
    }

    /**
     * Removing before putting matters: when newKey equals oldKey, the reverse order would delete
     * the mapping that was just written.
     */
    public void apply(Map<Object, Object> dest) {
      dest.remove(oldKey);
      dest.put(newKey, newValue);
    }

    public String toString() {
      return "Change mapping of " + oldKey + " to map " + newKey + " to " + newValue;
    }
  }

  public static class MapDeleteEdit implements ICollectionModifyEdit<Map<Object,Object>> {
    private Map.Entry<Object, Object> toDelete;

    public MapDeleteEdit(Map.Entry<Object, Object> toDelete) {
      this.toDelete = toDelete;
    }
    public void apply(Map<Object, Object> dest) {
      OGEUtilities.getEntries(dest).remove(toDelete);
    }

    public String toString() {
      return "Remove mapping of " + toDelete.getKey();
    }
  }


  private ModelObjectDifference.LevelInfo level;
  private Object parent;
  private Field destField;
  private T dest;
  /**
   * All three lists are applied in that order by apply, and the getters hand out these same list
   * objects.
   */
  private List<ICollectionModifyEdit<T>> deletes, appliedModifications, appliedInsertions;

  public ModelObjectCollectionDifferences(ModelObjectDifference.LevelInfo level, Object parent, Field destField, T dest,
                                          List<ICollectionModifyEdit<T>> deletes,
                                          List<ICollectionModifyEdit<T>> appliedModifications,
                                          List<ICollectionModifyEdit<T>> appliedInsertions) {
    this.level = level;
    this.parent = parent;
    this.destField = destField;
    this.dest = dest;
    this.deletes = deletes;
    this.appliedModifications = appliedModifications;
    this.appliedInsertions = appliedInsertions;
  }

  public ModelObjectDifference.LevelInfo getLevelInfo() {
    return level;
  }

  /**
   * Deletes run before insertions, so an element that is both removed and added ends up present.
   * In the reverse order, the remove would undo the add.
   */
  public void apply() {
    for (ICollectionModifyEdit<T> delete : deletes) {
      delete.apply(dest);
    }
    for (ICollectionModifyEdit<T> modify : appliedModifications) {
      modify.apply(dest);
    }
    for (ICollectionModifyEdit<T> insert : appliedInsertions) {
      insert.apply(dest);
    }
  }

  /**
   * Returns the stored list itself, so a caller that changes it also changes what apply will do.
   */
  public List<ICollectionModifyEdit<T>> getDeletes() {
    return deletes;
  }

  public List<ICollectionModifyEdit<T>> getModifications() {
    return appliedModifications;
  }

  public List<ICollectionModifyEdit<T>> getInsertions() {
    return appliedInsertions;
  }

  public String toString() {
    String fullResult = " --->>> " + "Changes to " + dest.getClass().getSimpleName();
    if( parent != null && destField != null ) {
      fullResult = fullResult + " " + parent.getClass().getSimpleName() + "." + destField.getName();
    }
    fullResult = fullResult + " on " + parent;

    // Field names become user-facing labels. "fieldValues" and "possibleResponses" must match
    // exactly, while the other two only need to appear in the name. Any other name is lowercased,
    // so "taskItems" becomes "taskitems".
    String destName = destField.getName();
    if( destField.getName().equals("fieldValues")) {
      destName = "command fields";
    } else if( destField.getName().equals("possibleResponses") ) {
      destName = "responses";
    } else if( destField.getName().contains("availableResultExpressions")  ) {
      destName = "outputs";
    } else if( destField.getName().contains("accessControlList") ) {
      destName = "permissions";
    } else {
      destName = destName.toLowerCase();
    }

    String parentStr = parent.toString();
    String result = "";

    //remove trailing [/Task/3976/]
    int indexFrom = parent.toString().indexOf("[/");
  
    // Same trimming as in CollectionInsertEdit: "Foo [/x/]" becomes "Foo".
    if(indexFrom > 0) {
      parentStr = parent.toString().substring(0, indexFrom-1);

    }

    String parentClass = parent.getClass().getSimpleName();
    // The check is case-sensitive, so a name such as "SendOp" becomes "operation" but "Shop" does
    // not.
    if ( parentClass.contains("Op") ) {
      parentClass = "operation";
    }

    // For example: Modified responses in task "Foo".
    result = "Modified " + destName + " in " + parentClass.toLowerCase() + " " + "\"" +
      parentStr + "\"";

    return result;

  }
}
