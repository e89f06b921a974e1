package com.bravetec.dharma.commons.oge.diffEditor;

import com.bravetec.dharma.commons.oge.AbstractObjectGraphEditor;
import com.bravetec.dharma.commons.oge.CloneMap;
import com.bravetec.dharma.commons.oge.IObjectGraphEditor;
import com.bravetec.dharma.commons.oge.OGEUtilities;
import com.bravetec.dharma.commons.util.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Applies a changed graph to a destination graph. It first generates a list of differences, then
 * applies each one.
 */
public class DiffObjectGraphEditor extends AbstractObjectGraphEditor {
  private ObjectGraphDiffGenerator diffGen = new ObjectGraphDiffGenerator(this, _debug);

  @Override
  public Object deepCopy(Object o) {
    _debug.goingDeeper("Starting deep copy of " + o);
    // A new copier is built on every call, but all of them share this editor's cloneMap, so
    // mappings last across calls.
    DiffObjectGraphCopier copier = new DiffObjectGraphCopier(this, getCloneMap(), _debug);
    Object result = copier.deepCopy(o, false);
    _debug.goingShallower(getCloneMap());
    return result;
  }

  public List<IModelObjectDifference> getDifferences() {
    // Returns the differences from the most recent generateDiffs call.
    return diffGen.getDifferences();
  }

  public Object generateDiffs(Object dest, Object changed) {
    return diffGen.generateDifferences(dest, changed);
  }

  public void printDiffs(String title, List<IModelObjectDifference> diffs) {
    System.err.println(title);
    for ( IModelObjectDifference diff : diffs ) {
      System.err.println("  - " + diff);
    }
    System.err.println("-------------");
  }

  public void printDiffs(String title, Object dest, Object changed) {
    // Regenerates the differences, replacing any found earlier.
    generateDiffs(dest, changed);
    List<IModelObjectDifference> diffs = getDifferences();
    printDiffs(title + ": " + diffs.size() + " diffs for " + dest + " <=> " + changed, diffs);
  }

  @Override
  public Object apply(Object dest, Object changed) {
    Object result = generateDiffs(dest, changed);
    List<IModelObjectDifference> diffs = getDifferences();
    // Differences are applied in the order the generator produced them.
    for( IModelObjectDifference diff : diffs ) {
      diff.apply();
    }
    return result;
  }

  @Override
  public void setCloneMap(CloneMap cloneMap) {
    super.setCloneMap(cloneMap);
    // The generator must use the same cloneMap as the editor, or original/clone lookups would
    // disagree.
    diffGen.setCloneMap(cloneMap);
  }

  Object deepInvertedCopy(Object o) {
    // The inverted map lets clones be looked up as originals, so the copy runs the other way. The
    // finally block inverts it back even if the copy throws.
    getCloneMap().invert();
    Object result = null;
    try {
      DiffObjectGraphCopier copier = new DiffObjectGraphCopier(this, getCloneMap(), _debug);
      result = copier.deepCopy(o, false);
    } finally {
      getCloneMap().invert();
    }
    return result;
  }

  @Override
  public IObjectGraphEditor.AssociationEdits getAssociationEdits(Collection<?> original, Collection<?> newAssocs) {
    IObjectGraphEditor.AssociationEdits edits = new IObjectGraphEditor.AssociationEdits();
    if( CollectionUtils.isEmpty(original) && ! CollectionUtils.isEmpty(newAssocs)) {
      // insertion
      // if the original is empty but new not empty then all new objects are inserts
      edits.index = new Object[newAssocs.size()];
      int i= 0;
      for (Object o : newAssocs)  {
        edits.inserted.add(o);
        // we are just adding a new list
        edits.index[i++] = o;
      }

    } else if( ! CollectionUtils.isEmpty(original) && CollectionUtils.isEmpty(newAssocs)) {
      // deletion
      // if the original is not empty and new is empty then all original is deleted
      edits.deleted.addAll(original);
      edits.index = new Object[0];

    } else if (CollectionUtils.isEmpty(newAssocs)) {
      edits.index = new Object[0];
    } else {
      // all other changes
      // all the new resultant list
      Map<Object, Object> collectionEntryCloneMap = new HashMap<Object, Object>();
      // index is sized to newAssocs, but null entries are skipped without taking a slot. For
      // example, [a, null, b] gives {a, b, null}.
      edits.index = new Object[newAssocs.size()];
      Iterator<?> iter = newAssocs.iterator();
      int i = 0;
      while(iter.hasNext()) {
        Object potentialClone = iter.next();
        if( potentialClone == null )
          continue; // skip any null entries.

        Object source = OGEUtilities.getOriginalFromCollection(potentialClone, original, getCloneMap());

        if( source == null ) {
          // no original was found so this is an insert
          edits.inserted.add(potentialClone);
        }
        else if( source instanceof Map.Entry ) {
          // map entries are not recorded as modifications
          collectionEntryCloneMap.put(source, potentialClone);
        } else {
          // Records which originals were matched, so the deletion pass below can leave them out.
          collectionEntryCloneMap.put(source, potentialClone);
          edits.modified.put(source, potentialClone);
        }
        // we are just adding a new list
        edits.index[i++] = potentialClone;
      }

      // original elements without a counterpart in the new list are deleted
      if(original != null) {
        iter = original.iterator();
        while(iter.hasNext()) {
          Object source = iter.next();
          if( source == null )
            continue; // skip any null entries.

          // The HashMap compares by equals and hashCode, so an original equal to a matched one
          // also counts as matched.
          Object mo = collectionEntryCloneMap.get(source);
          if( mo == null ) {
            edits.deleted.add(source);
          }
        }
      }
    }
    return edits;
  }

}
