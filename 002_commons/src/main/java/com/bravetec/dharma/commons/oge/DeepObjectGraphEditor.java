/*
 * Deep-copies object graphs by reflection and applies an edited copy back onto the graph it came
 * from. deepCopy walks a graph and records each original-to-copy pair in the inherited clone map,
 * registering a copy before descending so cycles and shared references resolve to one copy.
 * Annotations on fields decide whether each reference is cloned, shared or skipped. apply then
 * walks destination and changed objects in pairs, using the clone map's getOriginal and getClone
 * links to match changed elements to their sources. Collections and maps are diffed into inserted,
 * modified and deleted parts, and objects with no source are brought in through deepInvertedCopy.
 * apply therefore expects the changed graph to come from deepCopy on the same editor, so those
 * links exist.
 */
package com.bravetec.dharma.commons.oge;

import com.bravetec.dharma.commons.exception.DharmaException;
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
 * Declares no fields of its own; all shared state is the clone map and the _debug tracer reached
 * through the superclass, so one instance carries its clone links from a copy to the later apply.
 */
@Deprecated
public class DeepObjectGraphEditor extends AbstractObjectGraphEditor {
    
    /**
     * Top-level copy entry point; it always runs with semiDeep false, and the goingDeeper and
     * goingShallower calls bracket the whole recursive walk for the debug trace.
     */
    @Override
    public Object deepCopy(Object o) {
        _debug.goingDeeper("Starting deep copy of " + o);
        Object result = deepCopy(o,false);
        _debug.goingShallower(getCloneMap());
        return result;
    }
    
    /**
     * A fresh identity map of visited pairs is made for each top-level apply, so pair checks never
     * carry over between calls, while the clone map they both read is kept.
     */
    @Override
    public Object apply(Object dest, Object changed) {
        _debug.goingDeeper("Starting apply of " + changed + " to " + dest);
        Object result = apply(dest, changed, new IdentityHashMap<Object,Object>());
        _debug.goingShallower(getCloneMap());
        return result;
    }

    /**
     * Diffs a changed collection against its original, e.g. original [a, b] and changed [a2, c],
     * where a2 was cloned from a: inserted holds c, modified maps a to a2, deleted holds b, and
     * index is [a2, c] in changed order.
     */
    @Override
    public IObjectGraphEditor.AssociationEdits getAssociationEdits(
            Collection<?> original, Collection<?> o) {
        IObjectGraphEditor.AssociationEdits edits = new IObjectGraphEditor.AssociationEdits();
        // Only one side empty: every changed element, nulls included, is inserted, or every
        // original is deleted; the empty-changed case below yields an empty index with no edits.
        if (CollectionUtils.isEmpty(original) && !CollectionUtils.isEmpty(o)) {
            edits.index = new Object[o.size()];
            int i = 0;
            for (Object mo: o) {
                edits.inserted.add(mo);
                edits.index[i++] = mo;
            }
        } else if (!CollectionUtils.isEmpty(original) && CollectionUtils.isEmpty(o)) {
            edits.deleted.addAll(original);
            edits.index = new Object[0];
        } else if (CollectionUtils.isEmpty(o)) {
            edits.index = new Object[0];
        } else {
            // map of original -> changed element
            Map<Object,Object> collectionEntryCloneMap = new HashMap<Object,Object> ();
            // index keeps the changed collection's iteration order, which
            // applyCollectionAssociationChanges later uses to reorder list destinations.
            edits.index = new Object[o.size()];
            Iterator<?> iter = o.iterator();
            int i = 0;
            while (iter.hasNext()) {
                Object potentialClone = iter.next();
                // Null elements are not classified; their index slot stays null.
                if (potentialClone == null) {
                	i++;
                	continue;
                }
                // The match goes through the clone map, so an element counts as modified only if
                // it is linked to a member of original; an unlinked element is treated as new.
                Object source = OGEUtilities.getOriginalFromCollection(potentialClone, original, getCloneMap());
                if (source == null) {
                    edits.inserted.add(potentialClone);
                } else {
                    // Map.Entry originals are never recorded as modified.
                    collectionEntryCloneMap.put(source, potentialClone);
                    if (!(source instanceof Map.Entry)) {
                        edits.modified.put(source, potentialClone);
                    }
                }
                edits.index[i++] = potentialClone;                
            }  
            // Second pass: any non-null original that no changed element mapped back to is
            // deleted; the lookup is a HashMap, so it relies on the originals' equals and
            // hashCode.
            if (original != null) {
                iter = original.iterator();
                while (iter.hasNext()) {
                    Object source = iter.next();
                    if (source == null) {
                    	continue;
                    }
                    Object mo = collectionEntryCloneMap.get(source);
                    if (mo == null) {
                        edits.deleted.add(source);
                    }
                }
            }
        }
        return edits;    	
    }
    
    /**
     * Writes v into field f of o; objects the clone map marks as a graph cascade boundary are
     * never written, and any reflection failure is rethrown as a DharmaException.
     */
    private void setFieldValue(Field f, Object o, Object v) {
        try {
            if (getCloneMap().isGraphCascadeBoundary(o)) {
                return;
            }
            boolean tf = f.isAccessible();
            f.setAccessible(true);
            Object oldValue = f.get(o);
            // Identity check only: an equal but distinct value is still written.
            if (oldValue == v) {
                // don't set if the same value
                return; 
            }
            
            // if collections set should clear items first and add to collection so that container references are preserved (shared)
            if (oldValue instanceof Collection) {
                // A collection field keeps its container object: its contents are replaced by v's
                // elements, e.g. old [x] and v [y, z] leave the same list holding [y, z]; a null v
                // empties it rather than nulling the field.
                Collection<Object> oldColl = (Collection<Object>)oldValue;
                oldColl.clear();
                if (v != null) {
                    oldColl.addAll( (Collection<Object>)v );
                }                
            } else if (oldValue instanceof Map) {
                // Maps are handled the same way: cleared in place and refilled from v's entries,
                // or left empty when v is null.
                Map<Object,Object> oldMap = (Map<Object,Object>)oldValue;
                oldMap.clear();
                if (v != null) {
                    Iterator<Map.Entry<Object, Object>> i = OGEUtilities.getEntries(( Map<Object,Object>)v).iterator();
                    while (i.hasNext()) {
                        Map.Entry<Object, Object> entry = i.next();
                        oldMap.put(entry.getKey(), entry.getValue());
                    }                    	
                }
            } else {
                // Reached for non-container old values, including a null old value, so a field
                // that starts null is assigned the new container itself.
                f.set(o, v);                 
            }            
            f.setAccessible(tf);
        } catch (Throwable t) {
            throw new DharmaException(t);
        }        
    }
    
    /**
     * Reads a field regardless of its access modifier, putting the accessible flag back
     * afterwards; failures are wrapped in DharmaException.
     */
    private static Object getFieldValue(Field f, Object o) {
        try {
            boolean tf = f.isAccessible();
            f.setAccessible(true);
            Object result = f.get(o);
            f.setAccessible(tf);
            return result;
        } catch (Throwable t) {
            throw new DharmaException(t);
        }        
    }
    
    /**
     * Fills dest's fields from orig; semiDeep copies every field reference unchanged, otherwise
     * the field's annotation picks how its value is copied.
     */
    private void copyFields(Object dest, Object orig, boolean semiDeep) {
        // Unannotated fields come back paired with DEFAULT_ANNOTATION, which the attribute branch
        // below treats like EntityAttribute and Identity.
        Map<Field,Annotation> fieldMap = OGEUtilities.getInstanceFieldAnnotations(orig, OGEUtilities.DEFAULT_ANNOTATION);

        _debug.describeFieldsAction("copyFields", dest, orig, fieldMap);
                
        Iterator<Map.Entry<Field,Annotation>> i = fieldMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<Field,Annotation> entry = i.next();
            Field f = entry.getKey();

            Annotation annotation = entry.getValue();
            Object origFieldValue = getFieldValue(f,orig);
            Object copyFieldValue = null;
            if (semiDeep) {
            	// In semi-deep mode even SuppressCopy fields are copied, since the suppression
            	// check sits only in the other branch.
            	copyFieldValue = origFieldValue;
            } else {
                if (annotation.annotationType() == SuppressCopy.class) {
                    // this is a suppressed field -- skip it
                    continue;
                }
                
                // Primitive field values arrive boxed from reflection and are written back as they
                // are.
                if (f.getType().isPrimitive()) {
                    copyFieldValue = origFieldValue;
                } else {    
                    if ((annotation.annotationType() == EntityAttribute.class) || 
                            (annotation.annotationType() == Identity.class) ||
                            (annotation == OGEUtilities.DEFAULT_ANNOTATION)) {
                        // A non-null String field gets a new String object with the same
                        // characters, so dest never shares the String instance with orig; other
                        // attribute values are shared.
                        if ( f.getType().equals(String.class) && (origFieldValue != null) ) {
                            copyFieldValue = new String(String.valueOf(origFieldValue));
                        } else {
                            copyFieldValue = origFieldValue; // just reflect identical value from orig
                        }
                        _debug.describeCopyField("shallow copied @attribute", f, dest, copyFieldValue, origFieldValue);
                    } else if (annotation.annotationType() == ToOne.class) {
                        ToOne toOne = (ToOne) annotation;
                        // Only the copyType "deep" recurses; any other value shares the referenced
                        // object between orig and dest.
                        if ("deep".equals(toOne.copyType())) {
                            copyFieldValue = deepCopy(origFieldValue, false);
                            _debug.describeCopyField("deep copied @toOne", f, dest, copyFieldValue, origFieldValue);
                        } else {
                            copyFieldValue = origFieldValue; // just reflect identical value from orig
                            _debug.describeCopyField("shallow copied @toOne", f, dest, copyFieldValue, origFieldValue);
                        }
                    } else if (annotation.annotationType() == ToMany.class) {
                        ToMany toMany = (ToMany) annotation;
                        // "deep" clones the container and its elements, "semi-shallow" clones only
                        // the container and keeps the element references, and any other copyType
                        // shares the container itself.
                        if ("deep".equals(toMany.copyType())) {
                            copyFieldValue = deepCopy(origFieldValue, false);
                            _debug.describeCopyField("deep copied @toMany", f, dest, copyFieldValue, origFieldValue);
                        } else if ("semi-shallow".equals(toMany.copyType())) {
                            copyFieldValue = deepCopy(origFieldValue, true);        	
                            _debug.describeCopyField("semi-shallow copied @toMany", f, dest, copyFieldValue, origFieldValue);
                        } else {
                            copyFieldValue = origFieldValue; // just reflect identical value from orig
                            _debug.describeCopyField("shallow copied @toMany", f, dest, copyFieldValue, origFieldValue);
                        }                	
                    }
                }
            } 
            // A field whose annotation matches none of the handled types leaves copyFieldValue
            // null, so that field of dest is set to null.
            setFieldValue(f, dest, copyFieldValue);
        }        
    }
    
    /**
     * Copies the changes in changed onto dest field by field, recursing into deep associations;
     * visited is threaded through every nested apply call.
     */
    private void applyFields(Object dest, Object changed, IdentityHashMap<Object,Object> visited) {
        // A null default is passed here, unlike copyFields; every entry returned must still carry
        // a non-null annotation, since annotationType() is called on each one.
        Map<Field,Annotation> fieldMap = OGEUtilities.getInstanceFieldAnnotations(dest, null);

        _debug.describeFieldsAction("applyFields", dest, changed, fieldMap);
        
        Iterator<Map.Entry<Field,Annotation>> i = fieldMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<Field,Annotation> entry = i.next();
            Field f = entry.getKey();
            _debug.describeProcessing(f);
            Annotation annotation = entry.getValue();
            if (annotation.annotationType() == SuppressCopy.class) {
                // this is a suppressed field -- skip it
                continue;
            }
            
            // Identity fields are never overwritten on dest, so the destination keeps its own
            // identity values.
            if (annotation.annotationType() == Identity.class) {
                // bail -- don't apply identity fields
                continue;
            }
            
            // Attributes are plain value writes from changed to dest with no recursion.
            if (annotation.annotationType() == EntityAttribute.class) {
                Object changedFieldValue = getFieldValue(f,changed);
                setFieldValue(f,dest,changedFieldValue);
                _debug.describeApplyField("change to @dharma.attribute", f, dest, changedFieldValue);
                continue;
            }
            
            if (annotation.annotationType() == ToOne.class) {
                ToOne toOne = (ToOne) annotation;
                Object changedFieldValue = getFieldValue(f,changed);
                Object destFieldValue = getFieldValue(f,dest);
                
                // Three cases, keyed on the source of the changed value: none means a brand-new
                // object that must be copied in; a source other than dest's current value means
                // the reference was switched to an existing object, whose changes are applied onto
                // that source; otherwise dest's current value is edited in place.
                if ("deep".equals(toOne.copyType())) {
                    Object originalFieldValue = getOriginal(changedFieldValue);
                    Object result = null;

                    if (originalFieldValue == null) {
                        // this value has not been linked to a original
                       result = deepInvertedCopy(changedFieldValue);
                        _debug.describeApplyField("insert change to @dharma.toOne", f, dest, changedFieldValue);
                    } else if (destFieldValue != originalFieldValue) {
                        // re-assignment change
                    	result = apply(originalFieldValue,changedFieldValue,visited);
                        _debug.describeApplyField("re-assignment change to @dharma.toOne", f, dest, changedFieldValue);
                    } else {
                        // edited change
                    	result = apply(destFieldValue,changedFieldValue,visited);
                        _debug.describeApplyField("modify change to @dharma.toOne", f, dest, changedFieldValue);
                    }
                    setFieldValue(f,dest,result);
                    continue;
                }
                                
                // not a deep copy: assign the changed value as is
                setFieldValue(f,dest,changedFieldValue);
                continue;
            }
            
            if (annotation.annotationType() == ToMany.class) {
                ToMany toMany = (ToMany) annotation;
                Object changedFieldValue = getFieldValue(f,changed);
                Object destFieldValue = getFieldValue(f, dest);

                if ("deep".equals(toMany.copyType())) {
                    // The declared field type picks the merge: collection, map or array; a deep
                    // ToMany field of any other type is left untouched.
                    if (Collection.class.isAssignableFrom(f.getType())) {
                    	Object result = applyCollectionAssociationChanges((Collection<Object>)destFieldValue, (Collection<Object>)changedFieldValue,visited);
                        setFieldValue(f, dest, result);
                        _debug.describeApplyField("change to @dharma.toMany collection", f, dest, changedFieldValue);
                    } else if (Map.class.isAssignableFrom(f.getType())) {
                    	Object result = applyMapAssociationChanges((Map<Object,Object>)destFieldValue, (Map<Object,Object>)changedFieldValue,visited);
                        setFieldValue(f, dest, result);
                        _debug.describeApplyField("change to @dharma.toMany map", f, dest, changedFieldValue);
                    } else if (f.getType().isArray()) {
                    	Object result = apply(destFieldValue,changedFieldValue,visited);
                        setFieldValue(f, dest, result);
                        _debug.describeApplyField("change to @dharma.toMany array", f, dest, changedFieldValue);
                    }
                    continue;
                }
                
                // not a deep copy: assign the changed value as is
                setFieldValue(f,dest,changedFieldValue);
            }
        }        
    }
    
    /**
     * Runs a normal deep copy with the clone map inverted, restoring it in the finally block even
     * if the copy throws, so the map's direction is the same after the call as before.
     */
    private Object deepInvertedCopy(Object o) {
        getCloneMap().invert();
        Object result = null;
        try {
            result = deepCopy(o, false);
        } finally {
            getCloneMap().invert();            
        }
        return result;
    }

    /**
     * Recursive copier behind both public deepCopy and deepInvertedCopy; semiDeep makes containers
     * copy their element references instead of cloning the elements.
     */
    private Object deepCopy(Object o, boolean semiDeep) {
        Object copy = null;
        if (o == null) {
            return null;
        }
        // check if o has already been copied to a clone
        copy = getClone(o);
        if (copy == null) {
            _debug.goingDeeper("deepCopy(" + OGEUtilities.describeRef(o) + ")");
            try {
                // Objects implementing IObjectGraphEditing create their own copy and may veto the
                // reflective field copy; didCopy is called in both cases.
                if (o instanceof IObjectGraphEditing) {
                    IObjectGraphEditing ioge = (IObjectGraphEditing) o;
                    
                    // if a custom implementation exists , use it and bail
                    copy = ioge.createCopy(this);
                    
                    // per IObjectGraphEditing implementation, allow the developer to cancel out copying the fields.  Otherwise copy.
                    if (ioge.shouldCopyFields(this)) {
                        // Map the copy before copying to avoid loop recursion;
                        getCloneMap().mapCopy(o, copy);
                        // depend on cloneMap semantics to keep from infinite loop
                        copyFields(copy, o, semiDeep);
                    }
                    
                    ioge.didCopy(copy, this);
                } else {
                    // get copyType of instance and handle
                    if (o.getClass().isPrimitive()) {
                        copy = BeanUtils.copyPrimitiveArray(o);
                        getCloneMap().mapCopy(o,copy);
                    } else if (o.getClass().isArray()) {
                        // Primitive-component arrays are copied in one step with no recursion into
                        // elements.
                        if (o.getClass().getComponentType().isPrimitive()) {
                            copy = BeanUtils.copyPrimitiveArray(o);
                        } else {
                            copy = BeanUtils.allocateArray(o);
                            // The array is registered before its elements are copied, so an
                            // element that refers back to the array gets this copy.
                            getCloneMap().mapCopy(o, copy);
                            int length = BeanUtils.getArrayLength(o);
                            for (int i=0;i<length;i++) {
                                Object element = BeanUtils.getArrayElement(o,i);
                                Object elementCopy = null;
                                if (semiDeep) {
                                    elementCopy = element;
                                } else {
                                    elementCopy = deepCopy(element, false);
                                }
                                BeanUtils.setArrayElement(copy, i, elementCopy);
                            }
                        }
                        // Registers the pair for every array branch, which is the only
                        // registration a primitive-component array gets.
                        getCloneMap().mapCopy(o, copy);
                    } else if (o instanceof Collection) {
                        try {              
                            Collection<Object> c = null;
                            // The new container is registered before any element is copied, so an
                            // element that refers back to the collection resolves to this copy.
                            c = OGEUtilities.createCollectionFromCollection((Collection<Object>)o);
                            // map the collection reference here to the copy to avoid infinite loop
                            getCloneMap().mapCopy(o, c);
                            Iterator<Object> i = ((Collection)o).iterator();
                            while (i.hasNext()) {
                                Object element = i.next();
                                if (semiDeep) {
                                    c.add( element );
                                } else {
                                    c.add( deepCopy(element, false) );
                                }                                
                            }
                            copy = c;
                        } catch (Throwable t) {
                            // Errors already raised as DharmaException pass through unwrapped;
                            // anything else is wrapped with the localized collection-copy message.
                            if (t instanceof DharmaException) {
                                throw (DharmaException)t;
                            }
                            try {
                                // The NoClassDefFoundError catch only fires if building the
                                // localized message fails to load a class, falling back to a
                                // literal text; the DharmaException thrown in the try is not
                                // caught here.
                                throw new DharmaException(Dharma.msg("Dharma.oge.ObjectGraphEditor.CollectionCopyError"),t);
                            } catch (NoClassDefFoundError ncdfe) {
                                throw new DharmaException("error copying collection", t);
                            }
                        }                    
                    } else if (o instanceof Map) {
                        try {                 
                            Map<Object,Object> m = OGEUtilities.createMapFromMap((Map)o);
                            getCloneMap().mapCopy(o,m);
                            Iterator<Map.Entry<Object,Object>> i = OGEUtilities.getEntries((Map)o).iterator();
                            
                            while (i.hasNext()) {
                                Map.Entry<Object,Object> entry = i.next();
                                Object valueCopy = null;
                                Object keyCopy = null;
                                if (semiDeep) {
                                    valueCopy = entry.getValue();
                                    keyCopy = entry.getKey();
                                } else {
                                    // Both values and keys are deep-copied, value first; keys
                                    // copied here are new objects, so the copied map holds new key
                                    // instances.
                                    valueCopy = deepCopy(entry.getValue(), false);
                                    keyCopy = deepCopy(entry.getKey(), false);
                                }
                                m.put(keyCopy, valueCopy);
                            }
                            copy = m;
                        } catch (Throwable t) {
                            // Unlike the collection branch, every failure is wrapped here,
                            // including a DharmaException from a nested copy.
                            try {
                                throw new DharmaException(Dharma.msg("Dharma.oge.ObjectGraphEditor.CollectionCopyError"),t);
                            } catch (NoClassDefFoundError ncdfe) {
                                throw new DharmaException("error copying collection", t);
                            }
                        }
                    } else {
                        // Strings and boxed primitives get a new instance holding the same value.
                        if (o instanceof String) {
                            copy = new String(String.valueOf(o));
                        } else if (o instanceof Boolean) {
                            copy = new Boolean( ((Boolean)o).booleanValue() );
                        } else if (o instanceof Character) {
                            copy = new Character( ((Character)o) );
                        } else if (o instanceof Byte) {
                            copy = new Byte( ((Byte)o).byteValue() );
                        } else if (o instanceof Short) {
                            copy = new Short( ((Short)o).shortValue() );
                        } else if (o instanceof Integer) {
                            copy = new Integer( ((Integer)o).intValue() );
                        } else if (o instanceof Long) {
                            copy = new Long( ((Long)o).longValue() );
                        } else if (o instanceof Float) {
                            copy = new Float( ((Float)o).floatValue() );
                        } else if (o instanceof Double) {
                            copy = new Double( ((Double)o).doubleValue() );
                        } else {
                            // a non-IBulkEditable Object
                            if (Proxy.isProxyClass(o.getClass())) {
                            	try {
                                    throw new DharmaException( Dharma.msg("Dharma.oge.ObjectGraphEditor.IBulkEditableImplementedError") );                                    
                            	} catch (NoClassDefFoundError ncdfe) {
                            		throw new DharmaException("Attempt to copy proxy class that does not implement IBulkEditable");
                            	}
                            }
                            // Plain objects are rebuilt by constructing a new instance of the same
                            // class through BeanUtils and then copying their fields.
                            copy = BeanUtils.invokeConstructor(o.getClass());
                            // map the copy before copying fields to avoid loop recursion
                            getCloneMap().mapCopy(o,copy);
                            copyFields(copy,o,semiDeep);
                        }                        
                        // Records the pair for every scalar and plain-object branch, including the
                        // String and boxed copies that were not registered earlier.
                        getCloneMap().mapCopy(o,copy);
                    }            
                }        
            } finally {
                _debug.goingShallower(getCloneMap());
            }
        } else {
            // The existing copy from the clone map is returned as is, with no debug depth change.
            _debug.skippedCopy();
        }
        return copy;
    }
    
    /**
     * Merges changed into dest and returns the object the caller should store, which is either
     * dest itself after an in-place edit, a new scalar or array, or a fresh copy when dest is
     * null.
     */
    private Object apply(Object dest, Object changed, IdentityHashMap<Object,Object> visitedMap) {
        Object result = null;
        // Same reference on both sides means nothing to merge, and visited is left untouched.
        if (dest == changed) {
            // short circuit and reset ref -- careful
            return dest;
        }
        String msg = new StringBuilder()
            .append("apply dest = ").append(OGEUtilities.describeRef(dest)).append("\n")
            .append("      changed = ").append(OGEUtilities.describeRef(changed)).toString();
        
        _debug.goingDeeper(msg);
        
        try {
            // A destination that opts into custom apply bypasses every check below, including the
            // visited-pair check; returns inside the try still run the finally, so the debug depth
            // stays balanced.
            if (dest instanceof IObjectGraphEditing) {
                IObjectGraphEditing ioge  = (IObjectGraphEditing)dest;
                // let the object apply the changes itself if it wants to
                if (ioge.shouldCustomApply(changed,this)) {
                    result = ((IObjectGraphEditing)dest).apply(changed,this);
                    ioge.didApply(changed,this);
                    return result;
                }
            }
            
            // both dest and changed null, or only changed null: nothing to apply
            if (dest == null && changed == null) {
                _debug.debug("apply(null,null)");
                return null;  
            }
            
            // Returns null rather than dest, so a caller that stores the result will clear its
            // reference.
            if (dest != null && changed == null) {
                _debug.debug("apply(dest, null) -> returning dest");
                return null;
            }
            
            // With no destination the changed object is copied in; see deepInvertedCopy.
            if (dest == null && changed != null) {
                // changed has no destination, so copy it
                _debug.debug("apply(null, changed) -> returning deepCopy(changed, cloneMap)");                
                return deepInvertedCopy(changed);
            }
            
            // short circuit for non IBulkEditable objects
            if (dest.getClass().isPrimitive()) {
                return BeanUtils.copyPrimitive(changed);
            }
            
            // check if dest is a String
            if (dest instanceof String) {
                return new String((String)changed);
            }
            
            if (dest instanceof Boolean) {
                return new Boolean( ((Boolean)changed).booleanValue() );
            }
            
            if (dest instanceof Character) {
                return new Character( ((Character)changed).charValue() );
            }
            
            if (dest instanceof Byte) {
                return new Byte( ((Byte)changed).byteValue() );
            }
            
            if (dest instanceof Short) {
                return new Short( ((Short)changed).shortValue() );
            }
            
            if (dest instanceof Integer) {
                return new Integer( ((Integer)changed).intValue() );
            }
            
            if (dest instanceof Long) {
                return new Long( ((Long)changed).longValue() );
            }
            
            if (dest instanceof Float) {
                return new Float( ((Float)changed).floatValue() );
            }
            
            if (dest instanceof Double) {
                return new Double( ((Double)changed).doubleValue() );
            }
            
            // is a non-IBulkEditable Object
            if (Proxy.isProxyClass(changed.getClass())) {
            	try {
                    throw new DharmaException( Dharma.msg("Dharma.oge.ObjectGraphEditor.IBulkEditableImplementedError") );
                    
            	} catch (NoClassDefFoundError ncdfe) {
            		throw new DharmaException("Attempt to copy proxy class that does not implement IBulkEditable");
            	}
            }
            
            // A pair already applied, or a cascade boundary, returns dest unchanged, which stops
            // cycles in the graph.
            if (checkVisited(dest,changed,visitedMap)) {
                _debug.debug("already applied --> result = [dest]");
                return dest;
            }
    
            // Map entries are merged only through applyMapAssociationChanges; meeting a pair of
            // them here always raises a DharmaException.
            if (dest instanceof Map.Entry && changed instanceof Map.Entry) {
            	try {
                    throw new DharmaException( Dharma.msg("Dharma.oge.ObjectGraphEditor.OGEApplyNoHandleMapEntry") );
            	} catch (NoClassDefFoundError ncdfe) {
            		throw new DharmaException("ObjectGraphEditor.apply can hot handle Map.Entry");
            	}            	
            }
            
            // Both sides must be the same kind of container to be diffed; any other pairing,
            // including mismatched kinds, is merged field by field onto dest.
            if (dest.getClass().isArray() && changed.getClass().isArray()) {
                result = applyArrayAssociationChanges(dest, changed, visitedMap);                    
            } else if (dest instanceof Map && changed instanceof Map) {
            	result = applyMapAssociationChanges((Map<Object,Object>)dest,(Map<Object,Object>)changed,visitedMap);
            } else if (dest instanceof Collection && changed instanceof Collection) {
                result = applyCollectionAssociationChanges((Collection<Object>)dest,(Collection<Object>)changed,visitedMap);
            } else {
                applyFields(dest, changed, visitedMap);
                result = dest;
            }
            // didApply runs for IObjectGraphEditing destinations here too, after the generic
            // merge.
            if (dest instanceof IObjectGraphEditing) {
                ((IObjectGraphEditing)dest).didApply(changed,this);
            }    
        } finally {
            _debug.goingShallower(getCloneMap());
        }
        return result;
    }
        
    /**
     * Adds each inserted entry to original under the changed map's own key, with its value brought
     * in through deepInvertedCopy; a null map or set does nothing.
     */
    private void addMapEntries(Map<Object,Object> original, Set<Map.Entry<Object,Object>> additions) {
        if ( (original != null) && (additions != null) ) {
            Iterator<Map.Entry<Object,Object>> i = additions.iterator();
            while (i.hasNext() ) {
            	Map.Entry<Object, Object> entry = i.next();
                OGEUtilities.setEntry(original,entry.getKey(),deepInvertedCopy(entry.getValue()));
            }
        }
    }
    
    /**
     * Returns true when the pair should be skipped. Both directions are stored in one identity
     * map, e.g. after (A, A2) and (B, B2), apply(A, A2) returns true, while apply(A, B2) finds B2
     * paired with B and A paired with A2 and raises the double-hit error.
     */
    private boolean checkVisited(Object dest, Object changed, IdentityHashMap<Object,Object> visited) {
    	// check map for graph cascade boundary
    	//  - don't process 
        if ((dest != null) && (getCloneMap().isGraphCascadeBoundary(dest))) {
            return true;    
        }
        
        Object d = visited.get(changed);
        Object c = visited.get(dest);

        if (d == null && c == null) {
            visited.put( changed, dest);
            visited.put( dest, changed);
            return false;
        } else {
            // If only one side has been seen before, the pair is skipped rather than treated as a
            // conflict.
            if (c == null || d == null || dest == null || changed == null) {
                return true;
            }

            // pair is not unique
            if (d != dest || c != changed) {
            	try {
                    throw new DharmaException(Dharma.msg("Dharma.oge.ObjectGraphEditor.OGEErrorDoubleHit"));
            	} catch (NoClassDefFoundError ncdfe) {
            		throw new DharmaException(Dharma.msg("ObjectGraphEditor has error in graph processing.  Visited same object with different changes"));
            	}
            }
            
        }
        return true;
    }
    
    /**
     * Builds a new array the length of changed; each element is merged onto its source, or copied
     * in through apply's null-destination path when it has none, e.g. [c1, n] where c1 came from
     * d1 gives [d1 with c1's changes, a copy of n].
     */
    private Object applyArrayAssociationChanges(Object dest, Object changed, IdentityHashMap<Object, Object> visited) {
        if (changed == null) {
            return null;
        }
        // Primitive-component arrays are copied whole with no per-element merge.
        if (changed.getClass().getComponentType().isPrimitive()) {
            return BeanUtils.copyPrimitiveArray(changed);
        }
        
        Object result = BeanUtils.allocateArray(changed);
        int length = BeanUtils.getArrayLength(changed);
        for (int i=0;i<length;i++) {
            Object changedElement = BeanUtils.getArrayElement(changed,i);
            Object original = getOriginal(changedElement);
            original = apply(original,changedElement,visited);
            BeanUtils.setArrayElement(result,i, original);
        }
        return result;
    }
 
    /**
     * Merges changed into dest in place and returns dest; a null changed leaves dest as is, and a
     * null dest is replaced by a map created from changed before diffing.
     */
    private Object applyMapAssociationChanges(Map<Object,Object> dest, Map<Object,Object> changed, IdentityHashMap<Object,Object> visited) {
        if (changed == null) {
            return dest;
        }
        if (dest == null) {
            dest = OGEUtilities.createMapFromMap(changed);
        }
        
        // The edits map is keyed by the strings "deleted", "inserted" and "modified", as built by
        // getMapAssociationEdits.
        Map<String,Object> edits = getMapAssociationEdits(dest, changed);
        Set<Map.Entry<Object,Object>> deleted = (Set<Map.Entry<Object,Object>>)edits.get("deleted");
        Set<Map.Entry<Object,Object>> inserted = (Set<Map.Entry<Object,Object>>)edits.get("inserted");
        Map<Map.Entry<Object,Object>,Map.Entry<Object,Object>> modified = 
            (Map<Map.Entry<Object,Object>,Map.Entry<Object,Object>>)edits.get("modified");
                                        
        if (dest != null) {
        	// Deleted entries are removed through the entry-set view, which matches entries by key
        	// and value equality.
        	OGEUtilities.getEntries(dest).removeAll(deleted);
        }
        Iterator<Map.Entry<Map.Entry<Object,Object>,Map.Entry<Object,Object>>> i = modified.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<Map.Entry<Object,Object>,Map.Entry<Object,Object>> modification = i.next();
            Map.Entry<Object,Object> originalEntry = modification.getKey();
            Map.Entry<Object,Object> changedEntry = modification.getValue();  
            // Values are merged recursively; apply may return a new object, e.g. for a String or
            // boxed value, which is then written into the entry.
            Object o = apply(originalEntry.getValue(), changedEntry.getValue(), visited);
            if (o != originalEntry.getValue()) {
                // apply may have recreated the value
                originalEntry.setValue(o);
            }
            // Keys are compared with equals; when they differ the pair is moved under the changed
            // map's key object, keeping the merged value.
            if (!originalEntry.getKey().equals(changedEntry.getKey())) {
                // remove and re-add the key: value pair if the key changed
                dest.remove(originalEntry.getKey());
                dest.put(changedEntry.getKey(),originalEntry.getValue());
            }
        }
        
        // Inserted entries are added last, so their copied values are not merged again in the loop
        // above.
        if (!CollectionUtils.isEmpty(inserted)) {
            if (dest == null) {
                dest = OGEUtilities.createMapFromMap(changed);
            }
            // the list comes to us with the real references from changed
            addMapEntries(dest,inserted);
        }
        return dest;
    }
    
    /**
     * Merges changed into dest and returns dest, or a new collection built from changed when dest
     * is null; deletes run first, then inserts, then per-element merges, then list reordering.
     */
    private Collection<Object> applyCollectionAssociationChanges(Collection<Object> dest, Collection<Object> changed, IdentityHashMap<Object,Object> visited) {
        if (changed == null) {
            return dest;
        }
        if (dest == null) {
            dest = OGEUtilities.createCollectionFromCollection(changed);
        }
          
        // These edits are computed against dest, so the clone map must link changed elements back
        // to dest's elements.
        IObjectGraphEditor.AssociationEdits edits = getAssociationEdits(dest, changed);
        _debug.describeAssociationEdits(edits);
        Collection<Object> deletedList = (Collection<Object>)edits.deleted;
        Collection<Object> insertedList = (Collection<Object>)edits.inserted;
        Map<Object,Object> modifiedMap = (Map<Object,Object>)edits.modified;
        Object[] index = (Object[])edits.index;

        if (dest != null) {
            // removeAll works by equality, so every element of dest equal to a deleted one is
            // removed.
            dest.removeAll(deletedList);
        }
        if (!CollectionUtils.isEmpty(insertedList)) {
            if (dest == null) {
                dest = OGEUtilities.createCollectionFromCollection(changed);
            }
            Iterator<Object> iter = insertedList.iterator();
            while (iter.hasNext()) {
                // Each inserted element is copied in through deepInvertedCopy before being added,
                // so the changed element itself is not added.
                dest.add(deepInvertedCopy(iter.next()));
            }
        }
        
        // Keys of the modified map are dest-side elements; each is merged with its clone, looked
        // up again through getClone.
        Iterator<Object> iter = modifiedMap.keySet().iterator();
        while (iter.hasNext()) {
            Object destElement = iter.next();
            Object changedElement = null;
            // Strings are used as their own change, since the merge for a String only returns a
            // new String and dest is not updated from that result here.
            if ( destElement.getClass().isPrimitive() || (destElement instanceof String)) {
                changedElement = destElement;
            } else {
                changedElement = getClone(destElement);
            }

            // A modified element with no clone in the clone map always raises a DharmaException.
            if (changedElement == null) {
            	try {
                    throw new DharmaException(Dharma.msg("Dharma.oge.ObjectGraphEditor.ModificationDeterminationError") + destElement);
            	} catch (NoClassDefFoundError ncdfe) {
            		throw new DharmaException("Error determining modified association.  Could not find changed object matching :" + destElement);
            	}
            }
            apply(destElement, changedElement, visited);
        }
        
        // Only lists are reordered. Each slot gets the original of the clone at that position in
        // changed, and every clone other than null or a String must resolve through getOriginal or
        // the restoration error is thrown.
        if (dest instanceof List) {
            List<Object> destList = (List<Object>)dest;        
            // e.g. dest [a, b, c] and changed [c2, x] with c2 from c: after deletes and inserts
            // dest is [c, copy of x], and the loop writes getOriginal(c2) and getOriginal(x) into
            // slots 0 and 1.
            for (int i=0;i<index.length;i++) {        
                Object clone = index[i];
                Object original = null;
                if (clone == null || clone.getClass().isPrimitive() || (clone instanceof String)) {
                    original = clone;
                } else {
                    original = getOriginal(clone);
                    if (original == null) {
                    	try {
                            throw new DharmaException(Dharma.msg("Dharma.oge.ObjectGraphEditor.CollectionRestorationError") + OGEUtilities.describeRef(clone));
                    	} catch (NoClassDefFoundError ncdfe) {
                    		throw new DharmaException("error resorting collection after apply.  could not find original for clone" + OGEUtilities.describeRef(clone));
                    	}
                    }
                }
                
                // Slots are overwritten while the list is long enough and appended past its end;
                // slots beyond index.length are left as they were.
                if (i < destList.size()) {
                    destList.set(i, original);
                } else {
                    destList.add(i, original);
                }                    
            }
        }
        return dest;
    }

    /**
     * Diffs two maps by entry: a changed entry is modified when its key's source and value's
     * source locate an entry in original, and inserted otherwise; original entries left unmatched
     * are deleted.
     */
    private Map<String,Object> getMapAssociationEdits(Map<Object,Object> original, Map<Object,Object> changed) {
    	Set<Map.Entry<Object,Object>> inserted = new HashSet<Map.Entry<Object,Object>>();
    	Set<Map.Entry<Object,Object>> deleted = new HashSet<Map.Entry<Object,Object>>();
    	// modified is an IdentityHashMap so each original entry object is its own key, whatever
    	// its equals does.
    	Map<Map.Entry<Object,Object>,Map.Entry<Object,Object>> modified = new IdentityHashMap<Map.Entry<Object,Object>,Map.Entry<Object,Object>>();        
        Set<Map.Entry<Object,Object>> originalEntries = OGEUtilities.getEntries(original);
        Set<Map.Entry<Object,Object>> changedEntries = OGEUtilities.getEntries(changed);
        
        // Empty original with a non-empty changed map inserts everything; an empty changed map
        // sends every original entry to deleted.
        if (CollectionUtils.isEmpty(original) && !CollectionUtils.isEmpty(changed)) {
        	inserted.addAll(changedEntries);
        } else if (changedEntries != null && changedEntries.size() != 0) {
            Iterator<Map.Entry<Object,Object>> changes = changedEntries.iterator();
            while (changes.hasNext()) {
            	Map.Entry<Object,Object> changeEntry = changes.next();
                Object originalKey = getOriginal(changeEntry.getKey());
                Object originalValue = getOriginal(changeEntry.getValue());
                // The match needs an original entry, and when the value has a source, that entry
                // must hold that exact object.
                Map.Entry<Object,Object> origEntry = OGEUtilities.getEntry(original, originalKey, originalValue);
                if ( (origEntry != null) && 
                     (originalValue == null || ( (originalValue != null) && (origEntry.getValue() == originalValue) )))  {
                	modified.put(origEntry, changeEntry);
                } else {
                	// original does not exist for changed, or original value does not have matching original, thus inserted
                	inserted.add(changeEntry);
                }
            }
        } else {
        	deleted.addAll(originalEntries);
        }
        
        // Runs in every case and costs one scan of the modified set per original entry; in the
        // empty-changed case entries are added again, which the HashSet absorbs.
        Iterator<Map.Entry<Object,Object>> origs = originalEntries.iterator();
        while (origs.hasNext()) {
            Map.Entry<Object,Object> oe = origs.next();
            boolean wasModified = false;
            Iterator<Map.Entry<Object,Object>> modifiedIterator = modified.keySet().iterator();
            while (modifiedIterator.hasNext()) {
            	Map.Entry<Object,Object> oek = modifiedIterator.next();
                Object originalEntryKey = oe.getKey();
                Object modifiedEntryKey = oek.getKey();
                
                // Keys that isPrimitiveOrBoxed accepts are compared by equals, e.g. two distinct
                // Integer 5 objects match; any other key must be the identical object.
                if (OGEUtilities.isPrimitiveOrBoxed(originalEntryKey)
                   && OGEUtilities.isPrimitiveOrBoxed(modifiedEntryKey)
                   && (originalEntryKey.equals(modifiedEntryKey))) {
            		wasModified = true;
            		break;
            	} else {
                    if (oe.getKey() == oek.getKey()) {
                        wasModified = true;
                        break;
                    }                 
            	}
            }
            if (!wasModified) {
            	deleted.add(oe);
            }
        }
                
        // The string keys here are the ones applyMapAssociationChanges reads back.
        Map<String,Object> result = new HashMap<String,Object>();
        result.put("inserted", inserted);
        result.put("deleted", deleted);
        result.put("modified", modified);
        return result;
    }
    
}
