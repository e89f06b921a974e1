package com.bravetec.dharma.commons.oge.diffEditor;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.oge.CloneMap;
import com.bravetec.dharma.commons.oge.IObjectGraphEditing;
import com.bravetec.dharma.commons.oge.OGEDebug;
import com.bravetec.dharma.commons.oge.OGEUtilities;
import com.bravetec.dharma.commons.oge.annotations.EntityAttribute;
import com.bravetec.dharma.commons.oge.annotations.Identity;
import com.bravetec.dharma.commons.oge.annotations.SuppressCopy;
import com.bravetec.dharma.commons.oge.annotations.ToMany;
import com.bravetec.dharma.commons.oge.annotations.ToOne;
import com.bravetec.dharma.commons.util.BeanUtils;
import com.bravetec.dharma.commons.util.Dharma;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Copies object graphs for a DiffObjectGraphEditor. Each original-to-copy pair goes into the
 * shared cloneMap, so an object reached twice in one session yields a single copy.
 */
class DiffObjectGraphCopier {
  private final DiffObjectGraphEditor editor;
  private final CloneMap cloneMap;
  private final OGEDebug _debug;

  public DiffObjectGraphCopier(DiffObjectGraphEditor editor, CloneMap cloneMap,
                               OGEDebug _debug) {
    this.editor = editor;
    this.cloneMap = cloneMap;
    this._debug = _debug;
  }

  
  /**
   * Makes a deep copy of the argument and returns it.
   *
   * If this object graph editor has already copied object
   * <code>o</code> during this object graph editing session, the
   * previously copied instance is returned.
   */
  public Object deepCopy(Object o) {
    _debug.goingDeeper("Starting deep copy of " + o);
    // The top-level copy is always full depth; semi-deep only applies when a @ToMany field asks
    // for it.
    Object result = deepCopy(o, false);
    _debug.goingShallower(cloneMap);
    return result;
  }

  
  /**
   * Makes a copy of the argument and returns it.
   * If <code>semiDeep</code> is set, the elements of arrays,
   * collections and maps and the fields of beans are copied
   * shallowly; otherwise they are copied deeply.
   */
  Object deepCopy(Object o, boolean semiDeep) {
    Object copy = null;
    if(o == null) return null;
    // return the in-progress copy if it exists in the cloneMap.
    copy = cloneMap.getClone(o);
    // An object already in the cloneMap is not copied again; its earlier copy is returned, which
    // keeps shared references shared.
    if(copy == null) {
      _debug.goingDeeper("deepCopy(" +
          OGEUtilities.describeRef(o) + ")");
      try {
        // Here the mapping is recorded only when shouldCopyFields is true. Otherwise o stays out
        // of the cloneMap, and a later reference to o calls createCopy again. The return below
        // still runs the finally block.
        if( o instanceof IObjectGraphEditing ) {
          //----------------------------------------------
          // This type suggests it wants to handle the copy process itself.
          //----------------------------------------------
          IObjectGraphEditing ioge = (IObjectGraphEditing) o;
          // Create a copy of the appropriate type...
          copy = ioge.createCopy(editor);
          // Populate the clone only if the original asks for it.
          if(ioge.shouldCopyFields(editor)) {
            // set the clone and instance fields.
            cloneMap.mapCopy(o, copy);
            // The mapping is recorded before copyFields, so a field that leads back to o receives
            // this same copy.
            copyFields(copy, o, semiDeep);
          }
          // Post processing is the responsibility of the original,
          // (not the copy.)  So, call didCopy.
          ioge.didCopy(copy, editor);
          // Returning here skips the shared mapCopy at the end of the last branch; the mapping
          // above is the only one made for this type.
          return copy;

          //----------------------------------------------
          // else if primitive array
          //----------------------------------------------
        } else if(o.getClass().isPrimitive()) {
          copy = BeanUtils.copyPrimitiveArray(o);
          cloneMap.mapCopy(o, copy);

        } else if(o.getClass().isArray()) {
          // regular array types.
          if( o.getClass().getComponentType().isPrimitive()) {
            // primitive arrays
            copy = BeanUtils.copyPrimitiveArray(o);
          } else {
            // other arrays
            copy = BeanUtils.allocateArray(o);
            cloneMap.mapCopy(o, copy);
            int length = BeanUtils.getArrayLength(o);
            for (int i=0; i<length; i++) {
              Object element = BeanUtils.getArrayElement(o, i);
              Object elementCopy = null;
              // Semi-deep only affects this level: shared elements are not copied, and deep-copied
              // ones always recurse with semiDeep false.
              if(semiDeep) {
                // if depth is only one, then use shallow copies.
                elementCopy = element;
              } else
                elementCopy = deepCopy(element, false);
              BeanUtils.setArrayElement(copy, i, elementCopy);
            }
          }
          // Set the instance/clone mapping and be done!
          cloneMap.mapCopy(o, copy);

        } else if(o instanceof Collection) {
          try {
            Collection<Object> c = null;

            // The copy comes from OGEUtilities. It is expected to start empty, because the loop
            // below adds every element.
            c = OGEUtilities.createCollectionFromCollection((Collection) o);
            // Store an entry for the growing collection, and add entries to
            // it as they are copied and returned from the recursive call.
            // This is important in case one of the children in the
            // following collection has a reference to the *collection*
            // as part of its object graph.
            cloneMap.mapCopy(o, c);
            Iterator<Object> i = ((Collection) o).iterator();
            while(i.hasNext()) {
              Object element = i.next();
              if(semiDeep) c.add(element);
              else
                c.add(deepCopy(element, false));
            }
            copy = c;
          } catch (Throwable t) {
            // A DharmaException raised by a nested copy passes through unchanged; any other
            // failure is wrapped with the original as its cause.
            if (t instanceof DharmaException)
              throw (DharmaException) t;

            // If the message lookup itself fails with NoClassDefFoundError, a fixed English
            // message is used instead. The same fallback appears in the map and proxy branches.
            try {
              throw new DharmaException(
                  Dharma.msg("Dharma.oge.DeepObjectGraphEditor.CollectionCopyError"), t);
            } catch (NoClassDefFoundError ncdfe) {
                throw new DharmaException("error copying collection", t);
            }
          }
        } else if(o instanceof Map) {
          try {
            // Unlike the collection branch, every failure here is wrapped, including a
            // DharmaException.
            Map<Object, Object> m = OGEUtilities.createMapFromMap((Map) o);
            // Map the copy before its entries are copied.
            cloneMap.mapCopy(o, m);
            Iterator<Map.Entry<Object, Object>> i = OGEUtilities.getEntries((Map) o).iterator();
            while(i.hasNext()) {
              Map.Entry<Object, Object> entry = i.next();
              Object valueCopy = null;
              Object keyCopy = null;
              if(semiDeep) {
                valueCopy = entry.getValue();
                keyCopy = entry.getKey();
              } else {
                // The value is copied before the key, so a value that reaches the key object
                // decides which copy the key maps to.
                valueCopy = deepCopy(entry.getValue(), false);
                keyCopy = deepCopy(entry.getKey(), false);
              }
              m.put(keyCopy, valueCopy);
            }
            copy = m;
          } catch (Throwable t) {
            try {
              throw new DharmaException(
                  Dharma.msg("Dharma.oge.DeepObjectGraphEditor.CollectionCopyError"), t);
            } catch (NoClassDefFoundError ncdfe) {
                throw new DharmaException("error copying collection", t);
            }
          }

        } else {
          //----------------------------------------------
          // known JDK classes
          //----------------------------------------------
          // When you instantiate String, Boolean, Character,
          // Byte, Short, Integer, Long, Float, or Double from
          // another instance, you get a shallow copy of
          // immutable state.  Thus, no need to do a deep
          // copy.
          // But object identity is still important.
          if(o instanceof String) {
            copy  = new String(String.valueOf(o));
          } else if(o instanceof Boolean) {
            copy  = new Boolean(((Boolean) o).booleanValue());
          } else if(o instanceof Character) {
            copy  = new Character((Character) o);
          } else if(o instanceof Byte) {
            copy  = new Byte(((Byte) o).byteValue());
          } else if(o instanceof Short) {
            copy  = new Short(((Short) o).shortValue());
          } else if(o instanceof Integer) {
            copy  = new Integer(((Integer) o).intValue());
          } else if(o instanceof Long) {
            copy  = new Long(((Long) o).longValue());
          } else if(o instanceof Float) {
            copy  = new Float(((Float) o).floatValue());
          } else if(o instanceof Double) {
            copy  = new Double(((Double) o).doubleValue());
          } else {
            // The remaining default handler...
            // This is the most typical case of entity beans and value
            // objects that are not primitive arrays or collections.
            if(Proxy.isProxyClass(o.getClass()))
              try {
                throw new DharmaException(Dharma.msg("Dharma.oge.DeepObjectGraphEditor.IBulkEditableImplementedError"));
              } catch (NoClassDefFoundError ncdfe) {
                  throw new DharmaException("Attempt to copy proxy class that does not implement IBulkEditable");
              }

            // The bean copy is built with no constructor arguments and then filled field by field.
            copy = BeanUtils.invokeConstructor(o.getClass());
            cloneMap.mapCopy(o, copy);
            copyFields(copy, o, semiDeep);
          }
          // Covers the boxed-value and bean branches; arrays, collections and maps were mapped
          // above.
          cloneMap.mapCopy(o, copy);
        }
      }  finally {
        _debug.goingShallower(cloneMap);
      }
    } else
      _debug.skippedCopy();
    return copy;
  }

  /**
   * Copies each instance field from orig to dest according to its annotation. Fields with no
   * annotation arrive as DEFAULT_ANNOTATION and are treated as attributes.
   */
  private void copyFields(Object dest, Object orig, boolean semiDeep) {
    Map<Field, Annotation> fieldMap = OGEUtilities.getInstanceFieldAnnotations(orig, OGEUtilities.DEFAULT_ANNOTATION);
    _debug.describeFieldsAction("copyFields", dest, orig, fieldMap);
    Iterator<Map.Entry<Field, Annotation>> i = fieldMap.entrySet().iterator();
    while(i.hasNext()) {
      Map.Entry<Field, Annotation> entry = i.next();
      Field f = entry.getKey();
      Annotation annotation = entry.getValue();

      Object origFieldValue = OGEUtilities.getFieldValue(f, orig);
      Object copyFieldValue = null;
      // In semi-deep mode @SuppressCopy is not checked, so suppressed fields are shared too.
      if(semiDeep) {
        // A semi-deep copy shares every field value with the original,
        // regardless of the association type.
        copyFieldValue = origFieldValue;
      } else {
        // Primitives may only be shallow copied; attributes are
        // shallow copied as well, except that strings get a new
        // instance.  Associations follow their declared copy type.
        if(annotation.annotationType() == SuppressCopy.class)
          continue;
        // A primitive field is copied by value whatever its annotation says.
        if(f.getType().isPrimitive()) {
          copyFieldValue = origFieldValue;
        } else if(
            annotation.annotationType() == EntityAttribute.class ||
            annotation.annotationType() == Identity. class   ||
            annotation == OGEUtilities.DEFAULT_ANNOTATION
            ) {
          // strings get a new instance; other attributes are shared
          if(f.getType().equals(String.class) && origFieldValue != null)
            copyFieldValue = new String(String.valueOf(origFieldValue));
          else
            copyFieldValue = origFieldValue;
          _debug.describeCopyField("shallow copied @attribute", f, dest, copyFieldValue, origFieldValue);
        } else if(annotation.annotationType() == ToOne.class) {
          ToOne toOne = ((ToOne) annotation);
          // copyType is matched as an exact string. A null or unrecognised value falls through to
          // a shallow copy.
          if("deep".equals(toOne.copyType())) {
            copyFieldValue = deepCopy(origFieldValue, false);
            _debug.describeCopyField("deep copied @toOne", f, dest, copyFieldValue, origFieldValue);
          } else {
            copyFieldValue = origFieldValue;
            _debug.describeCopyField("shallow copied @toOne", f, dest, copyFieldValue, origFieldValue);
          }
        } else if(annotation.annotationType() == ToMany.class) {
          ToMany toMany = ((ToMany) annotation);
          if("deep".equals(toMany.copyType())) {
            copyFieldValue = deepCopy(origFieldValue, false);
            _debug.describeCopyField("deep copied @toMany", f, dest, copyFieldValue, origFieldValue);
          } else if("semi-shallow".equals(toMany.copyType())) {
            // semi-shallow gives the association a new collection or map, but its elements are the
            // original ones.
            copyFieldValue = deepCopy(origFieldValue, true);
            _debug.describeCopyField("semi-shallow copied @toMany", f, dest, copyFieldValue, origFieldValue);
          } else {
            copyFieldValue = origFieldValue;
            _debug.describeCopyField("shallow copied @toMany", f, dest, copyFieldValue, origFieldValue);
          } 
        } 
      }
      // At a cascade boundary nothing is written to dest. Deep copies made above for its fields
      // still exist and stay in the cloneMap.
      if(!cloneMap.isGraphCascadeBoundary(dest))
        OGEUtilities.setFieldValue(f, dest, copyFieldValue);
    }
  }
}
