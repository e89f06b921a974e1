/*
 * Copies object graphs and merges edited copies back onto their originals, using reflection and
 * per-field annotations to choose how deep each field goes. deepCopy records every
 * original-to-copy pair in the clone map before copying contents, so shared references and cycles
 * resolve to a single copy; plain objects are constructed at once, but their fields are filled
 * from queues of deferred actions that run after the call that queued them. apply walks a changed
 * graph against its originals: it looks each changed object's original up in the clone map,
 * assigns simple fields, and merges collections and maps through computed insert, delete and
 * modify edits. Elements with no original are copied with the clone map inverted. A per-call
 * identity map pairs each dest with its changed object so that each pair is merged once.
 */
package com.bravetec.dharma.commons.oge;

import com.bravetec.dharma.commons.concurrent.ConcurrentLinkedList;
import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.oge.annotations.EntityAttribute;
import com.bravetec.dharma.commons.oge.annotations.Identity;
import com.bravetec.dharma.commons.oge.annotations.SuppressCopy;
import com.bravetec.dharma.commons.oge.annotations.ToMany;
import com.bravetec.dharma.commons.oge.annotations.ToOne;
import com.bravetec.dharma.commons.util.BeanUtils;
import com.bravetec.dharma.commons.util.CollectionUtils;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Both public entry points create a queue, make one recursive pass, and then drain the queue. Each
 * drained action drains its own fresh queue in turn, so an object's fields are all set before the
 * objects it references have theirs filled.
 */
public class BroadObjectGraphEditor extends AbstractObjectGraphEditor {

	@Override
	public Object deepCopy(Object o) {
		_debug.goingDeeper("Starting deep copy of " + o);
		// deepCopy adds one CopyFieldsLater entry here for each plain object it constructs, so
		// even the top-level copy's fields are only filled by the loop below.
		ConcurrentLinkedList<PerformActionLater> copyFieldsLater = new ConcurrentLinkedList<PerformActionLater>();
		Object result = deepCopy(o, false, copyFieldsLater);

		// Each action fills one copy's fields and then runs whatever that step queued. This list
		// itself is not appended to during the loop, because every action uses its own new list.
		for (PerformActionLater resolver : copyFieldsLater) {
			resolver.performAction();
		}
		_debug.goingShallower(this.getCloneMap());
		return result;
	}// deepCopy

	@Override
	public Object apply(Object dest, Object changed) {
		_debug.goingDeeper("Starting apply of " + changed + " to " + dest);
		// The IdentityHashMap is created fresh for each top-level apply, so pairings from one
		// merge never leak into the next.
		ConcurrentLinkedList<PerformActionLater> applyFieldsLater = new ConcurrentLinkedList<PerformActionLater>();
		Object result = apply(dest, changed, new IdentityHashMap<Object, Object>(), applyFieldsLater);
		// Field merges for plain objects were postponed by the recursive apply; until this loop
		// finishes, those dest objects still hold their old field values.
		for (PerformActionLater resolver : applyFieldsLater) {
			resolver.performAction();
		}
		_debug.goingShallower(this.getCloneMap());
		return result;
	}

	@Override
	public IObjectGraphEditor.AssociationEdits getAssociationEdits(Collection<?> original, Collection<?> newAssocs) {
		// index records the new order of newAssocs, including null slots.
		// applyCollectionAssociationChanges uses it to reorder a List dest after the merge.
		IObjectGraphEditor.AssociationEdits edits = new IObjectGraphEditor.AssociationEdits();

		// With an empty original, every new element is an insert. For example, original [] and new
		// [x, y] give inserted {x, y}, index [x, y] and no deletes.
		if (CollectionUtils.isEmpty(original) && !CollectionUtils.isEmpty(newAssocs)) {
			edits.index = new Object[newAssocs.size()];
			int i = 0;
			for (Object o : newAssocs) {
				edits.inserted.add(o);
				edits.index[i++] = o;
			}
		} else if (!CollectionUtils.isEmpty(original) && CollectionUtils.isEmpty(newAssocs)) {
			edits.deleted.addAll(original);
			edits.index = new Object[0];
		} else if (CollectionUtils.isEmpty(newAssocs)) {
			edits.index = new Object[0];
		} else {// all other combos
			// Maps each matched original to its clone, so the second loop can tell which originals
			// no longer appear. Lookups use the originals' equals and hashCode.
			Map<Object, Object> collectionEntryCloneMap = new HashMap<Object, Object>();

			edits.index = new Object[newAssocs.size()];
			Iterator<?> iter = newAssocs.iterator();
			int i = 0;
			while (iter.hasNext()) {
				Object potentialClone = iter.next();
				Object source = null;
				// A null element still takes an index slot (left null), so later positions stay
				// aligned with newAssocs.
				if (potentialClone == null) {
					i++;
					continue;
				}
				// The original is searched for within this collection by way of the clone map. An
				// element with no match is treated as new.
				source = OGEUtilities.getOriginalFromCollection(potentialClone, original, this.getCloneMap());

				if (source == null) {
					edits.inserted.add(potentialClone);
				} else {
					// A matched source that is a Map.Entry is recorded neither as modified nor as
					// inserted.
					collectionEntryCloneMap.put(source, potentialClone);
					if (!(source instanceof Map.Entry)) {
						edits.modified.put(source, potentialClone);
					}
				}
				edits.index[i++] = potentialClone;
			}

			// Example: original [a, b, c] and new [b2, d], where b2 is the clone of b. This gives
			// modified {b → b2}, inserted {d}, index [b2, d], and this loop then adds a and c to
			// deleted.
			if (original != null) {
				iter = original.iterator();
				while (iter.hasNext()) {
					Object source = iter.next();
					if (source == null) {
						continue;
					}
					Object mo = collectionEntryCloneMap.get(source);
					if (mo == null) {// doesn't matter whether entities or not
						edits.deleted.add(source);
					}
				}// while(iter open)
			}// if(original!=null)
		}

		return edits;
	}// getAssociationEdits

	/**
	 * Assigns a field reflectively. When the field already holds a Collection or Map, that
	 * existing instance is cleared and refilled instead of replaced, so anything else holding it
	 * sees the new contents.
	 */
	private void setFieldValue(java.lang.reflect.Field field, Object obj, Object value) {
		try {

			// Objects marked as a graph cascade boundary in the clone map are never written to by
			// copy or apply.
			if (this.getCloneMap().isGraphCascadeBoundary(obj)) {
				return;
			}
			boolean wasAccessible = field.isAccessible();
			field.setAccessible(true);

			Object oldValue = field.get(obj);
			// Besides saving work, this check matters for collections: if value were the same
			// instance as the field's collection, clear() would empty it before addAll could copy
			// from it.
			if (oldValue == value) {
				// do not assign a value to itself
				return;
			}

			// The branch depends on the current field value, not on the field's declared type. A
			// null current value falls through to a plain field.set.
			if (oldValue instanceof Collection) {
				Collection<Object> oldColl = (Collection<Object>) oldValue;
				oldColl.clear();
				if (value != null) {
					oldColl.addAll((Collection<Object>) value);
				}
			} else if (oldValue instanceof Map) {
				Map<Object, Object> oldMap = (Map<Object, Object>) oldValue;
				oldMap.clear();
				if (value != null) {

					// Entries are read through OGEUtilities.getEntries and put one by one into the
					// existing map.
					for (Iterator<Map.Entry<Object, Object>> i = OGEUtilities.getEntries((Map) value).iterator(); i.hasNext();) {
						Map.Entry<Object, Object> entry = i.next();
						oldMap.put(entry.getKey(), entry.getValue());
					}
				}
			} else {
				field.set(obj, value);
			}
			field.setAccessible(wasAccessible);
		} catch (java.lang.Throwable t) {
			// Any failure, including an access or type mismatch from field.set, is rethrown
			// wrapped in a DharmaException.
			throw new DharmaException(t);
		}
	}

	/**
	 * Reads a field regardless of its access modifier and puts the accessible flag back
	 * afterwards.
	 */
	private static Object getFieldValue(java.lang.reflect.Field field, Object obj) {
		try {
			boolean wasAccessible = field.isAccessible();
			field.setAccessible(true);
			Object result = field.get(obj);
			field.setAccessible(wasAccessible);
			return result;
		} catch (java.lang.Throwable t) {
			throw new DharmaException(t);
		}
	}

	/**
	 * A postponed unit of work. It is queued during a copy or apply and run only after the call
	 * that queued it has returned.
	 */
	private interface PerformActionLater {
		public void performAction();
	}

	/**
	 * Deferred field copy for a POJO that deepCopy has constructed and mapped but not yet filled.
	 */
	private class CopyFieldsLater implements PerformActionLater {
		private Object copy;
		private Object original;
		private boolean semiDeep;

		public CopyFieldsLater(Object copy, Object original, boolean semiDeep) {
			this.copy = copy;
			this.original = original;
			this.semiDeep = semiDeep;

		}

		public void performAction() {
			ConcurrentLinkedList<PerformActionLater> deepCopyBreadthFirstList = new ConcurrentLinkedList<PerformActionLater>();
			copyFields(copy, original, semiDeep, deepCopyBreadthFirstList);
			for (PerformActionLater resolver : deepCopyBreadthFirstList) {
				resolver.performAction();
			}
		}
	}

	/**
	 * Deferred field merge for a plain object. It keeps the visited map of the apply that queued
	 * it, so pairings recorded earlier still stop repeated merges.
	 */
	private class ApplyFieldsLater implements PerformActionLater {
		private Object dest;
		private Object changed;
		/**
		 * Shared with the enclosing apply, not copied: merges run later still add to and read the
		 * same pairings.
		 */
		private IdentityHashMap<Object, Object> visitedMap;

		public ApplyFieldsLater(Object dest, Object changed, IdentityHashMap<Object, Object> visitedMap) {
			this.dest = dest;
			this.changed = changed;
			this.visitedMap = visitedMap;
		}

		public void performAction() {
			ConcurrentLinkedList<PerformActionLater> deepCopyBreadthFirstList = new ConcurrentLinkedList<PerformActionLater>();
			applyFields(dest, changed, visitedMap, deepCopyBreadthFirstList);
			for (PerformActionLater resolver : deepCopyBreadthFirstList) {
				resolver.performAction();
			}
		}
	}

	/**
	 * Fills dest from orig field by field. Deep associations recurse through deepCopy with the
	 * same queue, so POJOs they reach are constructed now and filled later.
	 */
	private void copyFields(Object dest, Object orig, boolean semiDeep, List<PerformActionLater> copyFieldsLater) {
		//Use OGEUtilities.DEFAULT_ANNOTATION to ensure that all fields are examined
		Map<java.lang.reflect.Field, Annotation> fieldMap = OGEUtilities.getInstanceFieldAnnotations(orig, OGEUtilities.DEFAULT_ANNOTATION);

		_debug.describeFieldsAction("copyFields", dest, orig, fieldMap);

		for (Iterator<Map.Entry<java.lang.reflect.Field, Annotation>> i = fieldMap.entrySet().iterator(); i.hasNext();) {
			Map.Entry<java.lang.reflect.Field, Annotation> entry = (Map.Entry<java.lang.reflect.Field, Annotation>) i.next();
			java.lang.reflect.Field f = (java.lang.reflect.Field) entry.getKey();
			if (f.toString().endsWith(".listDeepTest")) {
				System.out.println("break here");
			}

			Annotation annotation = (Annotation) entry.getValue();

			// The value is read from the original even when the field ends up skipped.
			Object origFieldValue = BroadObjectGraphEditor.getFieldValue(f, orig);

			Object copyFieldValue = null;

			// Semi-deep copies take every field value by reference, including fields marked
			// @SuppressCopy.
			if (semiDeep) {
				copyFieldValue = origFieldValue;
			} else {
				// A suppressed field is never written, so dest keeps whatever value its
				// no-argument constructor gave it.
				if (annotation.annotationType() == SuppressCopy.class) {
					//skip the field
					continue;
				}
				if (f.getType().isPrimitive()) {
					copyFieldValue = origFieldValue;
				} else if (annotation.annotationType() == EntityAttribute.class || annotation.annotationType() == Identity.class || annotation == OGEUtilities.DEFAULT_ANNOTATION) {
					// A String gets a new instance with equal contents, so the copy never shares
					// the original's String object.
					if (f.getType().equals(String.class) && origFieldValue != null) {
						copyFieldValue = new String(String.valueOf(origFieldValue));
					} else {
						copyFieldValue = origFieldValue;
					}
					_debug.describeCopyField("shallow copied @attribute", f, dest, copyFieldValue, origFieldValue);
				} else if (annotation.annotationType() == ToOne.class) {
					ToOne toOne = (ToOne) annotation;
					if ("deep".equals(toOne.copyType())) {
						copyFieldValue = deepCopy(origFieldValue, false, copyFieldsLater);
						_debug.describeCopyField("deep copied @toOne", f, dest, copyFieldValue, origFieldValue);
					} else {
						copyFieldValue = origFieldValue;
						_debug.describeCopyField("shallow copied @toOne", f, dest, copyFieldValue, origFieldValue);
					}
				} else if (annotation.annotationType() == ToMany.class) {
					ToMany toMany = (ToMany) annotation;
					if ("deep".equals(toMany.copyType())) {
						copyFieldValue = deepCopy(origFieldValue, false, copyFieldsLater);
						_debug.describeCopyField("deep copied @toMany", f, dest, copyFieldValue, origFieldValue);

					} else {
						// Semi-shallow creates a new container whose elements are the original's
						// own objects, because deepCopy with semiDeep true adds elements
						// unchanged.
						if ("semi-shallow".equals(toMany.copyType())) {
							copyFieldValue = deepCopy(origFieldValue, true, copyFieldsLater);
							_debug.describeCopyField("semi-shallow copied @toMany", f, dest, copyFieldValue, origFieldValue);
						} else {
							copyFieldValue = origFieldValue;
							_debug.describeCopyField("shallow copied @toMany", f, dest, copyFieldValue, origFieldValue);
						}
					}
				}
				//other annotations leave the field value null
			}
			// Every field that was not skipped is written, even when its value is null, such as a
			// field whose annotation matched none of the branches above.
			setFieldValue(f, dest, copyFieldValue);
		}
	}// copyFields

	/**
	 * Merges changed into dest for each field of dest's class. Deep associations recurse through
	 * apply and may queue further merges on applyFieldsLater.
	 */
	private void applyFields(Object dest, Object changed, IdentityHashMap<Object, Object> visited, List<PerformActionLater> applyFieldsLater) {
		Map<java.lang.reflect.Field, Annotation> fieldMap = OGEUtilities.getInstanceFieldAnnotations(dest, null);
		_debug.describeFieldsAction("applyFields", dest, changed, fieldMap);
		for (Iterator<Map.Entry<java.lang.reflect.Field, Annotation>> i = fieldMap.entrySet().iterator(); i.hasNext();) {
			Map.Entry<java.lang.reflect.Field, Annotation> entry = (Map.Entry<java.lang.reflect.Field, Annotation>) i.next();
			java.lang.reflect.Field f = (java.lang.reflect.Field) entry.getKey();
			_debug.describeProcessing(f);

			Annotation annotation = (Annotation) entry.getValue();

			// Identity fields are never overwritten during apply, so dest keeps its own identity;
			// suppressed fields are left as they are.
			if (annotation.annotationType() == SuppressCopy.class || annotation.annotationType() == Identity.class) {
				continue;
			} else if (annotation.annotationType() == EntityAttribute.class) {
				Object changedFieldValue = BroadObjectGraphEditor.getFieldValue(f, changed);
				setFieldValue(f, dest, changedFieldValue);
				_debug.describeApplyField("change to @dharma.attribute", f, dest, changedFieldValue);
			} else if (annotation.annotationType() == ToOne.class) {
				ToOne toOne = (ToOne) annotation;
				Object changedFieldValue = BroadObjectGraphEditor.getFieldValue(f, changed);
				Object destFieldValue = BroadObjectGraphEditor.getFieldValue(f, dest);
				if ("deep".equals(toOne.copyType())) {
					// Maps the changed value back to the object it was copied from. A null result
					// means the value was created after the copy, or is null.
					Object originalFieldValue = getOriginal(changedFieldValue);

					Object result = null;
					// A new value is copied with the clone map inverted, and that copy becomes the
					// field value.
					if (originalFieldValue == null) {//new Object (or XRef)
						result = deepInvertedCopy(changedFieldValue);
						_debug.describeApplyField("insert change to @dharma.toOne", f, dest, changedFieldValue);
					} else if (destFieldValue != originalFieldValue) {
						result = apply(originalFieldValue, changedFieldValue, visited, applyFieldsLater);
						_debug.describeApplyField("re-assignment change to @dharma.toOne", f, dest, changedFieldValue);
					} else {
						result = apply(destFieldValue, changedFieldValue, visited, applyFieldsLater);
						_debug.describeApplyField("modify change to @dharma.toOne", f, dest, changedFieldValue);
					}
					setFieldValue(f, dest, result);
				} else {
					setFieldValue(f, dest, changedFieldValue);
				}
			} else if (annotation.annotationType() == ToMany.class) {
				ToMany toMany = (ToMany) annotation;
				Object changedFieldValue = BroadObjectGraphEditor.getFieldValue(f, changed);
				Object destFieldValue = BroadObjectGraphEditor.getFieldValue(f, dest);
				if ("deep".equals(toMany.copyType())) {

					// The declared field type chooses the merge strategy. A field of any other
					// type is left unchanged.
					if (Collection.class.isAssignableFrom(f.getType())) {
						Object result = applyCollectionAssociationChanges((Collection<Object>) destFieldValue, (Collection<Object>) changedFieldValue, visited, applyFieldsLater);
						setFieldValue(f, dest, result);
						_debug.describeApplyField("change to @dharma.toMany collection", f, dest, changedFieldValue);
					} else if (Map.class.isAssignableFrom(f.getType())) {
						Object result = applyMapAssociationChanges((Map<Object, Object>) destFieldValue, (Map<Object, Object>) changedFieldValue, visited, applyFieldsLater);
						setFieldValue(f, dest, result);
						_debug.describeApplyField("change to @dharma.toMany map", f, dest, changedFieldValue);
					} else if (f.getType().isArray()) {
						Object result = apply(destFieldValue, changedFieldValue, visited, applyFieldsLater);
						setFieldValue(f, dest, result);
						_debug.describeApplyField("change to @dharma.toMany array", f, dest, changedFieldValue);
					}
				} else {
					// For a non-deep collection or map field, setFieldValue replaces the contents
					// of dest's existing container with the changed elements.
					setFieldValue(f, dest, changedFieldValue);
				}
			}
		}
	}// applyFields

	/**
	 * Copies o for insertion into the original graph.
	 */
	private Object deepInvertedCopy(Object o) {
		// copy with the clone map inverted so that copies map back onto originals
		getCloneMap().invert();
		Object result = null;
		try {
			// A null queue makes POJO fields copy immediately, so the whole copy is finished
			// before the map is turned back.
			result = deepCopy(o, false, null);
		} finally {
			getCloneMap().invert();
		}
		return result;
	}

	/**
	 * Returns the copy of o and records o → copy in the clone map before copying contents, so a
	 * reference back to o inside its own graph returns the copy being built. A null input gives
	 * null.
	 */
	private Object deepCopy(Object o, boolean semiDeep, List<PerformActionLater> copyFieldsLater) {
		Object copy = null;
		if (o == null)
			return null;

		// A copy already made in this clone map is returned as is. This keeps shared references
		// shared and stops cycles.
		copy = this.getClone(o);
		if (copy != null) {//reuse previously cloned objects to continue to support cycles
			_debug.skippedCopy();

			return copy;
		}

		_debug.goingDeeper("deepCopy(" + OGEUtilities.describeRef(o) + ")");
		try {
			// Objects implementing IObjectGraphEditing create their own copy and decide whether
			// their fields are copied. The didCopy callback runs after the fields have been
			// handled.
			if (o instanceof IObjectGraphEditing) {
				//determine handling for graph editing enabled objects
				IObjectGraphEditing ioge = (IObjectGraphEditing) o;
				copy = ioge.createCopy(this);
				if (ioge.shouldCopyFields(this)) {
					// Mapping before copyFields lets fields that refer back to o resolve to this
					// copy.
					this.getCloneMap().mapCopy(o, copy);
					copyFields(copy, o, semiDeep, copyFieldsLater);
				}
				ioge.didCopy(copy, this);

				return copy;
			}

			//handle primitive case
			if (o.getClass().isPrimitive()) {
				copy = BeanUtils.copyPrimitiveArray(o);
				this.getCloneMap().mapCopy(o, copy);
			}
			//Handle array case
			else if (o.getClass().isArray()) {
				// An array with a primitive component type is copied in bulk. Its mapping is
				// recorded after the branch.
				if (o.getClass().getComponentType().isPrimitive()) {
					copy = BeanUtils.copyPrimitiveArray(o);
				} else {
					// The empty array is mapped before its elements are copied, so an element that
					// is the array itself resolves to the copy.
					copy = BeanUtils.allocateArray(o);
					this.getCloneMap().mapCopy(o, copy);
					int length = BeanUtils.getArrayLength(o);
					for (int i = 0; i < length; i++) {
						Object element = BeanUtils.getArrayElement(o, i);
						Object elementCopy = null;
						if (semiDeep) {
							elementCopy = element;
						} else {
							elementCopy = deepCopy(element, false, copyFieldsLater);
						}
						BeanUtils.setArrayElement(copy, i, elementCopy);
					}
				}
				this.getCloneMap().mapCopy(o, copy);
			}
			//Handle collection case
			else if (o instanceof Collection) {
				try {
					Collection<Object> c = null;
					c = OGEUtilities.createCollectionFromCollection((Collection) o);
					// The new collection is mapped before its elements are added, for the same
					// cycle reason.
					this.getCloneMap().mapCopy(o, c);

					for (Iterator<Object> i = ((Collection<Object>) o).iterator(); i.hasNext();) {
						Object element = i.next();
						if (semiDeep) {
							c.add(element);
						} else {
							// Elements are copied with a null queue, so a POJO inside a collection
							// has its fields filled immediately rather than postponed.
							c.add(deepCopy(element, false, null));
						}
					}
					copy = c;
				} catch (java.lang.Throwable t) {
					// A DharmaException is rethrown unchanged. Other failures are wrapped with a
					// localized message, falling back to a literal text when the message class
					// cannot be loaded.
					if (t instanceof com.bravetec.dharma.commons.exception.DharmaException) {
						throw (DharmaException) t;
					} else {
						try {
							throw new DharmaException(com.bravetec.dharma.commons.util.Dharma.msg("Dharma.oge.ObjectGraphEditor.CollectionCopyError"), t);
						} catch (java.lang.NoClassDefFoundError ncdfe) {
							throw new DharmaException("error copying collection", t);
						}
					}
				}
			} else if (o instanceof java.util.Map) {
				try {
					Map<Object, Object> m = OGEUtilities.createMapFromMap((Map) o);
					this.getCloneMap().mapCopy(o, m);
					for (Iterator<Map.Entry<Object, Object>> i = OGEUtilities.getEntries((Map) o).iterator(); i.hasNext();) {
						Map.Entry<Object, Object> entry = i.next();
						Object valueCopy = null;
						Object keyCopy = null;
						if (semiDeep) {
							valueCopy = entry.getValue();
							keyCopy = entry.getKey();
							m.put(keyCopy, valueCopy);
						} else {
							// Without semiDeep, each value and then each key is deep-copied, and
							// the copies are put into the new map.
							valueCopy = deepCopy(entry.getValue(), false, copyFieldsLater);
							keyCopy = deepCopy(entry.getKey(), false, copyFieldsLater);
							m.put(keyCopy, valueCopy);
						}
					}
					copy = m;
				} catch (java.lang.Throwable t) {
					try {
						throw new DharmaException(com.bravetec.dharma.commons.util.Dharma.msg("Dharma.oge.ObjectGraphEditor.CollectionCopyError"), t);
					} catch (java.lang.NoClassDefFoundError ncdfe) {
						throw new DharmaException("error copying collection", t);
					}
				}
			} else {
				// Strings and boxed values get new instances with equal values, each mapped like
				// any other copy.
				if (o instanceof java.lang.String) {
					copy = new java.lang.String(String.valueOf(o));
					this.getCloneMap().mapCopy(o, copy);
				} else if (o instanceof java.lang.Boolean) {
					copy = new java.lang.Boolean(((java.lang.Boolean) o).booleanValue());
					this.getCloneMap().mapCopy(o, copy);
				} else if (o instanceof java.lang.Character) {
					copy = new java.lang.Character((java.lang.Character) o);
					this.getCloneMap().mapCopy(o, copy);
				} else if (o instanceof java.lang.Byte) {
					copy = new java.lang.Byte(((java.lang.Byte) o).byteValue());
					this.getCloneMap().mapCopy(o, copy);
				} else if (o instanceof java.lang.Short) {
					copy = new java.lang.Short(((java.lang.Short) o).shortValue());
					this.getCloneMap().mapCopy(o, copy);
				} else if (o instanceof java.lang.Integer) {
					copy = new java.lang.Integer(((java.lang.Integer) o).intValue());
					this.getCloneMap().mapCopy(o, copy);
				} else if (o instanceof java.lang.Long) {
					copy = new java.lang.Long(((java.lang.Long) o).longValue());
					this.getCloneMap().mapCopy(o, copy);
				} else if (o instanceof java.lang.Float) {
					copy = new java.lang.Float(((java.lang.Float) o).floatValue());
					this.getCloneMap().mapCopy(o, copy);
				} else if (o instanceof java.lang.Double) {
					copy = new java.lang.Double(((java.lang.Double) o).doubleValue());
					this.getCloneMap().mapCopy(o, copy);
				} else {
					// A dynamic proxy that does not implement IObjectGraphEditing has no fields to
					// copy, so it is rejected with a DharmaException.
					if (java.lang.reflect.Proxy.isProxyClass(o.getClass())) {
						try {
							throw new DharmaException(com.bravetec.dharma.commons.util.Dharma.msg("Dharma.oge.ObjectGraphEditor.IBulkEditableImplementedError"));
						} catch (java.lang.NoClassDefFoundError ncdfe) {
							throw new DharmaException("Attempt to copy proxy class that does not implement IBulkEditable");
						}
					} else {
						//POJO handling
						copy = BeanUtils.invokeConstructor(o.getClass());
						this.getCloneMap().mapCopy(o, copy);
						// With a queue, filling the fields is postponed. Without one (collection
						// elements and inverted copies), it happens now.
						if (copyFieldsLater != null) {
							_debug.debug("Postponing copy of fields for (" + OGEUtilities.describeRef(o) + ")");
							copyFieldsLater.add(new CopyFieldsLater(copy, o, semiDeep));

						} else {
							copyFields(copy, o, semiDeep, copyFieldsLater);
						}
					}
				}
			}
		} finally {
			_debug.goingShallower(this.getCloneMap());
		}
		return copy;
	}// deepCopy

	/**
	 * Merges changed into dest and returns the object that should take dest's place in its parent.
	 * This is dest itself for merged objects, a new instance for simple values, or a fresh copy
	 * when dest is null.
	 */
	private Object apply(Object dest, Object changed, IdentityHashMap<Object, Object> visitedMap, List<PerformActionLater> applyFieldsLater) {

		Object result = null;

		// Identical references need no merge. This includes both being null.
		if (dest == changed)
			return dest;// graph already updated
		String msg = new StringBuilder().append("apply dest = ").append(OGEUtilities.describeRef(dest)).append("\n")
				.append("      changed = ").append(OGEUtilities.describeRef(changed)).toString();

		_debug.goingDeeper(msg);
		try {
			// An IObjectGraphEditing dest may take over the whole merge. When it does, none of the
			// handling below runs.
			if (dest instanceof IObjectGraphEditing) {
				IObjectGraphEditing ioge = (IObjectGraphEditing) dest;
				if (ioge.shouldCustomApply(changed, this)) {
					result = ((IObjectGraphEditing) dest).apply(changed, this);
					ioge.didApply(changed, this);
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
				return deepInvertedCopy(changed);
			}

			// Simple values are rebuilt from changed's value. changed must be the same boxed type
			// as dest, or the cast throws ClassCastException.
			if (dest.getClass().isPrimitive()) {
				return BeanUtils.copyPrimitive(changed);
			} else if (dest instanceof java.lang.String) {
				return new java.lang.String((java.lang.String) changed);
			} else if (dest instanceof java.lang.Boolean) {
				return new java.lang.Boolean(((java.lang.Boolean) changed).booleanValue());
			} else if (dest instanceof java.lang.Character) {
				return new java.lang.Character((java.lang.Character) changed);
			} else if (dest instanceof java.lang.Byte) {
				return new java.lang.Byte(((java.lang.Byte) changed).byteValue());
			} else if (dest instanceof java.lang.Short) {
				return new java.lang.Short(((java.lang.Short) changed).shortValue());
			} else if (dest instanceof java.lang.Integer) {
				return new java.lang.Integer(((java.lang.Integer) changed).intValue());
			} else if (dest instanceof java.lang.Long) {
				return new java.lang.Long(((java.lang.Long) changed).longValue());
			} else if (dest instanceof java.lang.Float) {
				return new java.lang.Float(((java.lang.Float) changed).floatValue());
			} else if (dest instanceof java.lang.Double) {
				return new java.lang.Double(((java.lang.Double) changed).doubleValue());
			}

			if (java.lang.reflect.Proxy.isProxyClass(changed.getClass())) {
				try {
					throw new DharmaException(com.bravetec.dharma.commons.util.Dharma.msg("Dharma.oge.ObjectGraphEditor.IBulkEditableImplementedError"));
				} catch (java.lang.NoClassDefFoundError ncdfe) {
					throw new DharmaException("Attempt to copy proxy class that does not implement IBulkEditable");
				}
			} else {
				// A pair that has already been visited, or a dest at a cascade boundary, is
				// returned unchanged. This stops cycles and repeated merges.
				if (this.checkVisited(dest, changed, visitedMap)) {
					_debug.debug("already applied --> result = [dest]");

					return dest;
				}

				if (dest instanceof Map.Entry && changed instanceof Map.Entry) {
					try {
						throw new DharmaException(com.bravetec.dharma.commons.util.Dharma
								.msg("Dharma.oge.ObjectGraphEditor.OGEApplyNoHandleMapEntry"));
					} catch (java.lang.NoClassDefFoundError ncdfe) {
						throw new DharmaException("ObjectGraphEditor.apply can hot handle Map.Entry");
					}
				} else if (dest.getClass().isArray() && changed.getClass().isArray()) {
					result = applyArrayAssociationChanges(dest, changed,visitedMap, applyFieldsLater);
				} else if (dest instanceof Map && changed instanceof Map) {
					result = applyMapAssociationChanges((Map) dest, (Map) changed,visitedMap, applyFieldsLater);
				} else if (dest instanceof Collection && changed instanceof Collection) {
					result = applyCollectionAssociationChanges((Collection) dest,(Collection) changed, visitedMap, applyFieldsLater);
				} else {
					// For a plain object, the field merge is queued when a queue exists. The
					// object itself is returned right away, since its fields are changed in place.
					if (applyFieldsLater != null) {
						_debug.debug("Postponing apply of fields for (" + OGEUtilities.describeRef(changed) + ") -> (" + changed + ")");
						applyFieldsLater.add(new ApplyFieldsLater(dest, changed, visitedMap));
					} else {
						applyFields(dest, changed, visitedMap, applyFieldsLater);
					}
					result = dest;
				}

				// For a queued plain object, this callback runs before its fields have been
				// merged.
				if (dest instanceof IObjectGraphEditing) {
					((IObjectGraphEditing) dest).didApply(changed, this);
				}
			}
		} finally {
			_debug.goingShallower(this.getCloneMap());
		}
		return result;
	}// apply

	/**
	 * Puts each added entry into the original map under its key as given, with its value copied
	 * with the clone map inverted.
	 */
	private void addMapEntries(Map<Object, Object> original, Set<Map.Entry<Object, Object>> additions) {
		if (original == null || additions == null) {
			return;
		}
		for (Iterator<Map.Entry<Object, Object>> i = additions.iterator(); i.hasNext();) {
			Map.Entry<Object, Object> entry = i.next();
			OGEUtilities.setEntry(original, entry.getKey(), deepInvertedCopy(entry.getValue()));
		}
	}

	/**
	 * The first time dest and changed are seen, records them as a pair in both directions and
	 * returns false. Later calls return true. Example: after pairing a with a2 and b with b2,
	 * checking (a, b2) finds visited[b2] = b, not a, and throws.
	 */
	private boolean checkVisited(Object dest, Object changed, IdentityHashMap<Object, Object> visited) {

		if (dest != null && this.getCloneMap().isGraphCascadeBoundary(dest)) {
			return true;
		}
		Object d = visited.get(changed);
		Object c = visited.get(dest);
		// Neither object has been seen yet, so this pair is new and must be merged.
		if (d == null && c == null) {
			visited.put(changed, dest);
			visited.put(dest, changed);
			return false;
		} else {
			if (c != null && d != null && dest != null && changed != null) {
				// both objects were already visited (ignoring nulls); they must have been paired with each other
				if (d != dest || c != changed) {
					try {
						throw new DharmaException(com.bravetec.dharma.commons.util.Dharma
								.msg("Dharma.oge.ObjectGraphEditor.OGEErrorDoubleHit"));
					} catch (java.lang.NoClassDefFoundError ncdfe) {
						throw new DharmaException(com.bravetec.dharma.commons.util.Dharma
								.msg("ObjectGraphEditor has error in graph processing.  Visited same object with different changes"));
					}
				}

				return true;
			}
			return true;
		}
	}

	/**
	 * Builds a new array of changed's length instead of editing dest. Each element becomes its
	 * original merged with the changed element, or an inverted copy when no original exists.
	 */
	private Object applyArrayAssociationChanges(Object dest, Object changed, IdentityHashMap<Object, Object> visited, List<PerformActionLater> applyFieldsLater) {
		if (changed == null)
			return null;
		// A primitive component array is simply copied from changed.
		if (changed.getClass().getComponentType().isPrimitive()) {
			return BeanUtils.copyPrimitiveArray(changed);
		} else {
			Object original;
			Object result = BeanUtils.allocateArray(changed);
			int length = BeanUtils.getArrayLength(changed);
			for (int i = 0; i < length; i++) {
				Object changedElement = BeanUtils.getArrayElement(changed, i);
				original = getOriginal(changedElement);
				original = apply(original, changedElement, visited, applyFieldsLater);
				BeanUtils.setArrayElement(result, i, original);
			}
			return result;
		}
	}

	/**
	 * Merges map contents in place and returns dest. A null dest is first replaced by a map
	 * created from changed.
	 */
	private Object applyMapAssociationChanges(Map<Object, Object> dest, Map<Object, Object> changed, IdentityHashMap<Object, Object> visited, List<PerformActionLater> applyFieldsLater) {
		if (changed == null)
			return dest;
		if (dest == null) {
			dest = OGEUtilities.createMapFromMap(changed);
		}
		// 1. get association edits
		MapAssociationEdits edits = getMapAssociationEdits(dest, changed);
		// 2. delete stuff in original we no longer need.
		if (dest != null) {
			// Deleted entries are removed through the entry set that OGEUtilities.getEntries
			// returns for dest.
			OGEUtilities.getEntries(dest).removeAll(edits.deleted);
		}
		// 3. apply modified objects
		for (Iterator<Map.Entry<Map.Entry<Object, Object>, Map.Entry<Object, Object>>> i = edits.modified.entrySet().iterator(); i.hasNext();) {
			Map.Entry<Map.Entry<Object, Object>, Map.Entry<Object, Object>> modification = i.next();
			Map.Entry<Object, Object> originalEntry = modification.getKey();
			Map.Entry<Object, Object> changedEntry = modification.getValue();
			// The entry's value is merged. If apply returns a different object, such as a new
			// instance for a boxed value, the entry is updated to hold it.
			Object o = apply(originalEntry.getValue(), changedEntry.getValue(), visited, applyFieldsLater);
			if (o != originalEntry.getValue()) {
				originalEntry.setValue(o);
			}
			// When the key changed, the mapping is moved under the changed entry's key. That key
			// object comes from the changed map, not from an original.
			if (!originalEntry.getKey().equals(changedEntry.getKey())) {
				// need to modify key set (switching key to the modified key)
				dest.remove(originalEntry.getKey());
				dest.put(changedEntry.getKey(), originalEntry.getValue());
			}
		}
		// 4. add inserted objects
		if (!CollectionUtils.isEmpty(edits.inserted)) {
			if (dest == null) {
				dest = OGEUtilities.createMapFromMap(changed);
			}
			addMapEntries(dest, edits.inserted);
		}

		return dest;
	}

	/**
	 * modified is an IdentityHashMap keyed by original entries, so two distinct entries that
	 * compare equal stay as separate edits.
	 */
	private class MapAssociationEdits {
		private Set<Map.Entry<Object, Object>> inserted = new HashSet<Map.Entry<Object, Object>>();
		private Set<Map.Entry<Object, Object>> deleted = new HashSet<Map.Entry<Object, Object>>();
		private Map<Map.Entry<Object, Object>, Map.Entry<Object, Object>> modified = new IdentityHashMap<Map.Entry<Object, Object>, Map.Entry<Object, Object>>();
	}

	private MapAssociationEdits getMapAssociationEdits(Map<Object, Object> original, Map<Object, Object> changed) {
		MapAssociationEdits edits = new MapAssociationEdits();
		Set<Map.Entry<Object, Object>> originalEntries = OGEUtilities.getEntries(original);
		Set<Map.Entry<Object, Object>> changedEntries = OGEUtilities.getEntries(changed);
		// An empty original turns every changed entry into an insert. The delete loop below then
		// finds nothing.
		if (CollectionUtils.isEmpty(original) && !CollectionUtils.isEmpty(changed)) {
			edits.inserted.addAll(changedEntries);
		} else if (changedEntries == null || (changedEntries.size() == 0)) {// e.g. clearing the original => delete original rows
			edits.deleted.addAll(originalEntries);
		}

		else {
			for (Iterator<Map.Entry<Object, Object>> changes = changedEntries.iterator(); changes.hasNext();) {
				Map.Entry<Object, Object> changeEntry = changes.next();
				// Both the changed key and the changed value are mapped back to originals through
				// the clone map before the original entry is looked up.
				Object originalKey = getOriginal(changeEntry.getKey());
				Object originalValue = getOriginal(changeEntry.getValue());

				Map.Entry<Object, Object> origEntry = OGEUtilities.getEntry(original, originalKey, originalValue);
				// An existing entry counts as a modification only when its value is that very
				// original, or when the changed value has no original.
				if (origEntry != null && (originalValue == null || (originalValue != null && origEntry.getValue() == originalValue))) {
					// the previous entry still exists, so this is a modification and not an insert
					edits.modified.put(origEntry, changeEntry);
				} else {
					edits.inserted.add(changeEntry);
				}
			}
		}
		// Runs in every branch: each original entry whose key matches no modified entry's key
		// becomes a delete. Example: original {1: a, 2: b} and changed {1: a2} give modified {1: a
		// → 1: a2} and deleted {2: b}.
		for (Iterator<Map.Entry<Object, Object>> origs = originalEntries.iterator(); origs.hasNext();) {
			Map.Entry<Object, Object> oe = origs.next();
			boolean wasModified = false;
			for (Iterator<Map.Entry<Object, Object>> modifiedIterator = edits.modified.keySet().iterator(); modifiedIterator.hasNext();) {
				Map.Entry<Object, Object> oek = modifiedIterator.next();

				// primitive or boxed keys may be equivalent copies, so compare them by value
				Object originalEntryKey = oe.getKey();
				Object modifiedEntryKey = oek.getKey();
				// deepCopy makes new boxed instances, so a copied key like Integer 1 is a
				// different object; such keys are therefore compared with equals.
				if (OGEUtilities.isPrimitiveOrBoxed(originalEntryKey) && OGEUtilities.isPrimitiveOrBoxed(modifiedEntryKey)) {
					if (originalEntryKey.equals(modifiedEntryKey)) {
						wasModified = true;
						break;
					}
				}
				// Other keys match only when they are the same object.
				if (oe.getKey() == oek.getKey()) {
					wasModified = true;
					break;
				}

			}
			if (!wasModified) {
				edits.deleted.add(oe);
			}
		}
		return edits;
	}

	/**
	 * Merges the changed collection into dest in place and returns it: deletes, then inserts, then
	 * in-place merges, then reordering for lists.
	 */
	private Collection<Object> applyCollectionAssociationChanges(Collection<Object> dest, Collection<Object> changed, IdentityHashMap<Object, Object> visited, List<PerformActionLater> applyFieldsLater) {
		if (changed == null)
			return dest;
		if (dest == null) {
			dest = OGEUtilities.createCollectionFromCollection(changed);
		}
		// 1. create associationEdits
		IObjectGraphEditor.AssociationEdits edits = getAssociationEdits(dest, changed);
		_debug.describeAssociationEdits(edits);

		// 2. delete stuff in original we no longer need.
		if (dest != null) {
			// removeAll matches by equals, so an element equal to a deleted one is removed too.
			dest.removeAll(edits.deleted);
		}
		// 3. add inserted objects

		if (!CollectionUtils.isEmpty(edits.inserted)) {
			if (dest == null) {
				dest = OGEUtilities.createCollectionFromCollection(changed);
			}
			for (Iterator<Object> iter = edits.inserted.iterator(); iter.hasNext();) {
				// Each insert is an inverted copy appended at the end. Step 5 then moves it into
				// position for lists.
				dest.add(this.deepInvertedCopy(iter.next()));
			}
		}

		// 4. apply modified objects
		for (Iterator<Object> iter = edits.modified.keySet().iterator(); iter.hasNext();) {

			Object destElement = iter.next();
			Object changedElement = null;
			// Strings stand for themselves. apply then returns immediately at its identity check.
			if (destElement.getClass().isPrimitive() || destElement instanceof String) {
				changedElement = destElement;
			} else {
				// Finds, through the clone map, the changed copy that should be merged into this
				// element.
				changedElement = getClone(destElement);
			}

			if (changedElement == null) {
				try {
					throw new DharmaException(com.bravetec.dharma.commons.util.Dharma
							.msg("Dharma.oge.ObjectGraphEditor.ModificationDeterminationError") + destElement);
				} catch (java.lang.NoClassDefFoundError ncdfe) {
					throw new DharmaException("Error determining modified association.  Could not find changed object matching :" + destElement);
				}
			}

			// The return value is not needed here, because a plain object is merged in place.
			apply(destElement, changedElement, visited, applyFieldsLater);

		}

		// 5. apply object order
		if (dest instanceof List) {
			// scan through apply changes and make sure collection is appropriately reordered
			List<Object> destList = (List<Object>) dest;
			Object clone;
			Object original;
			// Positions are overwritten with the originals in the new order; this relies on each
			// index entry but null resolving to an original, including copies made for inserts.
			for (int i = 0; i < edits.index.length; i++) {
				// Example: dest [a, b] and changed [b2, n]. a is deleted, giving [b]; the inverted
				// copy n0 of n is appended, giving [b, n0]; b is merged. Then the index [b2, n]
				// resolves to [b, n0], which is written at positions 0 and 1.
				clone = edits.index[i];
				if (clone == null || clone.getClass().isPrimitive() || (clone instanceof String)) {
					original = clone;
				} else {
					original = getOriginal(clone);

					if (original == null) {
						try {
							throw new DharmaException(com.bravetec.dharma.commons.util.Dharma
									.msg("Dharma.oge.ObjectGraphEditor.CollectionRestorationError") + OGEUtilities.describeRef(clone));
						} catch (java.lang.NoClassDefFoundError ncdfe) {
							throw new DharmaException("error resorting collection after apply.  could not find original for clone"
									+ OGEUtilities.describeRef(clone));
						}
					}
				}
				// Positions past the current size are appended. set and add both keep the list's
				// earlier positions in the new order.
				if (i < destList.size()) {
					destList.set(i, original);
				} else {
					destList.add(i, original);
				}
			}
		}
		return dest;
	}

}// BroadObjectGraphEditor
