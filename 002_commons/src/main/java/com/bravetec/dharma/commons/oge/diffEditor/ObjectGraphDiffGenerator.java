package com.bravetec.dharma.commons.oge.diffEditor;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.oge.CloneMap;
import com.bravetec.dharma.commons.oge.IObjectGraphEditing;
import com.bravetec.dharma.commons.oge.IObjectGraphEditor;
import com.bravetec.dharma.commons.oge.OGEDebug;
import com.bravetec.dharma.commons.oge.OGEUtilities;
import com.bravetec.dharma.commons.oge.annotations.EntityAttribute;
import com.bravetec.dharma.commons.oge.annotations.Identity;
import com.bravetec.dharma.commons.oge.annotations.SuppressCopy;
import com.bravetec.dharma.commons.oge.annotations.ToMany;
import com.bravetec.dharma.commons.oge.annotations.ToOne;
import com.bravetec.dharma.commons.oge.diffEditor.ModelObjectCollectionDifferences.CollectionDeleteEdit;
import com.bravetec.dharma.commons.oge.diffEditor.ModelObjectCollectionDifferences.CollectionInsertEdit;
import com.bravetec.dharma.commons.oge.diffEditor.ModelObjectCollectionDifferences.ICollectionModifyEdit;
import com.bravetec.dharma.commons.oge.diffEditor.ModelObjectCollectionDifferences.MapDeleteEdit;
import com.bravetec.dharma.commons.oge.diffEditor.ModelObjectCollectionDifferences.MapModifyKeyAndValueEdit;
import com.bravetec.dharma.commons.oge.diffEditor.ModelObjectCollectionDifferences.MapModifyPutEdit;
import com.bravetec.dharma.commons.oge.diffEditor.ModelObjectDifference.LevelInfo;
import com.bravetec.dharma.commons.util.BeanUtils;
import com.bravetec.dharma.commons.util.CollectionUtils;
import com.bravetec.dharma.commons.util.Dharma;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is like the edit engine, except all changes are detected and differences are maintained
 *
 *
 */
class ObjectGraphDiffGenerator {


  private List<IModelObjectDifference> differences;

  private final DiffObjectGraphEditor editor;
  private final OGEDebug _debug;
  /**
   * Lookups between changed objects and their originals go through this map, the editor's own
   * until setCloneMap replaces it.
   */
  private CloneMap cloneMap;

  public ObjectGraphDiffGenerator(DiffObjectGraphEditor editor, OGEDebug _debug) {
    this.editor = editor;
    this._debug = _debug;
    this.cloneMap = editor.getCloneMap();
  }

  public void setCloneMap(CloneMap cloneMap) {
    this.cloneMap = cloneMap;
  }

  /**
   * Diffs two objects.  The differences found are available from {@link #getDifferences()}.
   *
   * @param dest
   * @param changed
   * @return the result of diffing dest against changed
   */
  public Object generateDifferences(Object dest, Object changed) {
    // Differences and visited pairs start fresh on each call, so getDifferences reflects only the
    // latest call.
    differences = new LinkedList<IModelObjectDifference>();
    // The top-level object is passed as its own parent, with no level.
    return diff(null, dest, null, dest, changed, new IdentityHashMap<Object, Object>());
  }

  public List<IModelObjectDifference> getDifferences() {
    return differences;
  }

  /**
   * Compares the changed object to the destination object and records the
   * differences found.
   *
   * @param dest Destination Object to compare against
   * @param changed Changed object
   * @param visitedMap map of visited nodes to avoid double hits
   * @return
   */
  @SuppressWarnings("unchecked")
  private Object diff(LevelInfo level, Object parent, Field destField, Object dest, Object changed, IdentityHashMap<Object, Object> visitedMap) {

      Object result = null;
      // Identical references return before goingDeeper, so the finally below never runs without a
      // matching goingDeeper.
      if (dest == changed) return dest;
      String msg = "apply dest = " + OGEUtilities.describeRef(dest) + "\n" +
            "      changed = " + OGEUtilities.describeRef(changed);
      _debug.goingDeeper(msg);
      try {
        // An object may take over its own diff. didApply is called here and this path returns
        // early, so it is never called twice.
        if (dest instanceof IObjectGraphEditing) {
          IObjectGraphEditing ioge = (IObjectGraphEditing) dest;
          if (ioge.shouldCustomApply(changed, editor)) {
            result = ((IObjectGraphEditing) dest).apply(changed, editor);
            ioge.didApply(changed, editor);
            return result;
          }
        }
        if (dest == null && changed == null) {
          _debug.debug("apply(null,null)");
          return null;
        } else if (dest != null && changed == null) {
          _debug.debug("apply(dest, null) -> returning dest");
          return null;
        } else if (dest == null && changed != null) {
          _debug.debug("apply(null, changed) -> returning deepCopy(changed, cloneMap)");
          // A new reference is returned as an inverted deep copy. The caller records it through
          // addDifference.
          return editor.deepInvertedCopy(changed);
        }
        if (dest.getClass().isPrimitive()) {
          return BeanUtils.copyPrimitive(changed);
        } else if (dest instanceof String) {
          return new String((String) changed);
        } else if (dest instanceof Boolean) {
          return new Boolean(((Boolean) changed).booleanValue());
        } else if (dest instanceof Character) {
          return new Character(((Character) changed).charValue());
        } else if (dest instanceof Byte) {
          return new Byte(((Byte) changed).byteValue());
        } else if (dest instanceof Short) {
          return new Short(((Short) changed).shortValue());
        } else if (dest instanceof Integer) {
          return new Integer(((Integer) changed).intValue());
        } else if (dest instanceof Long) {
          return new Long(((Long) changed).longValue());
        } else if (dest instanceof Float) {
          return new Float(((Float) changed).floatValue());
        } else if (dest instanceof Double) {
          return new Double(((Double) changed).doubleValue());
        } else if (Proxy.isProxyClass(changed.getClass())) {
          // The throw sits inside try so that a NoClassDefFoundError from Dharma.msg falls back to
          // a literal message. The same pattern is used below.
          try {
            throw new DharmaException(Dharma.msg("Dharma.oge.ObjectGraphEditor.IBulkEditableImplementedError"));
          }
          catch (NoClassDefFoundError ncdfe) {
            // Handled queit.  The stack trace is not needed when Dharma resources are not visible
            throw new DharmaException("Attempt to copy proxy class that does not implement IBulkEditable");
          }
        } else if (checkVisited(dest, changed, visitedMap)){
          _debug.debug("already applied --> result = [dest]");
          return dest;
        } else if (dest instanceof Map.Entry &&
                   changed instanceof Map.Entry) {
          try {
            throw new DharmaException(Dharma.msg("Dharma.oge.ObjectGraphEditor.OGEApplyNoHandleMapEntry"));
          } catch (NoClassDefFoundError ncdfe) {
            // Handled queit.  The stack trace is not needed when Dharma resources are not visible
            throw new DharmaException("ObjectGraphEditor.apply can hot handle Map.Entry");
          }
        } else if (dest.getClass().isArray() && changed.getClass().isArray()) {
          result = diffArrayAssociationChanges(level, parent, destField, dest, changed, visitedMap);
        } else if (dest instanceof Map &&
                   changed instanceof Map) {
          result = diffMapAssociationChanges(level, parent, destField, (Map<Object, Object>) dest, (Map<Object, Object>) changed, visitedMap);
        } else if (dest instanceof Collection &&
                   changed instanceof Collection) {
          result = diffCollectionAssociationChanges(level, parent, destField, (Collection<Object>) dest, (Collection<Object>) changed, visitedMap);
        } else {
          // Plain objects are diffed field by field in place, and dest itself is the result.
          diffFields(level, parent, dest, changed, visitedMap);
          result = dest;
        }

        if (dest instanceof IObjectGraphEditing) {
          ((IObjectGraphEditing) dest).didApply(changed, editor);
        }
      }
      finally {
        // Keeps the debug depth balanced on early returns and on exceptions.
        _debug.goingShallower(cloneMap);
      }


      return result;

  }

  /**
   * Performs difference on array associations.  Primitive arrays are copied,
   * object arrays are diffed element by element.
   * @param level
   * @param parent
   * @param destField
   * @param dest
   * @param changed
   * @param visited
   * @return
   */
  private Object diffArrayAssociationChanges(LevelInfo level, Object parent, Field destField, Object dest, Object changed, IdentityHashMap<Object, Object> visited) {

    if (changed == null) {
      return null;
    }
    else if (changed.getClass().getComponentType().isPrimitive()) {
      // Primitive arrays are copied whole, with no per-element diff.
      return BeanUtils.copyPrimitiveArray(changed);
    }
    // The result is a new array sized like changed. Each element's original comes from the clone
    // map, not from the dest array.
    Object result = BeanUtils.allocateArray(changed);

    int length = BeanUtils.getArrayLength(changed);

    for (int i=0; i<length; i++) {
      Object changedElement = BeanUtils.getArrayElement(changed, i);
      // all arrays in changed must have original assignments in the clone
      // map
      Object original = cloneMap.getOriginal(changedElement);
      LevelInfo newLevel = new LevelInfo(parent, destField);
      newLevel.setPrevious(level);
      // An element with no original is inverted-copied by diff, because its dest is null.
      original = diff(newLevel, parent, destField, original, changedElement, visited);
      BeanUtils.setArrayElement(result, i, original);
    }

    return result;

  }

  /**
   * Performs differencing on Map associations.
   * @param level
   * @param parent
   * @param destField
   * @param dest
   * @param changed
   * @param visited IdentityHashMap of all visited object pairs
   * @return
   */
  private Object diffMapAssociationChanges(LevelInfo level, Object parent, Field destField, Map<Object, Object> dest, Map<Object, Object> changed, IdentityHashMap<Object, Object> visited) {

    if (changed == null) {
      return null;
    }
    else if (dest == null) {
      // A null dest map is replaced by one built from changed, and the edits are computed against
      // it.
      dest = OGEUtilities.createMapFromMap(changed);
    }

    // The lookups below depend on the "deleted", "modified" and "inserted" keys set in
    // getMapAssociationEdits.
    Map<String, Object> edits = getMapAssociationEdits(dest, changed);
    Set<Map.Entry<Object, Object>> deleted = (Set<Map.Entry<Object, Object>>) edits.get("deleted");
    Map<Map.Entry<Object, Object>, Map.Entry<Object, Object>> modified = (Map<Map.Entry<Object, Object>, Map.Entry<Object, Object>>) edits.get("modified");
    Set<Map.Entry<Object, Object>> inserted = (Set<Map.Entry<Object, Object>>) edits.get("inserted");

    // deletions are first, just to eliminate redundant reference set requests.
    List<ICollectionModifyEdit<Map<Object, Object>>> appliedDeletes = new ArrayList<ICollectionModifyEdit<Map<Object, Object>>>();
    for (Map.Entry<Object, Object> entry : deleted) {
      appliedDeletes.add(new MapDeleteEdit(entry));
    }

    // modfications are second.  They are after deletions, since there is an
    // index dependency in the change list.
    List<ICollectionModifyEdit<Map<Object, Object>>> appliedModifications = new ArrayList<ICollectionModifyEdit<Map<Object, Object>>>();
    Iterator<Map.Entry<Map.Entry<Object, Object>, Map.Entry<Object, Object>>> i = modified.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry<Map.Entry<Object, Object>, Map.Entry<Object, Object>> modification = i.next();
      Map.Entry<Object, Object> originalEntry = modification.getKey();
      Map.Entry<Object, Object> changedEntry = modification.getValue();

      // the two entries represent a modification.  Either the key and/or value has changed.
      // To preserve the deep diff chain, we must diff the values, and let children take care of themselves.
      LevelInfo newLevel = new LevelInfo(parent, destField);
      newLevel.setPrevious(level);
      // The value is diffed before the keys are compared, so nested differences are recorded even
      // when only the key changed.
      Object o = diff(newLevel, parent, destField, originalEntry.getValue(), changedEntry.getValue(), visited);
      // the key is compared with equals, not introspectively;  it is used as an address
      if (!originalEntry.getKey().equals(changedEntry.getKey())) {
        // A key change is recorded as one edit that carries the old key, the new key and the
        // diffed value.
        appliedModifications.add(new MapModifyKeyAndValueEdit(originalEntry.getKey(), changedEntry.getKey(), o));
      }
      else {
        // For object values diff returns the original value itself, so a put is only recorded when
        // a replacement value was produced. In-place changes are recorded at the deeper level.
        if (!OGEUtilities.nullSafeEquals(o, originalEntry.getValue())) {
          appliedModifications.add(new MapModifyPutEdit(originalEntry.getKey(), o));
        }
      }
    }

    // insertions are last, once all removals and modifications is in place
    List<ICollectionModifyEdit<Map<Object, Object>>> appliedInsertions = diffInsertMapEntries(dest, inserted);

    // A single record covers every edit to this map, and it is only added when at least one edit
    // exists.
    if (appliedDeletes.size() > 0 || appliedModifications.size() > 0 || appliedInsertions.size() > 0) {
      differences.add(new ModelObjectCollectionDifferences(level, parent, destField, dest, appliedDeletes, appliedModifications, appliedInsertions));
    }

    return dest;

  }

  @SuppressWarnings("unchecked")
  private Collection<Object> diffCollectionAssociationChanges(LevelInfo level, Object parent, Field destField, Collection<Object> dest, Collection<Object> changed, IdentityHashMap<Object, Object> visited) {
    if (changed == null) {
      // A null changed collection keeps dest and records nothing.
      return dest;
    }
    else if (dest == null) {
      dest = OGEUtilities.createCollectionFromCollection(changed);
    }

    IObjectGraphEditor.AssociationEdits edits = editor.getAssociationEdits(dest, changed);
    _debug.describeAssociationEdits(edits);
    Collection<Object> deletedList = edits.deleted;
    Map<Object, Object> modifiedMap = edits.modified;
    Collection<Object> insertedList = edits.inserted;

    // deletions are first, just to eliminate redundant reference set requests.
    List<ICollectionModifyEdit<Collection<Object>>> appliedDeletes = new ArrayList<ICollectionModifyEdit<Collection<Object>>>();
    for (Object entry : deletedList) {
      appliedDeletes.add(new CollectionDeleteEdit(entry));
    }

    // Insertions are second.  They just need to inverted.  no diff needed.
    List<ICollectionModifyEdit<Collection<Object>>> appliedInserts = new ArrayList<ICollectionModifyEdit<Collection<Object>>>();
    for (Object entry : insertedList) {
      // Inserted elements are new to dest, so they are stored as inverted deep copies.
      Object copy = editor.deepInvertedCopy(entry);
      appliedInserts.add(new CollectionInsertEdit(copy));
    }

    // modfications are last.  They are after insertions and deletions since there is an
    // index dependency in the change list.
    List<ICollectionModifyEdit<Collection<Object>>> appliedModifications = new ArrayList<ICollectionModifyEdit<Collection<Object>>>();
    for (Object destElement : modifiedMap.keySet()) {
      Object changedElement = null;
      // Strings and primitives stand for themselves. Other elements need their clone in the clone
      // map, or an exception is thrown.
      if ((destElement).getClass().isPrimitive() ||
          (destElement) instanceof String) {
        changedElement = destElement;
      }
      else {
        changedElement = cloneMap.getClone(destElement);
      }
      if (changedElement == null) {
        try {
          throw new DharmaException(Dharma.msg("Dharma.oge.ObjectGraphEditor.ModificationDeterminationError") + destElement);
        }
        catch (NoClassDefFoundError ncdfe) {
          // Handled queit.  The stack trace is not needed when Dharma resources are not visible
          throw new DharmaException("Error determining modified association.  Could not find changed object matching :" + destElement);
        }
      }
      // Modified elements are diffed in place at this same level, and their field differences go
      // straight into the list.
      diff(level, parent, destField, destElement, changedElement, visited);
    }


    if (appliedDeletes.size() > 0 || appliedModifications.size() > 0 || appliedInserts.size() > 0) {
      differences.add(new ModelObjectCollectionDifferences(level, parent, destField, dest, appliedDeletes, appliedModifications, appliedInserts));
    }


    //
    // The dest collection is still the same object;  it is not replaced by the changed collection.
    // The changes were added to the dest in the difference list.
    //
    return dest;
  }

  /**
   * Compares <code>Map original</code> to a <code>changed</code> map and returns
   * the edits, keyed by "inserted" and "deleted" (sets of entries) and
   * "modified" (original entry to changed entry).
   * @param original
   * @param changed
   * @return map representing diff
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> getMapAssociationEdits(Map<Object, Object> original, Map<Object, Object> changed) {
    Set<Map.Entry<Object, Object>> inserted = new HashSet<Map.Entry<Object, Object>>();
    Set<Map.Entry<Object, Object>> deleted = new HashSet<Map.Entry<Object, Object>>();
    // Keyed by entry identity, so two original entries with equal keys and values are still kept
    // apart.
    Map<Map.Entry<Object, Object>, Map.Entry<Object, Object>> modified = new IdentityHashMap<Map.Entry<Object, Object>, Map.Entry<Object, Object>>();
    // The HashSet matches entries by Map.Entry equality, that is, by equal key and equal value.
    Set<Map.Entry<Object, Object>> entriesWithNoChanges = new HashSet<Map.Entry<Object, Object>>();
    Iterator<Map.Entry<Object, Object>> origs;
    Iterator<Map.Entry<Object, Object>> changes;
    Set<Map.Entry<Object, Object>> originalEntries = OGEUtilities.getEntries(original);
    Set<Map.Entry<Object, Object>> changedEntries = OGEUtilities.getEntries(changed);


    // When the original is empty, every changed entry is an insertion.
    if (CollectionUtils.isEmpty(original) && !CollectionUtils.isEmpty(changed)) {
      inserted.addAll(changedEntries);
    }
    else if (changedEntries == null ||
             changedEntries.size() == 0) {
      // A case where the user wants to remove all entries from the map.  Deleted is the original set of attached objects.
      deleted.addAll(originalEntries);
    }
    else {
      // Go through the changed set and look up matches to the orig.  The cloneMap
      // holds the mapping from changed to original objects.

      changes = changedEntries.iterator();

      while (changes.hasNext()) {
        Map.Entry<Object, Object> changeEntry = changes.next();
        // first, check to see if the key was mapped.  Remember, map key might be an identity and not
        // an entity, so this might not work for a lot of cases.
        Object originalKey = cloneMap.getOriginal(changeEntry.getKey());
        // Primitive or boxed keys are not in the clone map, so they are matched by equality when
        // the original map contains them.
        if (originalKey == null &&
            OGEUtilities.isPrimitiveOrBoxed(changeEntry.getKey()) &&
            original.containsKey(changeEntry.getKey())) {
          originalKey = changeEntry.getKey();
        }
        // next, check if the value was mapped.  It is possible that the value was a reference or primitive,
        // in which case the value would not be in the cloneMap
        Object originalValue = editor.getOriginal(changeEntry.getValue());
        if (originalValue == null &&
            OGEUtilities.isPrimitiveOrBoxed(changeEntry.getValue()) &&
            original.containsValue(changeEntry.getValue())) {
          originalValue = changeEntry.getValue();
        }
        Map.Entry<Object, Object> origEntry = OGEUtilities.getEntry(original, originalKey, originalValue);
        boolean wasModified = false;
        boolean wasNotChanged = false;
        // The value could have been translated to a null, so we have to check for null as well as missing change
        if (origEntry != null) {
          if (originalValue == null) {
            wasModified = true;
          }
          else if (origEntry.getValue() == originalValue) {
            wasModified = true;
          }
          // a primitive value is modified only if it is no longer equal
          else if (OGEUtilities.isPrimitiveOrBoxed(originalValue)) {
            if (!originalValue.equals(origEntry.getValue())) {
              wasModified = true;
            }
            else {
              wasNotChanged = true;
            }
          }
        }
        if (wasModified) {
          modified.put(origEntry, changeEntry);
        }
        // value of both maps is the same.  no change at this level.
        else if (wasNotChanged) {
          entriesWithNoChanges.add(origEntry);
        }
        // either no match on key or the values don't match.
        else {
          // Anything unmatched counts as an insertion, including object values that have no
          // original in the clone map.
          inserted.add(changeEntry);
        }
      }
    }
    // Second pass. An original entry counts as deleted unless its key matches a modified entry's
    // key (boxed keys by equality, others by identity) or it was found unchanged.
    origs = originalEntries.iterator();
    boolean wasModified = false;
    while (origs.hasNext()) {
      Map.Entry<Object, Object> oe = origs.next();
      // an original entry is kept if its key matches a modified entry's key
      wasModified = false;
      Iterator<Map.Entry<Object, Object>> modifiedIterator = modified.keySet().iterator();
      while (modifiedIterator.hasNext()) {
        Map.Entry<Object, Object> oek = modifiedIterator.next();
        // primitive keys are matched by equality
        Object originalEntryKey = oe.getKey();
        Object modifiedEntryKey = oek.getKey();
        if (OGEUtilities.isPrimitiveOrBoxed(originalEntryKey) &&
            OGEUtilities.isPrimitiveOrBoxed(modifiedEntryKey) &&
            originalEntryKey.equals(modifiedEntryKey)) {
          wasModified = true;
          break;
        }
        // otherwise, it is obvious.  Objects either match or they don't
        else {
          if (oe.getKey() == oek.getKey()) {
            wasModified = true;
            break;
          }
        }
      }
      // entries that were neither modified nor left unchanged were deleted
      if (!wasModified && !entriesWithNoChanges.contains(oe)) {
        deleted.add(oe);
      }
    }

    Map<String, Object> result = new HashMap<String, Object>();
    result.put("inserted", inserted);
    result.put("deleted", deleted);
    result.put("modified", modified);

    return result;
  }

  /**
   * Returns a list of put edits for the entries added in the changed map.
   * Each added value is deep inverted-copied.  Nothing is returned when
   * original is null or there are no additions.
   *
   * @param original
   * @param additions
   * @return
   */
  private List<ICollectionModifyEdit<Map<Object, Object>>> diffInsertMapEntries(Map<Object, Object> original, Set<Map.Entry<Object, Object>> additions) {
    List<ICollectionModifyEdit<Map<Object, Object>>> appliedInsertions = new ArrayList<ICollectionModifyEdit<Map<Object, Object>>>();
    if (original != null &&
        !CollectionUtils.isEmpty(additions)) {
      Iterator<Map.Entry<Object, Object>> i = additions.iterator();
      while (i.hasNext()) {
        Map.Entry<Object, Object> entry = i.next();
        Object copy = editor.deepInvertedCopy(entry.getValue());
        appliedInsertions.add(new MapModifyPutEdit(entry.getKey(), copy));
      }
    }

    return appliedInsertions;

  }


  /**
   *
   * Checks whether the dest/changed pair was already visited, recording it
   * if not.  Graph cascade boundaries count as visited.
   * @param dest
   * @param changed
   * @param visited
   *
   * @return true if already visited, false otherwise
   *
   */
  private boolean checkVisited(Object dest, Object changed, IdentityHashMap<Object, Object> visited) {

    // Boundary objects count as visited without being recorded in the map.
    if (dest != null &&
        cloneMap.isGraphCascadeBoundary(dest)) {
      return true;
    }

    // Each pair is stored in both directions, so a later visit from either side finds its partner.
    Object d = visited.get(changed);
    Object c = visited.get(dest);
    if (d == null && c == null) {
      visited.put(changed, dest);
      visited.put(dest, changed);
      return false;

    }
    else if (c != null && d != null &&
             dest != null && changed != null &&
             (d != dest || c != changed)) {
      try {
        throw new DharmaException(Dharma.msg("Dharma.oge.ObjectGraphEditor.OGEErrorDoubleHit"));
      }
      catch (NoClassDefFoundError ncdfe) {
        throw new DharmaException(Dharma.msg("ObjectGraphEditor has error in graph processing.  Visited same object with different changes"));
      }
    }

    // A pair seen before, or only one side seen before, counts as visited.
    return true;
  }

  /**
   * Diffs each annotated field of dest against the matching field of changed.
   * Fields annotated with {@link SuppressCopy} or {@link Identity} are skipped;
   * {@link EntityAttribute}, {@link ToOne} and {@link ToMany} fields are compared.
   *
   * @param level
   * @param parent
   * @param dest
   * @param changed
   * @param visited
   */
  private void diffFields(final LevelInfo level, final Object parent, final Object dest, final Object changed, final IdentityHashMap<Object, Object> visited) {

    Map<Field, Annotation> fieldMap = OGEUtilities.getInstanceFieldAnnotations(dest, null);
    _debug.describeFieldsAction("applyFields", dest, changed, fieldMap);
    Iterator<Map.Entry<Field, Annotation>> i = fieldMap.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry<Field, Annotation> entry = i.next();
      Field f = entry.getKey();
      _debug.describeProcessing(f);

      Annotation annotation = entry.getValue();
      if (annotation.annotationType() == SuppressCopy.class) {
        // ignore suppressed fields for now.
        continue;
      }
      if (annotation.annotationType() == Identity.class) {
        continue;
      }
      else if (annotation.annotationType() == EntityAttribute.class) {
        // this is a simple property field
        // get the value from remote object's matching field.
        Object changedFieldValue = OGEUtilities.getFieldValue(f, changed);
        // Graph cascade boundary objects record no attribute differences of their own.
        if (!cloneMap.isGraphCascadeBoundary(dest)) {
          LevelInfo newLevel = new LevelInfo(dest, f);
          newLevel.setPrevious(level);
          addDifference(newLevel, parent, dest, f, changedFieldValue);
        }
        _debug.describeApplyField("change to @dharma.attribute", f, dest, changedFieldValue);
        continue;
      }
      else if (annotation.annotationType() == ToOne.class) {
        ToOne toOne = (ToOne) annotation;
        Object changedFieldValue = OGEUtilities.getFieldValue(f, changed);
        Object destFieldValue = OGEUtilities.getFieldValue(f, dest);
        // Only the "deep" copy type recurses. Otherwise the changed reference is compared as is.
        if ("deep".equals(toOne.copyType())) {
          Object originalFieldValue = cloneMap.getOriginal(changedFieldValue);
          Object result = null;
          // A changed value with no original in the clone map counts as a new reference and is
          // inverted-copied instead of diffed.
          if (originalFieldValue == null) {
            // no original for the changed value:  it is a new reference
            result = editor.deepInvertedCopy(changedFieldValue);
            _debug.describeApplyField("insert change to @dharma.toOne", f, dest, changedFieldValue);
          }
          else if (destFieldValue != originalFieldValue) {
            LevelInfo newLevel = new LevelInfo(dest, f);
            newLevel.setPrevious(level);
            result = diff(newLevel, dest, f, originalFieldValue, changedFieldValue, visited);
            _debug.describeApplyField("re-assignment change to @dharma.toOne", f, dest, changedFieldValue);
          }
          else {
            LevelInfo newLevel = new LevelInfo(dest, f);
            newLevel.setPrevious(level);
            result = diff(newLevel, dest, f, destFieldValue, changedFieldValue, visited);
            _debug.describeApplyField("modify change to @dharma.toOne", f, dest, changedFieldValue);
          }
          // don't bother saving off toOne(s) that are boundary conditions
          if (!cloneMap.isGraphCascadeBoundary(dest)) {
            LevelInfo newLevel = new LevelInfo(dest, f);
            newLevel.setPrevious(level);
            // For an in-place diff the result is the current field value itself, so addDifference
            // records nothing. For a re-assignment the result is the original of the changed
            // value, which is recorded when it differs from the current value.
            addDifference(newLevel, parent, dest, f, result);
          }
        }
        else {
          // don't bother saving off toOne(s) that are boundary conditions
          if (!cloneMap.isGraphCascadeBoundary(dest)) {
            LevelInfo newLevel = new LevelInfo(dest, f);
            newLevel.setPrevious(level);
            addDifference(newLevel, parent, dest, f, changedFieldValue);
          }
        }
      }
      else if (annotation.annotationType() == ToMany.class) {
        ToMany toMany = (ToMany) annotation;
        Object changedFieldValue = OGEUtilities.getFieldValue(f, changed);
        Object destFieldValue = OGEUtilities.getFieldValue(f, dest);
        if ("deep".equals(toMany.copyType())) {
          // The declared field type picks Collection, Map or array handling. Any other type under
          // a deep ToMany is not compared at all.
          if (Collection.class.isAssignableFrom(f.getType())) {
            LevelInfo newLevel = new LevelInfo(dest, f);
            newLevel.setPrevious(level);
            Object result = diffCollectionAssociationChanges(
                newLevel, dest, f, (Collection<Object>) destFieldValue, (Collection<Object>) changedFieldValue, visited);
            if (!cloneMap.isGraphCascadeBoundary(dest)) {
              // The result is the dest collection itself unless the field was null, so a field
              // record is only added when a new collection was created for it.
              addDifference(newLevel, parent, dest, f, result);
              _debug.describeApplyField("change to @dharma.toMany collection", f, dest, changedFieldValue);
            }
          }
          else if (Map.class.isAssignableFrom(f.getType())) {
            LevelInfo newLevel = new LevelInfo(dest, f);
            newLevel.setPrevious(level);
            Object result = diffMapAssociationChanges(
                newLevel, dest, f, (Map<Object, Object>) destFieldValue, (Map<Object, Object>) changedFieldValue, visited);
            if (!cloneMap.isGraphCascadeBoundary(dest)) {
              addDifference(newLevel, parent, dest, f, result);
              _debug.describeApplyField("change to @dharma.toMany map", f, dest, changedFieldValue);
            }
          }
          else if (f.getType().isArray()) {
            LevelInfo newLevel = new LevelInfo(dest, f);
            newLevel.setPrevious(level);
            Object result = diff(newLevel, dest, f, destFieldValue, changedFieldValue, visited);
            if (!cloneMap.isGraphCascadeBoundary(dest)) {
              addDifference(newLevel, parent, dest, f, result);
              _debug.describeApplyField("change to @dharma.toMany array", f, dest, changedFieldValue);
            }
          }
        }
        else {
          if (!cloneMap.isGraphCascadeBoundary(dest)) {
            LevelInfo newLevel = new LevelInfo(dest, f);
            newLevel.setPrevious(level);
            addDifference(newLevel, parent, dest, f, changedFieldValue);
          }
        }
      }
    }


  }

  private void addDifference(LevelInfo level, Object parent, Object dest, Field destField, Object value) {

    // The field is made accessible only for the read, and its previous accessibility is restored
    // afterwards.
    boolean tf = destField.isAccessible();
    destField.setAccessible(true);
    Object oldValue = null;
    try {
      // If the read fails, oldValue stays null, so any non-null value is then recorded as a
      // difference.
      oldValue = destField.get(dest);
    }
    catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
    catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    // a difference is recorded when the old value was null and the new one is not,
    // or when the old value is not null and not equal to the new one.
    if (oldValue != value) {
      if (oldValue == null && value != null) {
        differences.add(new ModelObjectDifference(level, parent, dest, destField, value));
      }
      else if (oldValue != null && !oldValue.equals(value)) {
        differences.add(new ModelObjectDifference(level, parent, dest, destField, value));
      }
    }

    destField.setAccessible(tf);
  }
}
