/*
 * Reads a class's @DharmaClass annotation and, once at construction, walks the declared fields of
 * the class and of every superclass. It indexes the fields annotated with DharmaAttribute,
 * DharmaRelationship and DharmaUI into lookup maps. Instances come from DharmaClassRegistry, which
 * caches one per class. The getters and field accessors then read and write those indexed fields
 * reflectively on model objects, without scanning the class again. The static helpers at the end
 * resolve an object's info through the shared registry and read class flags or well-known
 * attributes such as "sealed" and "hidden". They return false when the class is not annotated.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.repo.annotations.DharmaAttribute;
import com.bravetec.dharma.commons.repo.annotations.DharmaClass;
import com.bravetec.dharma.commons.repo.annotations.DharmaRelationship;
import com.bravetec.dharma.commons.repo.annotations.DharmaUI;
import com.bravetec.dharma.commons.util.Dharma;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class DharmaClassInfo
{
    private Class<?> clazz;
    private String name;
    /**
     * Keyed by annotation instance, and annotations compare equal by member values. Two fields
     * with identical DharmaAttribute values therefore share one entry, and the field scanned last
     * wins, which is the one higher up the superclass chain.
     */
    private Map<DharmaAttribute,Field> _attributesInfoCache;      // attributes
    /**
     * Holds the same attributes ordered by name(). Attributes whose names collide collapse to one
     * entry here, even when the unsorted map keeps both.
     */
    private Map<DharmaAttribute,Field> _sortedAttributesInfoCache;      // attributes
    /**
     * Maps annotation name() to its attribute for getAttributeNamed. The scan goes subclass first,
     * so a superclass attribute with a repeated name overwrites the subclass one.
     */
    private Map<String,DharmaAttribute> _annotatedNameCache;      // attributes
    /**
     * Maps the Java field name, not the annotation name, to its attribute, for
     * getAttributeForProperty.
     */
    private Map<String,DharmaAttribute> _fieldNameCache;          // attributes
    private Map<DharmaRelationship,Field> _childInfoCache;        // child objects
    /**
     * Orders relationships by name(), with the same collapsing of equal names as the sorted
     * attribute map.
     */
    private Map<DharmaRelationship,Field> _sortedChildInfoCache;  // child objects
    /**
     * A LinkedHashMap, so UI fields keep the order in which the scan meets them, with subclass
     * fields before superclass fields.
     */
    private Map<DharmaUI,Field> _uiInfoCache;                     // ui objects
    private DharmaClass clazzInfo;

    public static DharmaClassInfo getClassInfo(Class c) {
        return DharmaClassRegistry.sharedInstance().getInfo(c);
    }
    public static DharmaClassInfo getClassInfo(Object o) {
        // Throws NullPointerException for a null object, and returns null when the object's class
        // has no @DharmaClass.
        return DharmaClassRegistry.sharedInstance().getInfo(o.getClass());
    }
    public static DharmaClassInfo createInfo(Class c) {
    	// Returns null instead of an info without a class annotation; the registry uses that null
    	// to skip unannotated classes.
    	if (!c.isAnnotationPresent(DharmaClass.class)) return null;
        return new DharmaClassInfo(c);
    }
    public DharmaClassInfo(Class c)
    {
        clazz = c;
        _sortedAttributesInfoCache = new TreeMap<DharmaAttribute, Field>(
            new Comparator<DharmaAttribute>()
            {
                @Override
				public int compare(DharmaAttribute o1, DharmaAttribute o2)
                {
                    return o1.name().compareTo(o2.name());
                }
            }
        );
        _attributesInfoCache = new HashMap<DharmaAttribute,Field>();
        _annotatedNameCache = new HashMap<String, DharmaAttribute>();
        _fieldNameCache = new HashMap<String, DharmaAttribute>();
        _childInfoCache = new HashMap<DharmaRelationship,Field>();
        _sortedChildInfoCache = new TreeMap<DharmaRelationship, Field>(
            new Comparator<DharmaRelationship>()
            {
                @Override
				public int compare(DharmaRelationship o1, DharmaRelationship o2)
                {
                    return o1.name().compareTo(o2.name());
                }
            }
        );
        _uiInfoCache = new LinkedHashMap<DharmaUI, Field>();
        if (c.isAnnotationPresent(DharmaClass.class))
        {
            clazzInfo = (DharmaClass) c.getAnnotation(DharmaClass.class);
            // An empty registeredName falls back to the fully qualified class name, so com.x.Foo
            // with registeredName "" registers as "com.x.Foo".
            name = "".equals(clazzInfo.registeredName()) ? c.getName() : clazzInfo.registeredName();
            if ("".equals(name)) name = c.getName();
        }
        Field[] fields;

        // Climbs up to and including Object, so inherited annotated fields are indexed too.
        // Subclass fields go in first, and any equal key met later in a superclass overwrites
        // them.
        for (Class<?> classToCheck = c; classToCheck != null; classToCheck = classToCheck.getSuperclass())
        {
		    fields = classToCheck.getDeclaredFields();
	        for (Field f : fields)
	        {
	        	boolean annotated = false;
	        	// An attribute annotation takes precedence over a relationship annotation on the
	        	// same field. The DharmaUI check below is independent, so one field can be indexed
	        	// both as an attribute and as UI.
	        	if (f.isAnnotationPresent(DharmaAttribute.class))
	        	{
                    DharmaAttribute a = f.getAnnotation(DharmaAttribute.class);
                    _attributesInfoCache.put(a, f);
                    _sortedAttributesInfoCache.put(a, f);
	                _annotatedNameCache.put(a.name(), a);
	                _fieldNameCache.put(f.getName(), a);
	                annotated = true;
	       		}
	            else if (f.isAnnotationPresent(DharmaRelationship.class))
	            {
	                _childInfoCache.put(f.getAnnotation(DharmaRelationship.class), f);
	                _sortedChildInfoCache.put(f.getAnnotation(DharmaRelationship.class), f);
                    annotated = true;
	            }
	            if (f.isAnnotationPresent(DharmaUI.class))
	            {
	                _uiInfoCache.put(f.getAnnotation(DharmaUI.class), f);
                    annotated = true;
	            }
	            // Opens private annotated fields so the reflective get and set helpers can reach
	            // them; unannotated fields are left as they are.
	            if (annotated && !f.isAccessible()) f.setAccessible(true);
	        }
        }
    }

    public String getColumnFormat()
    {
        return clazzInfo.columnFormat();
    }
    public String getRowFormat()
    {
        return clazzInfo.rowFormat();
    }
    public static boolean isDharmaAnnotated(Class c)
    {
        return c.isAnnotationPresent(DharmaClass.class);
    }

    public Class getClazz()
    {
        return clazz;
    }
    public DharmaClass getDharmaClass()
    {
        return clazzInfo;
    }

    public void setClazz(Class clazz)
    {
        this.clazz = clazz;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public DharmaClassRegistry getRegistry()
    {
        return DharmaClassRegistry.sharedInstance();
    }

    public DharmaClassInfo getInfo(DharmaClass dc)
    {
        return getRegistry().getInfo(dc);
    }

    public Class getChildType(DharmaRelationship dc) {
        return dc.type();
    }

    public String getDescription() {
        // An empty description key means no description: it is logged and null is returned without
        // a message lookup.
        String  descriptionKey = this.clazzInfo.description();
        if (descriptionKey==null||descriptionKey.length()==0) {
            Logger.getLogger(DharmaClassInfo.class).info("No description for class "+clazzInfo.registeredName());
            return null;
        }
        // The annotation holds a message key, which is resolved through Dharma.msg.
        return Dharma.msg(descriptionKey);
    }
    public Class getType(DharmaAttribute da) {
        // An explicit type() other than Object.class wins. Otherwise the declared field type is
        // used, so type() set to Object.class on a field declared as List yields List.class.
        Class<?> type = da.type();
        if (type!=null&&type!=Object.class) return type;
        // The attribute must belong to this class; an unknown one gives a null field here.
        Field f = (Field)_attributesInfoCache.get(da);
        return f.getType();
    }
    public Class getType(DharmaRelationship dc) {
        Class<?> type = dc.type();
        if (type!=null&&type!=Object.class) return type;
        Field f = (Field)_childInfoCache.get(dc);
        return f.getType();
    }
    public boolean isArray(DharmaRelationship dc)
    {
        // Reports whether the declared field is a Java array, regardless of the annotation's
        // type().
        Field f = (Field)_childInfoCache.get(dc);
        return f.getType().isArray();
    }
    /**
     * Factory method returning a Map, insertion-ordered if requested
     */
    public Map createMap(boolean ordered)
    {
        if (ordered) return new LinkedHashMap<Object,Object>();
        else return new HashMap<Object, Object>();
    }
    public static enum CollectionTypes {list,set};
    public Collection createCollection(String collType, boolean ordered)
    {
        // Null or "list" gives a List and "set" gives a Set. ordered picks LinkedList or
        // LinkedHashSet, otherwise ArrayList or HashSet. Any other string throws, with the type
        // appended to the message.
        if ((collType==null)||CollectionTypes.list.name().equals(collType))
            if (ordered) return new LinkedList<Object>();
            else return new ArrayList<Object>();
        else if (CollectionTypes.set.name().equals(collType))
            if (ordered) return new LinkedHashSet<Object>();
            else return new HashSet<Object>();
        else
        {
            throw new DharmaException(Dharma.msg("Dharma.repo.DharmaClassInfo.UnknownCollectionTypeError") + collType);
        }
    }
    /**
     * Returns an array of the {@link DharmaXMLSerializer.XmlValueTypes} type
     * @param valueType value type from {@link DharmaXMLSerializer.XmlValueTypes}
     * @param size  array elements
     * @return a new array of that type, or of Object if the value type is unknown
     */
    public Object[] createArray( String valueType, int size)
    {
        Class<?> clazz = null;
        DharmaXMLSerializer.XmlValueTypes vtype = null;
        try {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for null. Both are swallowed, so vtype stays null and the array falls back to
            // Object: createArray("nope", 3) returns an Object[3].
            vtype = DharmaXMLSerializer.XmlValueTypes.valueOf(valueType);
        } catch (IllegalArgumentException iae) {
        } catch (NullPointerException npe) {
        }
        if (vtype!=null) clazz=vtype.javaType;
        else clazz=Object.class;
        // The array's runtime component type is the value type's javaType, so storing elements of
        // another type into it fails.
        return (Object[])Array.newInstance(clazz, size);
    }
    
    public Object getChildValue(IDharmaXMLSerializable obj, DharmaRelationship dc)
    {
        // An unknown relationship gives a null field, and _getFieldValue turns the resulting
        // failure into a DharmaException.
        Field f = getChildMap().get(dc);
        Object result = _getFieldValue(f, obj);
        return result;
    }
    public void setChildValue(IDharmaXMLSerializable obj, DharmaRelationship dc, Object child)
    {
        Field f = getChildMap().get(dc);
        _setFieldValue(f, obj, child);
    }
    public void setChildValue(IDharmaXMLSerializable obj, DharmaAttribute da, Object child)
    {
        // Overload for attributes that does the same write as setFieldValue, minus its null-field
        // logging, so an unknown attribute raises DharmaException.
        Field f = getAttributesMap().get(da);
        _setFieldValue(f, obj, child);
    }
    public Object getFieldValue(IDharmaXMLSerializable obj, DharmaAttribute da)
    {
        Field f = getAttributesMap().get(da);
        return _getFieldValue(f, obj);
    }
    public Class getFieldClass(IDharmaXMLSerializable obj, DharmaAttribute da)
    {
        Field f = getAttributesMap().get(da);
        return f.getType();
    }
    public Class getFieldClass(IDharmaXMLSerializable obj, DharmaRelationship dc)
    {
        Field f = _childInfoCache.get(dc);
        return f.getType();
    }
    public Class getFieldClass(IDharmaXMLSerializable obj, DharmaUI dui)
    {
        Field f = getUIMap().get(dui);
        return f.getType();
    }
    public void setFieldValue(IDharmaXMLSerializable obj, DharmaAttribute da, Object value)
    {
        Field f = getAttributesMap().get(da);
        // Unlike the other setters, a missing field is only logged and the write is skipped.
        if (f==null)  Logger.getLogger(DharmaClassInfo.class).info("No field found for "+da.name());
        else {
            _setFieldValue(f, obj, value);
        }
    }
    public Object getFieldValue(IDharmaXMLSerializable obj, DharmaUI dui)
    {
        Field f = getUIMap().get(dui);
        return _getFieldValue(f, obj);
    }
    public void setFieldValue(IDharmaXMLSerializable obj, DharmaUI dui, Object value)
    {
        Field f = getUIMap().get(dui);
        _setFieldValue(f, obj, value);
    }
    public String getFieldName(DharmaUI dui)
    {
        Field f = getUIMap().get(dui);
        return f.getName();
    }

    /**
     * private - property access helpers
     */
    private Object _getFieldValue(Field f, Object obj)
    {
        // Any reflection failure, such as a wrong target class, a null target or a null field, is
        // wrapped in DharmaException with the field appended to the message.
        try {
            Object result = f.get(obj);
            return result;
        } catch (Exception e) {
            throw new DharmaException(Dharma.msg("Dharma.repo.DharmaClassInfo.FieldAccessError")+f, e);
        }
    }
    private void _setFieldValue(Field f, Object obj, Object value)
    {
        // Also fails when the value does not fit the field type, for example a String written into
        // an int field; the error is wrapped the same way.
        try {
            f.set(obj, value);
        } catch (Exception e) {
            throw new DharmaException(Dharma.msg("Dharma.repo.DharmaClassInfo.FieldAccessError")+f, e);
        }
    }

    /**
     * Collection getters for Annotation FieldInfo Collections
     */
    public Collection<DharmaAttribute> getAttributeDefs()
    {
        return _attributesInfoCache.keySet();
    }
    /**
     * Ordered by annotation name() through the TreeMap comparator.
     */
    public Collection<DharmaAttribute> getSortedAttributeDefs()
    {
        return _sortedAttributesInfoCache.keySet();
    }
    public DharmaAttribute getAttributeNamed(String name)
    {
        return _annotatedNameCache.get(name);
    }
    public DharmaAttribute getAttributeForProperty(String name)
    {
        return _fieldNameCache.get(name);
    }

    public Collection<DharmaUI> getUIDefs()
    {
        return _uiInfoCache.keySet();
    }
    /**
     * Each of these map getters exposes the internal map itself, so callers share the cache and
     * can modify it.
     */
    public Map<DharmaUI,Field> getUIMap()
    {
        return _uiInfoCache;
    }
    public Map<DharmaAttribute,Field> getAttributesMap()
    {
        return _attributesInfoCache;
    }
    public Map<DharmaRelationship,Field> getChildMap()
    {
        return _childInfoCache;
    }
    public Collection<DharmaRelationship> getRelationshipDefs()
    {
        return _childInfoCache.keySet();
    }
    public Collection<DharmaRelationship> getSortedRelationshipDefs()
    {
        return _sortedChildInfoCache.keySet();
    }
    public Collection<DharmaPathReference> getPathReferences(IDharmaObject o)
    {
        ArrayList<DharmaPathReference> list = new ArrayList<DharmaPathReference>();
        // Collects the values of attribute fields whose declared type is DharmaUuidReference or a
        // subtype; a null field value is added to the list as null.
        for (DharmaAttribute da : getAttributeDefs())
        {
            Class<?> c = getFieldClass(o, da);
            if (DharmaUuidReference.class.isAssignableFrom(c))
            {
                list.add((DharmaPathReference)getFieldValue(o, da));
            }
        }
        return list;
    }
    // child objects which is neither an reference, nor is it the object's parent
    public Collection<DharmaRelationship> getEmbededRelationships()
    {
        ArrayList<DharmaRelationship> list = new ArrayList<DharmaRelationship>();
        for (DharmaRelationship dc : getRelationshipDefs())
        {
            // Skips references and parent back-links, leaving the relationships whose objects are
            // held inside this one.
            if (dc.isRef() || dc.isParent()) continue;
            list.add(dc);
        }
        return list;
    }
    // child objects which are not parents of this
    public Collection<DharmaRelationship> getChildRelationships()
    {
        ArrayList<DharmaRelationship> list = new ArrayList<DharmaRelationship>();
        for (DharmaRelationship dc : getRelationshipDefs())
        {
            // Drops only parent back-links and keeps references, unlike getEmbededRelationships.
            if (dc.isParent()) continue;
            list.add(dc);
        }
        return list;
    }
    public DharmaRelationship getChildNamed(String name)
    {
        // Scans relationship names linearly and returns null when none matches.
        for (DharmaRelationship dc : getRelationshipDefs())
        {
            if (name.equals(dc.name())) return dc;
        }
        return null;
    }
    
    public static boolean isFolder(IDharmaObject o) {
    	DharmaClassInfo info = DharmaClassInfo.getClassInfo(o);
    	// False for unannotated classes, because getClassInfo then returns null.
    	if (info!=null && info.getDharmaClass().isFolder()) {
    		return true;
    	}
    	return false;
    }
    public static boolean isSynchronizable(IDharmaObject o) {
    	DharmaClassInfo info = DharmaClassInfo.getClassInfo(o);
    	if (info!=null && info.getDharmaClass().isSynchronizable()) {
    		return true;
    	}
    	return false;
    }

    public static boolean shouldSaveSummary(IDharmaObject o) {
        DharmaClassInfo info = DharmaClassInfo.getClassInfo(o);
        if (info!=null && info.getDharmaClass().saveSummary()) {
            return true;
        }
        return false;
    }

    public static boolean isSynchronizable(Class<?> c) {
        DharmaClassInfo info = DharmaClassInfo.getClassInfo(c);
        if (info!=null && info.getDharmaClass().isSynchronizable()) {
            return true;
        }
        return false;
    }

    public static boolean canBeInWorkspace(IDharmaObject o) {
        DharmaClassInfo info = DharmaClassInfo.getClassInfo(o);
        if (info!=null && info.getDharmaClass().canBeInWorkspace()) {
            return true;
        }
        return false;
    }
    public static boolean shouldFireEventWhenChanged(IDharmaObject o) {
        // True when the class is synchronizable or cannot be in a workspace. Only
        // synchronizable=false with canBeInWorkspace=true gives false. An unannotated class counts
        // as false on both, so it returns true.
        return DharmaClassInfo.isSynchronizable(o) || !DharmaClassInfo.canBeInWorkspace(o);
    }
    
    public static boolean isDefaultContent(IDharmaObject o) {
        DharmaClassInfo info = DharmaClassInfo.getClassInfo(o);
        if (info!=null) {
            // Looks up by annotation name, not Java field name. Only a value equal to Boolean.TRUE
            // counts, so null or false yields false.
            DharmaAttribute defaultContentAttr = info.getAttributeNamed("defaultContent");
            if (defaultContentAttr!=null) {
                return Boolean.TRUE.equals(info.getFieldValue(o, defaultContentAttr));
            }
            else {
                return false;
            }
        }
        return false;
    }
    
    public static boolean isSealed(IDharmaObject o) {
        DharmaClassInfo info = DharmaClassInfo.getClassInfo(o);
        if (info==null) return false;
        DharmaAttribute sealedAttr = info.getAttributeNamed("sealed");
        boolean sealed = false;
        // The object's own sealed attribute decides when present, even if its value is false. Only
        // classes without one inherit from the immediate parent, one level up and never further.
        if (sealedAttr!=null) {
            sealed = Boolean.TRUE.equals(info.getFieldValue(o, sealedAttr));
        }
        else if (o.getDharmaParentObject()!=null) {
            DharmaClassInfo parentInfo = DharmaClassInfo.getClassInfo(o.getDharmaParentObject());
            // The parent's class may be unannotated, in which case sealed stays false.
            sealedAttr = parentInfo == null ? null : parentInfo.getAttributeNamed("sealed");
            if (sealedAttr!=null)
                sealed = Boolean.TRUE.equals(parentInfo.getFieldValue(o.getDharmaParentObject(), sealedAttr));
        }
        return sealed;
    }
    
    public static boolean isHidden(IDharmaObject o) {
        DharmaClassInfo info = DharmaClassInfo.getClassInfo(o);
        if (info!=null) {
            // Applies the same rule as isDefaultContent to the attribute named hidden.
            DharmaAttribute defaultContentAttr = info.getAttributeNamed("hidden");
            if (defaultContentAttr!=null) {
                return Boolean.TRUE.equals(info.getFieldValue(o, defaultContentAttr));
            }
            else {
                return false;
            }
        }
        return false;
    }

}
