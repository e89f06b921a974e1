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
import com.bravetec.dharma.commons.util.BeanUtils;
import com.bravetec.dharma.commons.util.CollectionUtils;
import com.bravetec.dharma.commons.util.Dharma;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * applies the changes to the changed-object-graph to the given original-objectgraph,
 * and returns a reference to the result.
 * <p>
 * DiffObjectGraphApplier has the following related classes:
 *  <ul>
 *  	<li>{@link DiffObjectGraphEditor}
 *  </ul>
 * </p>
 * 
 *
 */
class DiffObjectGraphApplier
{

	private final DiffObjectGraphEditor editor;
	private final CloneMap cloneMap;
	private final OGEDebug _debug;

	public DiffObjectGraphApplier(DiffObjectGraphEditor editor,
			CloneMap cloneMap, OGEDebug _debug)
	{
		super();
		this.editor = editor;
		this.cloneMap = cloneMap;
		this._debug = _debug;
	}

	public DiffObjectGraphEditor getEditor()
	{
		return this.editor;
	}

	/**
	 * dest is the original graph at this level, and changed is the changes that need to be applied to it.
	 * <p>
	 * <i>note that the original object can be null, when a ToOne association is reassigned,
	 *    or when a new object is inserted into Map or Collection</i>.
	 * </p>
	 * <p>
	 * we don't know here whether dest and changed are the same or not, although in most cases they will be because they are mirrors.
	 * however, in certain cases we want to perform operations on the original and not on the changed.
	 * For example, given the following dest and changed:
	 * </p>
	 * <p>
	 * <pre>
	 * dest                            changed
	 * [ key1 -> value1                [ key1 -> value1 
	 *   key2 -> value2                  key3 - > value2
	 *  ]                              ]
	 * </pre>
	 * Or, here is another example:
	 * <pre>
	 * dest                            changed
	 * { ref1, ref1                    {ref2, ref3}
	 *   ref2 }
	 * </pre>
	 * we need to know both the changed object (changed), as well as the respective original (dest), to be able to make a 
	 * intelligent changes to the original.  in these cases, we would have to remove a value or key from the map based on the dest (dest)
	 * rather than remove it from any particular key from the changes (changed).
	 * </p>
	 * 
	 * @param dest                 - the model of the object graph to perform the changes to.  this is the target for the re-apply.
	 *                               this parameter can also be null, for example when inserting a new entity.
	 * @param changed              - the changes to apply to the object graph.  if null, the result is null.
	 * @param visitedMap           - a mapping of the visited changed objects, to the target objects they are to change, if already seen.
	 * @return the actual graph result from the apply
	 * 
	 */
	@SuppressWarnings({ "unchecked", "boxing" })
	// for map cast.
	public Object apply(Object dest, Object changed, IdentityHashMap<Object, Object> visitedMap)
	{
		// base case: for reference refinements.  if we are applying to the same object, we short circuit and return the dest.
		if (dest == changed)
		{
			// This identity test runs before the IObjectGraphEditing hooks, so an object applied
			// onto itself gets neither shouldCustomApply nor didApply.
			return dest;
		}

		Object result = null;
		// BEGIN: DEBUG ONLY
		String msg = "apply" + " dest = " + OGEUtilities.describeRef(dest)
				+ "\n" + "      changed = " + OGEUtilities.describeRef(changed);
		_debug.goingDeeper(msg);
		// END: DEBUG ONLY
		try
		{

			// A null dest never passes instanceof, so custom apply is only offered when there is
			// an original. The custom result is returned as is, with no visited bookkeeping. The
			// finally block still closes the debug level.
			if (dest instanceof IObjectGraphEditing)
			{
				IObjectGraphEditing ioge = (IObjectGraphEditing) dest;
				if (ioge.shouldCustomApply(changed, this.editor))
				{
					result = ((IObjectGraphEditing) dest).apply(changed, this.editor);
					ioge.didApply(changed, this.editor);
					return result;
				}
			}

			// base case: if they are both just null then there is nothing to apply.
			if (dest == null && changed == null)
			{
				_debug.debug("apply(null,null)");
				return null;
			}

			// base case: dest is not null but changed is null, so the result is null.
			if (dest != null && changed == null)
			{
				_debug.debug("apply(dest, null) -> returning dest");
				return null;
			}

			
			// There is nothing to apply onto, so the change becomes a fresh deep inverted copy
			// rather than being shared with the changed graph.
			if (dest ==  null && changed != null)	
			{
				_debug.debug("apply(null, changed) -> returning deepCopy(changed, cloneMap)");
				// if we get add a map type and get an apply with dest as null, we still have to do a deep inverted copy because the values could be modified!
				return this.editor.deepInvertedCopy(changed);
			}

			// base case: primitive --> just create a new instance of the primitive, so autobox doesn't whack the == test.
			if (dest.getClass().isPrimitive())
			{
				return BeanUtils.copyPrimitive(changed);
			}

			// From here on the type test is on dest but the cast is on changed. Both must be the
			// same value type, or a ClassCastException follows.
			if (dest instanceof String)
			{
				return new String((String) changed);
			}

			// we have to check for wrapped primitive types here because of a reference refinement.
			// we also have to create new instance and not just return because of the == test.

			if (dest instanceof Boolean)
			{
				return new Boolean(((Boolean) changed).booleanValue());
			}
			if (dest instanceof Character)
			{
				return new Character(((Character) changed).charValue());
			}
			if (dest instanceof Byte)
			{
				return new Byte(((Byte) changed).byteValue());
			}
			if (dest instanceof Short)
			{
				return new Short(((Short) changed).shortValue());
			}
			if (dest instanceof Integer)
			{
				return new Integer(((Integer) changed).intValue());
			}
			if (dest instanceof Long)
			{
				return new Long(((Long) changed).longValue());
			}
			if (dest instanceof Float)
			{
				return new Float(((Float) changed).floatValue());
			}
			if (dest instanceof Double)
			{
				return new Double(((Double) changed).doubleValue());
			}

			if (Proxy.isProxyClass(changed.getClass()))
			{
				try
				{
					// Dharma.msg sits inside the try so that, if its class cannot be loaded, the
					// NoClassDefFoundError is caught and a fixed English message is thrown
					// instead. Every error below uses the same pattern.
					throw new DharmaException(Dharma.msg("Dharma.oge.DeepObjectGraphEditor.IBulkEditableImplementedError"));
				}
				catch (NoClassDefFoundError ncdfe)
				{
					throw new DharmaException("Attempt to copy proxy class that does not implement IBulkEditable");
				}
			}

			// Value types have already returned above, so only reference objects are recorded in
			// the visited map. A shared or cyclic object is therefore applied once.
			if (checkVisited(dest, changed, visitedMap))
			{
				_debug.debug("already applied --> result = [dest]");
				// we already examined this object and hence there is nothing to change!
				return dest;
			}

			if ((dest instanceof Map.Entry) && (changed instanceof Map.Entry))
			{
				try
				{
					throw new DharmaException(Dharma.msg("Dharma.oge.DeepObjectGraphEditor.OGEApplyNoHandleMapEntry"));
				}
				catch (NoClassDefFoundError ncdfe)
				{
					throw new DharmaException("ObjectGraphEditor.apply can hot handle Map.Entry");
				}
			}

			// Dispatch order is array, then Map, then Collection, then plain fields. Both sides
			// must be of the same kind. A Map dest with a List change, for example, falls through
			// to applyFields.
			if (dest.getClass().isArray() && changed.getClass().isArray())
			{
				result = applyArrayAssociationChanges(dest, changed, visitedMap);
			}
			else
			{
				if ((dest instanceof Map) && (changed instanceof Map))
				{
					result = applyMapAssociationChanges((Map) dest, (Map) changed, visitedMap);
				}
				else
				{
					if ((dest instanceof Collection) && (changed instanceof Collection))
					{
						result = applyCollectionAssociationChanges((Collection) dest, (Collection) changed, visitedMap);
					}
					else
					{
						applyFields(dest, changed, visitedMap);
						// Plain objects are changed in place, so the caller gets dest itself back.
						result = dest;
					}
				}
			}
			if (dest instanceof IObjectGraphEditing)
			{
				((IObjectGraphEditing) dest).didApply(changed, this.editor);
			}
		}
		finally
		{
			_debug.goingShallower(this.cloneMap);
		}
		return result;
	}

	/**
	 * The result is always a new array sized from changed, and dest's contents are not read. Each
	 * element is traced back to its original through the clone map. An element with no original is
	 * applied onto null, which gives a deep inverted copy.
	 */
	private Object applyArrayAssociationChanges(Object dest, Object changed,
			IdentityHashMap<Object, Object> visited)
	{
		// base case: if the change array is null, then there is nothing to do
		if (changed == null)
		{
			return null;
		}

		if (changed.getClass().getComponentType().isPrimitive())
		{

			// copy whole array and return because we want to do a boxed array comparison -> which adds an additional bit of overhead
			// when we know, that arrays of primitives are generally turned into blobs.
			return BeanUtils.copyPrimitiveArray(changed);
		}
		Object result = BeanUtils.allocateArray(changed);
		Object original;

		int length = BeanUtils.getArrayLength(changed);
		for (int i = 0; i < length; i++)
		{
			Object changedElement = BeanUtils.getArrayElement(changed, i);
			original = this.cloneMap.getOriginal(changedElement);
			original = apply(original, changedElement, visited);
			BeanUtils.setArrayElement(result, i, original);
		}
		return result;
	}

	/**
	 * Steps run in a fixed order: remove deleted entries, then apply modified entries, then add
	 * inserted ones.
	 */
	private Object applyMapAssociationChanges(Map<Object, Object> dest,
			Map<Object, Object> changed,
			IdentityHashMap<Object, Object> visited)
	{
		// base case: if the map of changes to be applied is null, then there is nothing to do.
		if (changed == null)
		{

			return dest;
		}

		if (dest == null)
		{
			dest = OGEUtilities.createMapFromMap(changed);
		}
		final Map<String, Object> edits = getMapAssociationEdits(dest, changed);
		final Set<Map.Entry<Object, Object>> deleted = (Set<Map.Entry<Object, Object>>) edits.get("deleted");
		final Set<Map.Entry<Object, Object>> inserted = (Set<Map.Entry<Object, Object>>) edits.get("inserted");
		final Map<Map.Entry<Object, Object>, Map.Entry<Object, Object>> modified = (Map<Map.Entry<Object, Object>, Map.Entry<Object, Object>>) edits.get("modified");

		if (dest != null)
		{
			// only do this if there is a dest.
			OGEUtilities.getEntries(dest).removeAll(deleted);
		}
		Map.Entry<Object, Object> originalEntry;
		Map.Entry<Object, Object> changedEntry;
		Object o;
		for (final Iterator<Map.Entry<Map.Entry<Object, Object>, Map.Entry<Object, Object>>> i = modified.entrySet().iterator(); i.hasNext();)
		{
			final Map.Entry<Map.Entry<Object, Object>, Map.Entry<Object, Object>> modification = i.next();
			originalEntry = modification.getKey();
			changedEntry = modification.getValue();
			o = apply(originalEntry.getValue(), changedEntry.getValue(), visited);
			// if the object graph returns a different object to represent the changes, then we want to do this..
			if (o != originalEntry.getValue())
			{
				// The value is updated on the original entry before any re-keying, so the put
				// below carries the updated value.
				originalEntry.setValue(o);
			}
			// Keys are compared with equals. A renamed key is moved by removing the old key and
			// putting the key from changed, which is not copied, with the entry's current value.
			if (!originalEntry.getKey().equals(changedEntry.getKey()))
			{
				dest.remove(originalEntry.getKey());
				dest.put(changedEntry.getKey(), originalEntry.getValue());
			}

		}

		if (!CollectionUtils.isEmpty(inserted))
		{
			if (dest == null)
			{
				dest = OGEUtilities.createMapFromMap(changed);
			}
			// Inserted keys are taken as they are from changed. Only the values are deep inverted
			// copies.
			addMapEntries(dest, inserted);
		}
		return dest;
	}

	/**
	 * Steps run in a fixed order: remove deleted elements, add inserted ones as deep inverted
	 * copies, apply each modification in place, and for a List reorder to match changed. removeAll
	 * uses the collection's own equality, not identity.
	 */
	private Collection<Object> applyCollectionAssociationChanges(
			Collection<Object> dest, Collection<Object> changed,
			IdentityHashMap<Object, Object> visited)
	{

		// base case: if the new collection is null, then we are done (callers responsibility to manage addition/deletion).
		if (changed == null)
		{
			return dest;
		}

		if (dest == null)
		{
			// we want to create a collection from the change, because that is the type that is going to be in the dest.
			dest = OGEUtilities.createCollectionFromCollection(changed);
		}
		final IObjectGraphEditor.AssociationEdits edits = this.editor.getAssociationEdits(dest, changed);
		_debug.describeAssociationEdits(edits);
		final Collection<Object> deletedList = edits.deleted;
		final Collection<Object> insertedList = edits.inserted;
		final Map<Object, Object> modifiedMap = edits.modified;
		// used for sorting tuples for list
		final Object[] index = (Object[]) edits.index;

		if (dest != null)
		{
			// only do this if there is a dest.
			dest.removeAll(deletedList);
		}

		if (!CollectionUtils.isEmpty(insertedList))
		{
			if (dest == null)
			{
				dest = OGEUtilities.createCollectionFromCollection(changed);
			}
			for (final Iterator<Object> iter = insertedList.iterator(); iter.hasNext();)
			{
				dest.add(this.editor.deepInvertedCopy(iter.next()));
			}

		}

		for (final Iterator<Object> iter = modifiedMap.keySet().iterator(); iter.hasNext();)
		{
			final Object destElement = iter.next();
			Object changedElement = null;

			// mutable objects are cloned.
			if ((!destElement.getClass().isPrimitive()) && (!(destElement instanceof String)))
			{
				changedElement = this.cloneMap.getClone(destElement);
			}
			else
			{
				changedElement = destElement;
			}

			if (changedElement == null)
			{
				try
				{
					throw new DharmaException(Dharma.msg("Dharma.oge.DeepObjectGraphEditor.ModificationDeterminationError") + destElement);
				}
				catch (NoClassDefFoundError ncdfe)
				{
					throw new DharmaException("Error determining modified association.  Could not find changed object matching :" + destElement);
				}
			}

			// The return value is dropped, so a modification only takes effect through in-place
			// changes to destElement.
			apply(destElement, changedElement, visited);
		}
		Object original, clone;

		if (dest instanceof List)
		{
			final List<Object> destList = (List<Object>) dest;
			// SORT DEST TO MATCH ORDER OF CHANGED:

			for (int i = 0; i < index.length; i++)
			{
				clone = index[i];

				if ((clone.getClass().isPrimitive()) || (clone instanceof String))
				{
					original = clone;
				}
				else
				{
					original = this.cloneMap.getOriginal(clone);
					if (original == null)
					{
						try
						{
							throw new DharmaException(Dharma.msg("Dharma.oge.DeepObjectGraphEditor.CollectionRestorationError")
									+ OGEUtilities.describeRef(clone));
						}
						catch (NoClassDefFoundError ncdfe)
						{
							throw new DharmaException("error resorting collection after apply.  could not find original for clone"
									+ OGEUtilities.describeRef(clone));
						}
					}

				}

				if (i < destList.size())
				{
					destList.set(i, original);
				}
				else
				{
					destList.add(i, original);
				}
			}

		}
		return dest;
	}

	/**
	 * add the additions to the original map, each value as a deep inverted copy.
	 * 
	 * @param original  the map to add the entries to
	 * @param additions the entries to add
	 * 
	 */
	private void addMapEntries(Map<Object, Object> original,
			Set<Map.Entry<Object, Object>> additions)
	{
		if (original == null || additions == null)
		{
			return;
		}
		final Iterator<Map.Entry<Object, Object>> i = additions.iterator();
		while (i.hasNext())
		{
			final Map.Entry<Object, Object> entry = i.next();
			Object clone = this.editor.deepInvertedCopy(entry.getValue());
			OGEUtilities.setEntry(original, entry.getKey(), clone);

		}
	}

	/**
	 * figures out the edits to MAPS
	 * @param original     - the original map
	 * @param changed      - a map of the changes for the association to compute the edits too
	 * @return a map, "inserted"(set), "deleted"(set), "modified"(map) - the edits
	 * <p> the edits to Maps are as follows: </p>
	 *             <ul>
	 *             <li>inserts (set containing the inserted entries)
	 *            <li>deletions (set containing the deleted entries)
	 *            <li>modifications (map of original entry to changed entry)
	 *             </ul>
	 *
	 * 
	 */
	private Map<String, Object> getMapAssociationEdits(Map<Object, Object> original, Map<Object, Object> changed)
	{
		// Change entries are matched to originals through the clone map. A match counts as a
		// modification only when the original value is null or is the very object held in the
		// original entry. Any other change entry is an insert. Original entries whose key no
		// modification matched are deletions. Example: original {a->x, b->y} and changed {a'->x'},
		// with a' and x' clones of a and x, give modified {(a,x)->(a',x')}, deleted {(b,y)} and
		// inserted empty.
		final Set<Map.Entry<Object, Object>> inserted = new HashSet<Map.Entry<Object, Object>>();
		final Set<Map.Entry<Object, Object>> deleted = new HashSet<Map.Entry<Object, Object>>();
		// Keyed by identity, so two original entries with equal key and value stay separate
		// modifications.
		final Map<Map.Entry<Object, Object>, Map.Entry<Object, Object>> modified = new IdentityHashMap<Map.Entry<Object, Object>, Map.Entry<Object, Object>>();

		final Set<Map.Entry<Object, Object>> originalEntries = OGEUtilities.getEntries(original);
		final Set<Map.Entry<Object, Object>> changedEntries = OGEUtilities.getEntries(changed);
		if (CollectionUtils.isEmpty(original) && !CollectionUtils.isEmpty(changed))
		{
			inserted.addAll(changedEntries);
		}
		else
		{
			if ((changedEntries == null) || (changedEntries.size() == 0))
			{
				deleted.addAll(originalEntries);
			}
			else
			{
				for (final Iterator<Map.Entry<Object, Object>> changes = changedEntries.iterator(); changes.hasNext();)
				{
					final Map.Entry<Object, Object> changeEntry = changes.next();
					// the clone map has a reference to the unchanged original from the value of the change.
					final Object originalKey = this.cloneMap.getOriginal(changeEntry.getKey());
					final Object originalValue = this.editor.getOriginal(changeEntry.getValue());

					final Map.Entry<Object, Object> origEntry = OGEUtilities.getEntry(original, originalKey, originalValue);

					if ((origEntry != null) &&
							((originalValue == null) ||
							// we have an exact match on the values as well.
							((originalValue != null) && (origEntry.getValue() == originalValue))))
					{
						// the value noted in the changeEntry is the exact original intended to be modified.
						modified.put(origEntry, changeEntry);
					}
					else
					{
						inserted.add(changeEntry);
					}
				}

			}
		}

		for (final Iterator<Map.Entry<Object, Object>> origs = originalEntries.iterator(); origs.hasNext();)
		{
			final Map.Entry<Object, Object> oe = origs.next();
			boolean wasModified = false;
			for (final Iterator<Map.Entry<Object, Object>> modifiedIterator = modified.keySet().iterator(); modifiedIterator.hasNext();)
			{
				Map.Entry<Object, Object> oek = modifiedIterator.next();
				// to do this, we deal with the issue of boxing and unboxing when checking object references of the same value.
				Object originalEntryKey = oe.getKey();
				Object modifiedEntryKey = oek.getKey();
				// Boxed keys are compared with equals because autoboxing can give different
				// objects for the same value. All other keys must be the identical object.
				if (OGEUtilities.isPrimitiveOrBoxed(originalEntryKey) &&
						OGEUtilities.isPrimitiveOrBoxed(modifiedEntryKey)
						&& originalEntryKey.equals(modifiedEntryKey))
				{
					wasModified = true;
					break;
				}
				if (oe.getKey() == oek.getKey())
				{
					wasModified = true;
					break;
				}
			}

			if (!wasModified)
			{
				deleted.add(oe);
			}
		}
		final Map<String, Object> result = new HashMap<String, Object>();
		result.put("inserted", inserted);
		result.put("deleted", deleted);
		result.put("modified", modified);

		return result;
	}

	/**
	 * Records each pair in both directions, changed to dest and dest to changed, so a later visit
	 * from either side is caught. Returns true when apply should stop and keep dest as it is:
	 * either dest is a graph cascade boundary, or one of the two objects was seen before. A pair
	 * seen before with different partners is a double hit and throws.
	 */
	private boolean checkVisited(Object dest, Object changed, IdentityHashMap<Object, Object> visited)
	{
		// if it is a graph boundary then do the assign regardless to handle reference change.
		if (dest != null && cloneMap.isGraphCascadeBoundary(dest))
		{
			return true;
		}
		final Object d = visited.get(changed);
		final Object c = visited.get(dest);

		// This is the first visit of the pair. When only one side was seen before, the else branch
		// returns true without the partner check.
		if ((d == null) && (c == null))
		{
			visited.put(changed, dest);
			visited.put(dest, changed); // as well to check
			return false;
		}

		// sanity checks:
		else
		{
			if ((c != null) && (d != null) && (dest != null) && (changed != null))
			{
				if ((d != dest) || (c != changed))
				{ // not true not false! not good!
					try
					{
						throw new DharmaException(Dharma.msg("Dharma.oge.DeepObjectGraphEditor.OGEErrorDoubleHit"));
					}
					catch (NoClassDefFoundError ncdfe)
					{
						throw new DharmaException(Dharma.msg("ObjectGraphEditor has error in graph processing.  Visited same object with different changes"));
					}
				}
			}

			return true;
		}
	}

	/**
	 * Fields and their annotations come from dest's class. SuppressCopy and Identity fields keep
	 * dest's value, so identity is never overwritten by a change. A field whose annotation is none
	 * of the five handled here is left alone as well.
	 */
	private void applyFields(Object dest, Object changed,
			IdentityHashMap<Object, Object> visited)
	{
		Field f;
		Iterator<Map.Entry<Field, Annotation>> i;
		Map<Field, Annotation> fieldMap = OGEUtilities.getInstanceFieldAnnotations(dest, null);

		// BEGIN: DEBUG ONLY
		_debug.describeFieldsAction("applyFields", dest, changed, fieldMap);
		// END: DEBUG ONLY

		Annotation annotation;
		for (i = fieldMap.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry<Field, Annotation> entry = (Map.Entry<Field, Annotation>) i.next();
			f = entry.getKey();

			// Begin: DEBUG ONLY
			_debug.describeProcessing(f);
			// End: DEBUG ONLY

			annotation = (Annotation) entry.getValue();
			if (annotation.annotationType() == SuppressCopy.class)
			{
				// then no operation.
				continue;

			}
			else if (annotation.annotationType() == Identity.class)
			{
				// then no operation.
				continue;

			}
			else if (annotation.annotationType() == EntityAttribute.class)
			{
				// The attribute value is assigned by reference from changed, not copied.
				Object changedFieldValue = OGEUtilities.getFieldValue(f, changed);
				if (!this.cloneMap.isGraphCascadeBoundary(dest))
				{
					// if it is a graph boundary do nothing.
					OGEUtilities.setFieldValue(f, dest, changedFieldValue);
				}
				// BEGIN: DEBUG ONLY
				_debug.describeApplyField("change to @dharma.attribute", f, dest, changedFieldValue);
				// End: DEBUG ONLY
			}
			else if (annotation.annotationType() == ToOne.class)
			{
				// "deep" means, when the attribute(s) change, you want to actual attribute itself,
				// and not just the reference.
				// otherwise the runtime just copies the reference (and neglects a deep inspection).

				final ToOne toOne = (ToOne) annotation;
				final Object changedFieldValue = OGEUtilities.getFieldValue(f, changed);
				final Object destFieldValue = OGEUtilities.getFieldValue(f, dest);
				if ("deep".equals(toOne.copyType()))
				{
					Object result = null;
					// A deep ToOne has three cases. If the changed value has no original, it is a
					// new object and is deep inverted copied. If its original is not what dest
					// holds now, the field was reassigned and the change is applied onto that
					// original. Otherwise the change is applied onto the current value.
					Object originalFieldValue = this.cloneMap.getOriginal(changedFieldValue);
					if (originalFieldValue == null)
					{
						// this case is for a straight insert.
						result = this.editor.deepInvertedCopy(changedFieldValue);
						// BEGIN: DEBUG ONLY
						_debug.describeApplyField("insert change to @dharma.toOne", f, dest, changedFieldValue);
						// End: DEBUG ONLY
					}
					else if (destFieldValue != originalFieldValue)
					{
						result = apply(originalFieldValue, changedFieldValue, visited);
						// this is a re-assignment of a ToOne
						// BEGIN: DEBUG ONLY
						_debug.describeApplyField("re-assignment change to @dharma.toOne", f, dest, changedFieldValue);
						// End: DEBUG ONLY
					}
					else
					{
						result = apply(destFieldValue, changedFieldValue, visited);
						// BEGIN: DEBUG ONLY
						_debug.describeApplyField("modify change to @dharma.toOne", f, dest, changedFieldValue);
						// End: DEBUG ONLY
					}
					if (!this.cloneMap.isGraphCascadeBoundary(dest))
					{
						OGEUtilities.setFieldValue(f, dest, result);
					}
				}
				else
				{
					// For a shallow ToOne, the reference from changed is assigned as is.
					if (!this.cloneMap.isGraphCascadeBoundary(dest))
					{
						OGEUtilities.setFieldValue(f, dest, changedFieldValue);
					}
				}

			}
			else if (annotation.annotationType() == ToMany.class)
			{
				Object result = null;
				final ToMany toMany = (ToMany) annotation;
				final Object changedFieldValue = OGEUtilities.getFieldValue(f, changed);
				final Object destFieldValue = OGEUtilities.getFieldValue(f, dest);
				if ("deep".equals(toMany.copyType()))
				{
					// The branch is chosen by the declared field type, not the runtime value. A
					// deep ToMany field declared as anything other than Collection, Map or array
					// is not assigned at all.
					if (Collection.class.isAssignableFrom(f.getType()))
					{
						result = applyCollectionAssociationChanges((Collection) destFieldValue, (Collection) changedFieldValue, visited);
						if (!this.cloneMap.isGraphCascadeBoundary(dest))
						{
							OGEUtilities.setFieldValue(f, dest, result);
						}
						// BEGIN: DEBUG ONLY
						_debug.describeApplyField("change to @dharma.toMany collection", f, dest, changedFieldValue);
						// End: DEBUG ONLY
					}
					else
					{
						if (Map.class.isAssignableFrom(f.getType()))
						{
							result = applyMapAssociationChanges((Map) destFieldValue, (Map) changedFieldValue, visited);
							if (!this.cloneMap.isGraphCascadeBoundary(dest))
							{
								OGEUtilities.setFieldValue(f, dest, result);
							}
							// BEGIN: DEBUG ONLY
							_debug.describeApplyField("change to @dharma.toMany map", f, dest, changedFieldValue);
							// End: DEBUG ONLY
						}
						else
						{
							if (f.getType().isArray())
							{
								result = apply(destFieldValue, changedFieldValue, visited);
								if (!this.cloneMap.isGraphCascadeBoundary(dest))
								{
									// if it is a graph boundary do nothing.
									OGEUtilities.setFieldValue(f, dest, result);

									// BEGIN: DEBUG ONLY
									_debug.describeApplyField("change to @dharma.toMany array", f, dest, changedFieldValue);
									// End: DEBUG ONLY
								}
							}

						}
					}

				}
				else
				{
					// For a shallow ToMany, the reference from changed is assigned as is, with no
					// element-level apply.
					if (!this.cloneMap.isGraphCascadeBoundary(dest))
					{
						OGEUtilities.setFieldValue(f, dest, changedFieldValue);
					}
				}
			}
		}

	}

}
