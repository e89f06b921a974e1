/*
 * Converts annotated objects to and from a dom4j XML tree and back. Export walks an object's class
 * info, writing its attributes first and then its relationships as node, attribute and child
 * elements, with maps, collections, arrays and scalar values each given their own element shape.
 * Import reads that shape back, finding each class by its registered type name. References between
 * objects become ref elements. On import, those that cannot be found at once become resolvers,
 * queued either in an internal factory that searches objectXRef or in an external one. objectXRef,
 * the id counter and the XStream instance live on the serializer, so state carries over between
 * calls on one instance.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.repo.annotations.DharmaAttribute;
import com.bravetec.dharma.commons.repo.annotations.DharmaRelationship;
import com.bravetec.dharma.commons.repo.resolvers.DefaultResolverFactory;
import com.bravetec.dharma.commons.repo.resolvers.IDharmaRefResolver;
import com.bravetec.dharma.commons.repo.resolvers.ResolverFactory;
import com.bravetec.dharma.commons.util.ArrayUtils;
import com.bravetec.dharma.commons.util.BeanUtils;
import com.bravetec.dharma.commons.util.CollectionUtils;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.xml.XMLStore;
import com.thoughtworks.xstream.XStream;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DharmaXMLSerializer implements IDharmaSerializer {

	/**
	 * Element names used in the XML. Each constant's spelling is its own name unless the
	 * constructor overrides it, so mapentry is written as "map-entry".
	 */
	private enum XmlElements {
		node, child, ref, attribute, map, mapentry("map-entry"), collection, array, value;

		private String xml;

		XmlElements() {
			xml = name();
		}

		XmlElements(String n) {
			xml = n;
		}

	}

	/**
	 * Attribute names used in the XML. Only elementType is spelled differently, as "element-type".
	 */
	private enum XmlAttributes {
		type, enumtype, id, idref, pathref, path, ordered, name, key, elementType("element-type");

		private String xml;

		XmlAttributes() {
			xml = name();
		}

		XmlAttributes(String xmlName) {
			xml = xmlName;
		}

	}

	/**
	 * The constant name, such as PRIM_INT or INT, is what goes into a value element's type
	 * attribute. javaType is matched by identity in getValueType(Class), so an int maps to
	 * PRIM_INT and an Integer maps to INT.
	 */
	public enum XmlValueTypes {
		PRIM_BOOL(boolean.class), BOOL(Boolean.class), PRIM_CHAR(char.class), CHAR(Character.class), PRIM_BYTE(
				byte.class), BYTE(Byte.class), PRIM_SHORT(short.class), SHORT(Short.class), PRIM_INT(
				int.class), INT(Integer.class), PRIM_FLOAT(float.class), FLOAT(Float.class), PRIM_LONG(
				long.class), LONG(Long.class), PRIM_DOUBLE(double.class), DOUBLE(Double.class), STRING(
				String.class), ENUM(Enum.class), OBJECT(Object.class);

		public Class javaType;

		XmlValueTypes(Class type) {
			javaType = type;
		}

	}

	/**
	 * Values for the type attribute of a collection element. exportCollection writes only set and
	 * list.
	 */
	public enum XmlCollectionTypes {
		set, list, array;

		public String xml;

		XmlCollectionTypes() {
			xml = name();
		}

		XmlCollectionTypes(String xmlName) {
			xml = xmlName;
		}

	}

	/**
	 * Keyed both ways depending on direction. On export it maps an object to the id written for
	 * it. On import it maps an object's uuid to the object already built, so later idref lookups
	 * and the internal resolver factory can find it.
	 */
	protected Map<Object, Object> objectXRef = new HashMap<Object, Object>();
	/**
	 * Maps each object written with addMappedElement to its element. This lets createRef add an id
	 * attribute to an element that was written before the object was first referenced. write
	 * clears it each time.
	 */
	private Map<Object, Element> elementMap;
	private ResolverFactory externalResolverFactory;
	/**
	 * Resolvers for refs that must be resolved outside this document. They are held here during an
	 * import and handed to externalResolverFactory only after the whole tree has been read.
	 */
	private List<IDharmaRefResolver> externalResolvers = new ArrayList<IDharmaRefResolver>();
	/**
	 * Resolves refs only against objectXRef, meaning objects this serializer has already imported.
	 */
	private ResolverFactory internalResolverFactory = new DefaultResolverFactory() {
		@Override
		public Object resolveRefXObject(Object ref) {
			return DharmaXMLSerializer.this.objectXRef.get(ref);
		}

	};

	/**
	 * When true, an IDharmaObject is identified by its own uuid instead of a number from nextRef,
	 * and its node element carries that uuid as id.
	 */
	private boolean useUuids;

	/**
	 * Persistence mode does three things. It skips relationships whose persist() is false, writes
	 * uuid-based refs instead of paths, and locks grid-shared objects while filling them.
	 */
	private boolean forPersistence = false;

	private final static Logger _log = Logger.getLogger(DharmaXMLSerializer.class);

	public DharmaXMLSerializer() {
		this(new DefaultResolverFactory(), false);
	}

	public DharmaXMLSerializer(boolean useUuids) {
		this(new DefaultResolverFactory(), useUuids);
	}

	public DharmaXMLSerializer(ResolverFactory resolverFactory, boolean useUuids) {
		externalResolverFactory = resolverFactory;
		elementMap = new HashMap<Object, Element>();
		this.useUuids = useUuids;
	}

	public void setForPersistence(boolean forPersistence) {
		this.forPersistence = forPersistence;
	}

	public ResolverFactory getResolverFactory() {
		return externalResolverFactory;
	}

	public void setResolverFactory(ResolverFactory resolverFactory) {
		externalResolverFactory = resolverFactory;
	}

	/**
	 * Three lookups of class info: by instance here, by registered type name and by Class below.
	 * The last two go through the shared registry.
	 */
	private DharmaClassInfo getInfo(IDharmaXMLSerializable obj) {
		return DharmaClassInfo.getClassInfo(obj);
	}

	private DharmaClassInfo getInfo(String registeredName) {
		return DharmaClassRegistry.sharedInstance().getInfo(registeredName);
	}

	private DharmaClassInfo getInfo(Class c) {
		return DharmaClassRegistry.sharedInstance().getInfo(c);
	}

	Object getFieldValue(IDharmaXMLSerializable obj, DharmaAttribute da) {
		return getInfo(obj).getFieldValue(obj, da);
	}

	void setFieldValue(IDharmaXMLSerializable obj, DharmaAttribute da, Object value) {
		getInfo(obj).setFieldValue(obj, da, value);
	}

	public IDharmaObject createInstance(Element e) {
		throw new NotImplementedException("duh");
	}

	/**
	 * These checks compare an element's name with the spelling from XmlElements.
	 */
	private boolean isNode(Element e) {
		return toXML(XmlElements.node).equals(e.getName());
	}

	private boolean isRef(Element e) {
		return toXML(XmlElements.ref).equals(e.getName());
	}

	private boolean isMap(Element e) {
		return toXML(XmlElements.map).equals(e.getName());
	}

	private boolean isCollection(Element e) {
		return toXML(XmlElements.collection).equals(e.getName());
	}

	private boolean isArray(Element e) {
		return toXML(XmlElements.array).equals(e.getName());
	}

	/**
	 * Writes obj as a node element under parent. The node gets the registered type name and, when
	 * uuids are on, the object's uuid as id. It then gets one attribute element per non-null
	 * attribute in sorted order, then child elements for relationships. A class without info gets
	 * no node at all but still reaches writeObject, which always runs last so the object can add
	 * its own content to parent.
	 */
	@Override
	public void exportToXML(IDharmaXMLSerializable obj, Element parent) {
		DharmaClassInfo info = getInfo(obj);
		if (info == null) {
			_log.warn(obj.getClass() + " does not have DharmaClass annotation");
		} else {
			Element element = addMappedElement(obj, parent, toXML(XmlElements.node));
			element.addAttribute(XmlAttributes.type.xml, info.getName());
			if (useUuids && (obj instanceof IDharmaObject)) {
				element.addAttribute(XmlAttributes.id.xml, ((IDharmaObject) obj).getDharmaUuid());
			}
			for (DharmaAttribute da : info.getSortedAttributeDefs()) {
				Object aValue = info.getFieldValue(obj, da);
				if (aValue != null) {
					// A Version with no revisions is left out entirely. On import no attribute
					// element matches it, so the field is never set.
					if ((aValue instanceof Version) && (((Version) aValue).getRevisions().size() == 0)) // special case
						continue;
					Element ae = element.addElement(toXML(XmlElements.attribute));
					// importFromXML looks the attribute definition up by this name. The literal
					// "name" is the same spelling as XmlAttributes.name.
					ae.addAttribute("name", da.name());
					if (aValue instanceof IDharmaXMLSerializable) {
						exportToXML((IDharmaXMLSerializable) aValue, ae);
					} else if (aValue instanceof Map) {
						exportMap((Map) aValue, da, ae);
					} else if (aValue instanceof Collection) {
						exportCollection((Collection) aValue, da, ae);
					} else if (ArrayUtils.isArray(aValue)) {
						exportArray(aValue, da, ae);
					} else if (aValue instanceof DharmaUuidReference) {
						Element refElement = ae.addElement(toXML(XmlElements.ref));
						refElement.addAttribute(XmlAttributes.id.xml, ((DharmaUuidReference) aValue).getUuid());
					} else if (aValue instanceof DharmaPathReference) {
						Element refElement = ae.addElement(toXML(XmlElements.ref));
						refElement.addAttribute(XmlAttributes.path.xml, ((DharmaPathReference) aValue).getPath());
					} else {
						// A plain value becomes the text of the attribute element itself, with no
						// value child. Import reads it back with importAttributeValue.
						exportAttributeValue(aValue, ae);
					}
				}
			}
			for (DharmaRelationship dc : info.getSortedRelationshipDefs()) {
				// In persistence mode, relationships marked not to persist are simply absent from
				// the XML.
				if (forPersistence) {
					if (!dc.persist())
						continue;
				}
				Object child = info.getChildValue(obj, dc);
				if (child == null)
					continue;
				exportChild(child, dc, info, element);
			}
		}
		obj.writeObject(this, parent);
	}

	/**
	 * Writes one relationship as a child element named after it. Only a non-ref child is recorded
	 * in elementMap, because a ref child's element wraps a ref rather than the object. An
	 * IDharmaObject on a ref relationship becomes a ref element; everything else is written inline
	 * according to its kind.
	 */
	private void exportChild(Object childObject, DharmaRelationship dc, DharmaClassInfo info, Element parent) {
		Element childElement;
		if (dc.isRef()) {
			childElement = parent.addElement(toXML(XmlElements.child));
		} else {
			childElement = addMappedElement(childObject, parent, toXML(XmlElements.child));
		}
		childElement.addAttribute(XmlAttributes.name.xml, dc.name());
		if (dc.isRef() && (childObject instanceof IDharmaObject)) {
			exportObjectRef(childObject, dc, childElement);
		} else if (childObject instanceof IDharmaXMLSerializable) {
			exportToXML((IDharmaXMLSerializable) childObject, childElement);
		} else if (childObject instanceof Map) {
			exportMap((Map) childObject, dc, childElement);
		} else if (childObject instanceof Collection) {
			exportCollection((Collection) childObject, dc, childElement);
		} else if (ArrayUtils.isArray(childObject)) {
			exportArray(childObject, dc, childElement);
		} else {
			exportValue(childObject, childElement);
		}
	}

	/**
	 * Writes a ref element. The default id comes from createRef, which runs even when a path will
	 * replace it, so the target still gets an entry in objectXRef. Path refs are resolved through
	 * externalResolverFactory.getPathRef and give its uuid in persistence mode and its path
	 * otherwise. The attribute is idref only in persistence mode for non-path refs; every other
	 * case writes pathref. For example, with uuids off and not persisting, the first object
	 * referenced is written as pathref="0".
	 */
	private void exportObjectRef(Object childObject, DharmaRelationship dc, Element parentElement) {
		Element refElement = parentElement.addElement(toXML(XmlElements.ref));
		Object ref = createRef(childObject);
		boolean byPath = false;
		if ((childObject instanceof DharmaPathReference) || (dc.refType() == DharmaRelationship.REF_TYPE.PATH)) {
			byPath = true;
			String path;
			if (childObject instanceof DharmaPathReference) {
				path = ((DharmaPathReference) childObject).getPath();
			} else {
				path = ((IDharmaObject) childObject).getDharmaPath();
			}
			DharmaPathReference pathRef = externalResolverFactory.getPathRef(path);
			if (forPersistence) {
				ref = pathRef.getDharmaUuid();
			} else {
				ref = pathRef.getPath();
			}
		}
		if (byPath || !(forPersistence)) {
			refElement.addAttribute(XmlAttributes.pathref.xml, ref.toString());
		} else {
			refElement.addAttribute(XmlAttributes.idref.xml, ref.toString());
		}
	}

	/**
	 * Writes one member of a map, collection or array belonging to a relationship. It becomes a
	 * ref in two cases. With uuids off, that happens when an IDharmaObject already has an element
	 * in elementMap. With uuids on, it happens whenever the relationship is a ref and the member
	 * is non-null. A null member falls through to exportValue.
	 */
	private void exportComponent(Object component, DharmaRelationship dc, Element parent) {
		if ((!useUuids && (component instanceof IDharmaObject) && elementMap.get(component) != null) || (useUuids && dc.isRef() && component != null)) {
			exportObjectRef(component, dc, parent);
		} else if (component instanceof IDharmaXMLSerializable) {
			exportToXML((IDharmaXMLSerializable) component, parent);
		} else if (component instanceof Map) {
			exportMap((Map) component, dc, parent);
		} else if (component instanceof Collection) {
			exportCollection((Collection) component, dc, parent);
		} else if (ArrayUtils.isArray(component)) {
			exportArray(component, dc, parent);
		} else {
			exportValue(component, parent);
		}
	}

	/**
	 * The attribute variant never writes refs. Every member is written inline, so an object
	 * appearing twice is written out twice.
	 */
	private void exportComponent(Object component, DharmaAttribute da, Element parent) {
		if (component instanceof IDharmaXMLSerializable) {
			exportToXML((IDharmaXMLSerializable) component, parent);
		} else if (component instanceof Map) {
			exportMap((Map) component, da, parent);
		} else if (component instanceof Collection) {
			exportCollection((Collection) component, da, parent);
		} else if (ArrayUtils.isArray(component)) {
			exportArray(component, da, parent);
		} else {
			exportValue(component, parent);
		}
	}

	/**
	 * Callers pass only non-null values. For most classes the value type is OBJECT, whose javaType
	 * is Object.class, so toString yields text only for lazy objects and enums. Other objects are
	 * Java-serialized.
	 */
	private void exportAttributeValue(Object component, Element parent) {
		String stringVal = toString(component, getValueType(component.getClass()).javaType);
		if (stringVal != null) {
			parent.setText(stringVal);
		} else {
			exportSerializedObject(component, parent);
		}
	}

	/**
	 * Encodes with java.beans XMLEncoder and stores the result as CDATA marked io="xml". The CDATA
	 * is read in finally after close, because XMLEncoder completes its output when closed.
	 */
	public static void exportXmlObject(Object component, Element parent) {
		parent.addAttribute("io", "xml");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLEncoder encoder = new XMLEncoder(baos);
		try {
			encoder.writeObject(component);
		} finally {
			encoder.close();
			parent.addCDATA(baos.toString());
			Dharma.close(baos);
		}
	}

	/**
	 * Marks the element io="serialized", which importValue and importAttributeValue check for. It
	 * then stores the Java-serialized bytes as Base64 CDATA. An IOException, such as one for a
	 * class that is not Serializable, is rethrown as DharmaException. A null component becomes a
	 * serialized null.
	 */
	private void exportSerializedObject(Object component, Element parent) {
		parent.addAttribute("io", "serialized");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(component);
			parent.addCDATA(new String(Base64.encodeBase64(baos.toByteArray())));
		} catch (IOException e) {
			throw new DharmaException(e);
		} finally {
			Dharma.close(oos);
			Dharma.close(baos);
		}
	}

	/**
	 * Writes a map element and marks it ordered="true" only for a SortedMap. Each entry becomes a
	 * map-entry with a string key. A null key is checked before the String test, so it passes as
	 * "*nil*", which importMap turns back into null. Any other non-String key throws.
	 */
	private void exportMap(Map map, DharmaRelationship dc, Element parent) {
		Element mapElement = addMappedElement(map, parent, toXML(XmlElements.map));
		if (map instanceof SortedMap) {
			mapElement.addAttribute(XmlAttributes.ordered.xml, Boolean.TRUE.toString());
		}
		Set<Map.Entry> mapEntries = map.entrySet();
		for (Map.Entry entry : mapEntries) {
			Element entryElement = mapElement.addElement(toXML(XmlElements.mapentry));
			Object key = entry.getKey();
			if (key == null)
				key = "*nil*"; // XXX: it would be nice to have this at least be configurable or something
			Object value = entry.getValue();
			if (!(key instanceof String)) {
				throw new DharmaException(Dharma.msg("Dharma.repo.DharmaXMLSerializer.UnsupportedKeyTypeError"));
			}
			entryElement.addAttribute(XmlAttributes.key.xml, String.valueOf(key));
			exportComponent(value, dc, entryElement);
		}
	}

	/**
	 * Same layout as the relationship variant, but values go through the attribute
	 * exportComponent, so they are never written as refs.
	 */
	private void exportMap(Map map, DharmaAttribute da, Element parent) {
		Element mapElement = addMappedElement(map, parent, toXML(XmlElements.map));
		if (map instanceof SortedMap) {
			mapElement.addAttribute(XmlAttributes.ordered.xml, Boolean.TRUE.toString());
		}

		// TODO: preserve key type
		
		Set<Map.Entry> mapEntries = map.entrySet();
		for (Map.Entry entry : mapEntries) {
			Element entryElement = mapElement.addElement(toXML(XmlElements.mapentry));
			Object key = entry.getKey();
			if (key == null)
				key = "*nil*"; // XXX: it would be nice to have this at least be configurable or something
			Object value = entry.getValue();
			if (!(key instanceof String)) {
				throw new DharmaException(Dharma.msg("Dharma.repo.DharmaXMLSerializer.UnsupportedKeyTypeError"));
			}
			entryElement.addAttribute(XmlAttributes.key.xml, String.valueOf(key));
			exportComponent(value, da, entryElement);
		}
	}

	/**
	 * The ordered flag is set for a SortedSet or a LinkedList. On import it selects LinkedHashSet
	 * or LinkedList, so element order is kept. An unflagged list comes back as an ArrayList and a
	 * set as a HashSet. A Collection that is neither a Set nor a List throws.
	 */
	private void exportCollection(Collection<?> c, DharmaRelationship dc, Element parent) {
		Element collElement = addMappedElement(c, parent, toXML(XmlElements.collection));
		if (c instanceof Set) {
			if (c instanceof SortedSet) {
				collElement.addAttribute(XmlAttributes.ordered.xml, Boolean.TRUE.toString());
			}
			collElement.addAttribute(XmlAttributes.type.xml, XmlCollectionTypes.set.xml);
		} else if (c instanceof List) {
			if (c instanceof LinkedList) {
				collElement.addAttribute(XmlAttributes.ordered.xml, Boolean.TRUE.toString());
			}
			collElement.addAttribute(XmlAttributes.type.xml, XmlCollectionTypes.list.xml);
		} else {
			throw new DharmaException(
					Dharma.msg("Dharma.repo.DharmaXMLSerializer.UnsupportedCollectionTypeError") + c.getClass().getName());
		}
		for (Object o : c) {
			exportComponent(o, dc, collElement);
		}
	}

	/**
	 * Attribute variant of the collection export. Its members are always written inline.
	 */
	private void exportCollection(Collection<?> c, DharmaAttribute da, Element parent) {
		Element collElement = addMappedElement(c, parent, toXML(XmlElements.collection));
		if (c instanceof Set) {
			if (c instanceof SortedSet) {
				collElement.addAttribute(XmlAttributes.ordered.xml, Boolean.TRUE.toString());
			}
			collElement.addAttribute(XmlAttributes.type.xml, XmlCollectionTypes.set.xml);
		} else if (c instanceof List) {
			if (c instanceof LinkedList) {
				collElement.addAttribute(XmlAttributes.ordered.xml, Boolean.TRUE.toString());
			}
			collElement.addAttribute(XmlAttributes.type.xml, XmlCollectionTypes.list.xml);
		} else {
			throw new DharmaException(
					Dharma.msg("Dharma.repo.DharmaXMLSerializer.UnsupportedCollectionTypeError") + c.getClass().getName());
		}
		for (Object o : c) {
			exportComponent(o, da, collElement);
		}
	}

	/**
	 * Sets element-type in one of three ways. It is the registered name for serializable component
	 * types and the value-type constant for primitives, so int[] gives "PRIM_INT". Otherwise it is
	 * the Java class name, so String[] gives "java.lang.String". Primitive arrays cannot be cast
	 * to Object[], so each kind is walked on its own branch. Each boxed element becomes a value
	 * element.
	 */
	private void exportArray(Object array, DharmaRelationship dc, Element parent) {
		Element collElement = addMappedElement(array, parent, toXML(XmlElements.array));
		Class<?> componentType = array.getClass().getComponentType();

		// determine the element type
		String elementType = null;
		if (IDharmaXMLSerializable.class.isAssignableFrom(componentType)) {
			DharmaClassInfo componentInfo = getInfo(componentType);
			elementType = componentInfo.getName();
		} else if (componentType.isPrimitive()) {
			elementType = getValueType(componentType).name();
		} else {
			elementType = componentType.getName();
		}
		collElement.addAttribute(XmlAttributes.elementType.xml, elementType);

		// export the data
		if (array instanceof boolean[]) {
			boolean[] a = (boolean[]) array;
			for (boolean o : a) {
				exportValue(o, collElement);
			}
		} else if (array instanceof byte[]) {
			byte[] a = (byte[]) array;
			for (byte o : a) {
				exportValue(o, collElement);
			}
		} else if (array instanceof char[]) {
			char[] a = (char[]) array;
			for (char o : a) {
				exportValue(o, collElement);
			}
		} else if (array instanceof double[]) {
			double[] a = (double[]) array;
			for (double o : a) {
				exportValue(o, collElement);
			}
		} else if (array instanceof float[]) {
			float[] a = (float[]) array;
			for (float o : a) {
				exportValue(o, collElement);
			}
		} else if (array instanceof int[]) {
			int[] a = (int[]) array;
			for (int o : a) {
				exportValue(o, collElement);
			}
		} else if (array instanceof long[]) {
			long[] a = (long[]) array;
			for (long o : a) {
				exportValue(o, collElement);
			}
		} else if (array instanceof short[]) {
			short[] a = (short[]) array;
			for (short o : a) {
				exportValue(o, collElement);
			}
		} else {
			// Reference arrays go through exportComponent, so their members can be nodes, nested
			// containers or refs.
			Object[] a = (Object[]) array;
			for (Object o : a) {
				exportComponent(o, dc, collElement);
			}
		}
	}

	/**
	 * Attribute variant of exportArray. Only the handling of Object[] members differs.
	 */
	private void exportArray(Object array, DharmaAttribute da, Element parent) {
		Element collElement = addMappedElement(array, parent, toXML(XmlElements.array));
		Class<?> componentType = array.getClass().getComponentType();

		// determine the element type
		String elementType = null;
		if (IDharmaXMLSerializable.class.isAssignableFrom(componentType)) {
			DharmaClassInfo componentInfo = getInfo(componentType);
			elementType = componentInfo.getName();
		} else if (componentType.isPrimitive()) {
			elementType = getValueType(componentType).name();
		} else {
			elementType = componentType.getName();
		}
		collElement.addAttribute(XmlAttributes.elementType.xml, elementType);

		// export the data
		if (array instanceof boolean[]) {
			boolean[] a = (boolean[]) array;
			for (boolean o : a) {
				exportValue(o, collElement);
			}
		} else if (array instanceof byte[]) {
			byte[] a = (byte[]) array;
			for (byte o : a) {
				exportValue(o, collElement);
			}
		} else if (array instanceof char[]) {
			char[] a = (char[]) array;
			for (char o : a) {
				exportValue(o, collElement);
			}
		} else if (array instanceof double[]) {
			double[] a = (double[]) array;
			for (double o : a) {
				exportValue(o, collElement);
			}
		} else if (array instanceof float[]) {
			float[] a = (float[]) array;
			for (float o : a) {
				exportValue(o, collElement);
			}
		} else if (array instanceof int[]) {
			int[] a = (int[]) array;
			for (int o : a) {
				exportValue(o, collElement);
			}
		} else if (array instanceof long[]) {
			long[] a = (long[]) array;
			for (long o : a) {
				exportValue(o, collElement);
			}
		} else if (array instanceof short[]) {
			short[] a = (short[]) array;
			for (short o : a) {
				exportValue(o, collElement);
			}
		} else {
			Object[] a = (Object[]) array;
			for (Object o : a) {
				exportComponent(o, da, collElement);
			}
		}
	}

	/**
	 * Writes a value element with its type tag, plus the enum's class name in enumtype, which
	 * importValue loads with Class.forName. For example, Integer 5 becomes <value
	 * type="INT">5</value>. A null is written serialized with no type attribute. A boxed element
	 * from an int[] is tagged INT, and Array.set unboxes it again on import.
	 */
	private void exportValue(Object obj, Element parent) {
		Element valueElement = addMappedElement(obj, parent, toXML(XmlElements.value));
		if (obj == null) {
			exportSerializedObject(obj, valueElement);
			return;
		}
		XmlValueTypes vtype = getValueType(obj.getClass());
		valueElement.addAttribute(XmlAttributes.type.xml, vtype.name());
		if (obj.getClass().isEnum()) {
			valueElement.addAttribute(XmlAttributes.enumtype.xml, obj.getClass().getName());
		}

		String stringValue = toString(obj, vtype.javaType);
		if (stringValue != null) {
			valueElement.setText(stringValue);
		} else {
			exportSerializedObject(obj, valueElement);
		}
	}

	/**
	 * Returns the id for obj and creates one on the first request. The id is the uuid when uuids
	 * are on and obj is an IDharmaObject; otherwise it is the next counter value, 0, 1, 2 and so
	 * on. It is stored in objectXRef, so later requests return the same id. If obj's element is
	 * already written without an id, the id is added there so the ref target can be located.
	 */
	private Object createRef(Object obj) {
		Element e = elementMap.get(obj);
		Object ref = objectXRef.get(obj);
		if (ref == null) {
			if (useUuids && (obj instanceof IDharmaObject)) {
				ref = ((IDharmaObject) obj).getDharmaUuid();
			} else {
				ref = nextRef();
			}
			objectXRef.put(obj, ref);
			if (e != null) {
				String eref = e.attributeValue(XmlAttributes.id.xml);
				if (eref == null) {
					e.addAttribute(XmlAttributes.id.xml, ref.toString());
				} else if (!ref.toString().equals(eref)) {
				}
			}
		}
		return ref;
	}

	/**
	 * Never reset, so numbering continues across writes on one instance.
	 */
	private int _nextRef = 0;
	private XStream _xs;

	private Integer nextRef() {
		return _nextRef++;
	}

	/**
	 * Fills an already-created obj from a node element. obj is registered under its uuid first, so
	 * refs nested inside it, including refs back to obj, can find it. Each attribute is dispatched
	 * on the field's declared class, and children are read next. readObject runs last, mirroring
	 * writeObject. Class info comes from the element's type attribute, not from obj's class.
	 */
	@SuppressWarnings({ "unchecked" })
	private void importFromXML(IDharmaXMLSerializable obj, Element element) throws IOException {
		if (IDharmaObject.class.isAssignableFrom(obj.getClass())) {
			objectXRef.put(((IDharmaObject) obj).getDharmaUuid(), obj);
		}
		String type = element.attributeValue(XmlAttributes.type.xml);
		DharmaClassInfo dci = DharmaClassRegistry.sharedInstance().getInfo(type);
		Iterator attrsIter = element.elementIterator(toXML(XmlElements.attribute));
		while (attrsIter.hasNext()) {
			Element ae = (Element) attrsIter.next();
			String aname = ae.attributeValue(XmlAttributes.name.xml);
			DharmaAttribute da = dci.getAttributeNamed(aname);
			if (da != null) {
				Class fieldClass = dci.getFieldClass(obj, da);
				if (IDharmaXMLSerializable.class.isAssignableFrom(fieldClass)) {
					// The literal "node" matches XmlElements.node.
					Element nodeElement = ae.element("node");
					if (nodeElement != null) {
						setFieldValue(obj, da, importElement(nodeElement));
					}
				} else if (DharmaUuidReference.class.isAssignableFrom(fieldClass)) {
					Element refElement = ae.element(XmlElements.ref.xml);
					if (refElement != null) {
						String uuid = refElement.attributeValue(XmlAttributes.id.xml);
						if (uuid != null) {
							setFieldValue(obj, da, new DharmaUuidReference(uuid));
						}
					}
				} else if (DharmaPathReference.class.isAssignableFrom(fieldClass)) {
					Element refElement = ae.element(XmlElements.ref.xml);
					if (refElement != null) {
						String path = refElement.attributeValue(XmlAttributes.path.xml);
						if (path != null) {
							setFieldValue(obj, da, new DharmaPathReference(path));
						}
					}
				} else if (ae.elements().size() > 0) {
					// Only the first element inside the attribute is read.
					Element cee = (Element) ae.elements().get(0);
					if (isMap(cee)) {
						Map m = dci.createMap(getBooleanAttribute(cee, XmlAttributes.ordered.xml));
						// A null relationship makes any refs inside the container go to the
						// external factory (see importComponent).
						importMap(m, cee, null);
						dci.setChildValue(obj, da, m);
					} else if (isCollection(cee)) {
						Collection c = dci.createCollection(cee.attributeValue(XmlAttributes.type.xml),
								getBooleanAttribute(cee, XmlAttributes.ordered.xml));
						importCollection(c, cee, null);
						dci.setChildValue(obj, da, c);
					} else if (isArray(cee)) {
						Object c = importArray(cee, null);
						dci.setChildValue(obj, da, c);
					}
				} else {
					importAttributeValue(obj, dci, ae, da);
				}
			} else {
				// An attribute name with no matching attribute definition is still accepted when
				// it holds a path ref. It is then treated as the relationship of that name.
				Element refElement = ae.element(XmlElements.ref.xml);
				if (refElement != null) {
					String path = refElement.attributeValue(XmlAttributes.path.xml);
					if (path != null) {
						DharmaRelationship dc = dci.getChildNamed(ae.attributeValue(XmlAttributes.name.xml));
						if (dc != null) {
							importChild(obj, dci, dc, refElement);
						}
					}
				}
			}
		}
		Iterator childIter = element.elementIterator(toXML(XmlElements.child));
		while (childIter.hasNext()) {
			Element ce = (Element) childIter.next();
			DharmaRelationship dc = dci.getChildNamed(ce.attributeValue(XmlAttributes.name.xml));
			if (dc != null) {
				// Only the first element inside a child element is read.
				Element cee = (Element) ce.elements().get(0);
				importChild(obj, dci, dc, cee);
			}
		}
		obj.readObject(this, element);
	}

	/**
	 * Attribute text marked io="serialized" is deserialized unless it is blank. Otherwise the text
	 * is parsed by fromString against the field type from class info.
	 */
	private void importAttributeValue(IDharmaXMLSerializable obj, DharmaClassInfo dci, Element ae, DharmaAttribute da) {
		Attribute ioAttr = ae.attribute("io");
		String avalue = ae.getText();
		Object ovalue;
		if (ioAttr != null && ioAttr.getValue().equals("serialized") && !(avalue.trim().equals("")) ) {
			ovalue = importSerializedObject(avalue);
		} else {
			ovalue = fromString(avalue, dci.getType(da));
		}
		setFieldValue(obj, da, ovalue);
	}

	/**
	 * Counterpart of exportXmlObject. Both use the platform default charset, through getBytes here
	 * and through toString there.
	 */
	public static Object importXmlObject(String avalue) {
		ByteArrayInputStream bais = new ByteArrayInputStream(avalue.getBytes());
		XMLDecoder decoder = new XMLDecoder(bais);
		Object obj = null;
		try {
			obj = decoder.readObject();
		} finally {
			decoder.close();
			Dharma.close(bais);
		}
		return obj;
	}

	/**
	 * Base64-decodes the text and deserializes it. Failures are rethrown as DharmaException,
	 * except the border case below, which yields null.
	 */
	private Object importSerializedObject(String avalue) {
		ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(avalue.getBytes()));
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(bais);
			Object obj = ois.readObject();
			return obj;
		} catch (InvalidClassException ice) {
			// serialized borders whose class version no longer matches are dropped
			if (ice.getMessage().startsWith("javax.swing.border.AbstractBorder;")) {
				return null;
			}
			throw new DharmaException(ice);
		} catch (IOException e) {
			throw new DharmaException(e);
		} catch (ClassNotFoundException e) {
			throw new DharmaException(e);
		} finally {
			Dharma.close(ois);
			Dharma.close(bais);
		}
	}

	/**
	 * The public import entry point. Refs still queued for the external factory are handed over
	 * here but not run; resolveRefs() runs them.
	 */
	@Override
	public IDharmaXMLSerializable importFromXML(Element element) throws IOException {
		IDharmaXMLSerializable obj = importElement(element);

		// resolve any internal references first (e.g. references done by path)
		internalResolverFactory.resolveRefs();

		// then flush the external factory with references that couldn't be resolved internally. 
		for (IDharmaRefResolver resolver : externalResolvers) {
			externalResolverFactory.addResolver(resolver);
		}
		// Clearing stops a later import from adding the same resolvers again.
		externalResolvers.clear();
		return obj;
	}

	/**
	 * Requires a node element. An unknown type logs a warning and returns null. With an id and an
	 * IDharmaObject class, an object already imported under that uuid is reused. Otherwise the
	 * external factory supplies the instance for that id and class. In persistence mode,
	 * grid-shared objects are filled while holding their monitor.
	 */
	@SuppressWarnings({ "unchecked" })
	private IDharmaXMLSerializable importElement(Element element) throws IOException {
		if (!toXML(XmlElements.node).equals(element.getName())) {
			throw new DharmaException(Dharma.msg("Dharma.repo.DharmaXMLSerializer.UnexpectedElementError") + element);
		}
		String type = element.attributeValue(XmlAttributes.type.xml);
		DharmaClassInfo dci = DharmaClassRegistry.sharedInstance().getInfo(type);
		if (dci == null) {
			_log.warn("Unable to create object for node: " + element + " no mapping for type: " + type);
			return null;
		}
		String id = element.attributeValue(XmlAttributes.id.xml);
		IDharmaXMLSerializable obj = null;
		if (id != null && IDharmaObject.class.isAssignableFrom(dci.getClazz())) {
			obj = (IDharmaXMLSerializable) objectXRef.get(id);
		}
		if (obj == null) {
			obj = externalResolverFactory.getObject(id, dci.getClazz());
		}
		if (forPersistence) {
			if ((obj instanceof IDharmaObject) && (((IDharmaObject) obj).isGridShared())) {
				synchronized (obj) {
					importFromXML(obj, element);
				}
			} else {
				importFromXML(obj, element);
			}
		} else {
			importFromXML(obj, element);
		}
		return obj;
	}

	/**
	 * Sets one relationship value. For a ref between IDharmaObjects, an idref is looked up in
	 * objectXRef. Only when idref is absent are pathref and then path read, so an unknown idref
	 * keeps its idref text as refValue. If the ref is unresolved, a resolver is queued, external
	 * or internal per the relationship, and the method returns without setting anything. Inline
	 * children must be a node, map, collection, or an array the class info expects; anything else
	 * throws.
	 */
	private void importChild(IDharmaXMLSerializable parent, DharmaClassInfo info, DharmaRelationship dc, Element ce) {
		Object childObject = null;
		if (isRef(ce) && IDharmaObject.class.isAssignableFrom(parent.getClass())
				&& IDharmaObject.class.isAssignableFrom(dc.type())) {
			Object refValue = null;
				refValue = ce.attributeValue(XmlAttributes.idref.xml);
				if (refValue != null) {
					childObject = (IDharmaObject) objectXRef.get(refValue);
				}
				if (refValue == null) {
					refValue = ce.attributeValue(XmlAttributes.pathref.xml);
				}
				if (refValue == null) {
					refValue = ce.attributeValue(XmlAttributes.path.xml);
				}
			if (childObject == null) {
				if (dc.isExternalRef()) {
					IDharmaRefResolver resolver = externalResolverFactory.createChildResolver((IDharmaObject) parent, refValue, dc,
							info);
					externalResolvers.add(resolver);
				} else {
					IDharmaRefResolver resolver = internalResolverFactory.createChildResolver((IDharmaObject) parent, refValue, dc,
						info);
					internalResolverFactory.addResolver(resolver);					
				}
				return;
			}
		}
		if (childObject == null) {
			if (isNode(ce)) {
				try {
					childObject = importElement(ce);
				} catch (IOException ioe) {
					throw new DharmaException(Dharma.msg("Dharma.repo.DharmaXMLSerializer.ImportError"), ioe);
				}
			} else if (isMap(ce)) {
				Map m = info.createMap(getBooleanAttribute(ce, XmlAttributes.ordered.xml));
				importMap(m, ce, dc);
				childObject = m;
			} else if (isCollection(ce)) {
				Collection c = info.createCollection(ce.attributeValue(XmlAttributes.type.xml),
						getBooleanAttribute(ce, XmlAttributes.ordered.xml));
				importCollection(c, ce, dc);
				childObject = c;
			} else if (!info.isArray(dc)) {
				throw new DharmaException(Dharma.msg("Dharma.repo.DharmaXMLSerializer.IllegalElementError") + ce);
			} else {
				childObject = importArray(ce, dc);
			}
		}
		info.setChildValue(parent, dc, childObject);
	}

	/**
	 * A missing attribute gives Boolean.valueOf(null), which is false.
	 */
	private boolean getBooleanAttribute(Element ce, String attr) {
		return Boolean.valueOf(ce.attributeValue(attr));
	}

	@SuppressWarnings("unchecked")
	private Object importComponent(Object parent, Element ce, Object key, int idx, DharmaRelationship relationship) {
		Object childObject = null;
		if (isRef(ce)) {
			Object refValue = ce.attributeValue(XmlAttributes.idref.xml);
			if (refValue != null) {
				childObject = (IDharmaObject) objectXRef.get(refValue);
			}
			if (refValue == null) {
				refValue = ce.attributeValue(XmlAttributes.pathref.xml);
			}
			if (refValue == null) {
				refValue = ce.attributeValue(XmlAttributes.path.xml);
			}
			if (childObject == null) {
				IDharmaRefResolver resolver;
				if (relationship != null && !relationship.isExternalRef()) {
					resolver = internalResolverFactory.createComponentResolver(parent, refValue, key, idx);
					internalResolverFactory.addResolver(resolver);					
				} else {
					resolver = externalResolverFactory.createComponentResolver(parent, refValue, key, idx);
					externalResolvers.add(resolver);
				}
				return resolver;
			}
		}
		if (childObject == null) {
			if (isNode(ce)) {
				try {
					childObject = importElement(ce);
				} catch (IOException ioe) {
					throw new DharmaException(Dharma.msg("Dharma.repo.DharmaXMLSerializer.ImportError"), ioe);
				}
			} else if (isMap(ce)) {
				Map m = createMap(getBooleanAttribute(ce, XmlAttributes.ordered.xml));
				importMap(m, ce, relationship);
				childObject = m;
			} else if (isCollection(ce)) {
				Collection c = createCollection(getBooleanAttribute(ce, XmlAttributes.ordered.xml), ce.attributeValue(XmlAttributes.type.xml));
				importCollection(c, ce, relationship);
				childObject = c;
			} else if (!isArray(ce)) {
				throw new DharmaException(Dharma.msg("Dharma.repo.DharmaXMLSerializer.IllegalElementError") + ce);
			} else {
				childObject = importArray(ce, relationship);
			}
		}
		return childObject;
	}

	@SuppressWarnings("unchecked")
	private Map createMap(boolean ordered) {
		if (ordered) {
			return new LinkedHashMap();
		} else {
			return new HashMap();
		}
	}

	/**
	 * "*nil*" keys become null again. Each entry's first element is a value element or a
	 * component. Entries use index -1 because they are identified by key.
	 */
	public void importMap(Map m, Element mapElement, DharmaRelationship relationship) {
		Iterator eentriesIter = mapElement.elementIterator(toXML(XmlElements.mapentry));
		while (eentriesIter.hasNext()) {
			Element mee = (Element) eentriesIter.next();
			String key = mee.attributeValue("key");
			if (key.equals("*nil*"))
				key = null;
			Element valueElement = (Element) mee.elements().get(0);
			if (isValue(valueElement)) {
				m.put(key, importValue(valueElement));
			} else {
				Object component = importComponent(m, valueElement, key, -1, relationship);
				m.put(key, component);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Collection createCollection(boolean ordered, String collType) {
		if (collType == null || DharmaClassInfo.CollectionTypes.list.name().equals(collType)) {
			if (ordered) {
				return new LinkedList();
			} else {
				return new ArrayList();
			}
		} else if (DharmaClassInfo.CollectionTypes.set.name().equals(collType)) {
			if (ordered) {
				return new LinkedHashSet();
			} else {
				return new HashSet();
			}
		}
		throw new DharmaException(Dharma.msg("Dharma.repo.DharmaXMLSerializer.UnknownCollectionTypeError") + collType);
	}

	@SuppressWarnings("unchecked")
	private void importCollection(Collection c, Element collectionElement, DharmaRelationship relationship) {
		Iterator iter = collectionElement.elementIterator();
		int idx = 0;
		while (iter.hasNext()) {
			Element ce = (Element) iter.next();
			if (isValue(ce)) {
				c.add(importValue(ce));
			} else {
				Object component = importComponent(c, ce, null, idx, relationship);
				c.add(component);
			}
			idx++;
		}
	}

	@SuppressWarnings({ "unchecked" })
	private Object importArray(Element arrayElement, DharmaRelationship relationship) {
		int arraySize = CollectionUtils.size(arrayElement.elements());
		String elementType = arrayElement.attributeValue(XmlAttributes.elementType.xml);
		Class componentType = null;
		if (getValueType(elementType) != null) {
			componentType = getValueType(elementType).javaType;
		} else {
			DharmaClassInfo elementInfo = getInfo(elementType);
			if (elementInfo == null) {
				try {
					componentType = Class.forName(elementType);
				} catch (Throwable t) {
					throw new DharmaException(Dharma.msg("Dharma.repo.DharmaXMLSerializer.UnknownArrayElementTypeError"));
				}
			} else {
				componentType = elementInfo.getClazz();
			}
		}
		Object array = Array.newInstance(componentType, arraySize);
		Iterator iter = arrayElement.elementIterator();
		int idx = 0;
		while (iter.hasNext()) {
			Element ce = (Element) iter.next();
			if (isValue(ce)) {
				Array.set(array, idx, importValue(ce));
			} else {
				Object component = importComponent(array, ce, null, idx, relationship);
				Array.set(array, idx, component);
			}
			idx++;
		}
		return array;
	}

	/**
	 * Serialized content wins over any type attribute. A missing or unknown type is read as a
	 * String. ENUM needs a loadable enumtype class; otherwise a warning is logged and null is
	 * returned.
	 */
	private Object importValue(Element e) {
		Attribute ioAttr = e.attribute("io");
		String avalue = e.getText();
		if (ioAttr != null && ioAttr.getValue().equals("serialized")) {
			return importSerializedObject(avalue);
		}
		XmlValueTypes valueType = getValueType(e.attributeValue(XmlAttributes.type.xml));
		Class<?> type = null;
		if (valueType == null) {
			type = XmlValueTypes.STRING.javaType;
		} else if (valueType == XmlValueTypes.ENUM) {
			String typeClass = e.attributeValue(XmlAttributes.enumtype.xml);
			if (typeClass != null) {
				try {
					type = Class.forName(typeClass);
				} catch (ClassNotFoundException e1) {
					_log.warn("Enum class " + typeClass + " not found", e1);
				}
			} else {
				_log.warn("No enumtype attribute found for ENUM value " + e.getName());
			}
		} else {
			type = valueType.javaType;
		}
		if (type != null) {
			return fromString(e.getText(), type);
		} else {
			return null;
		}
	}

	/**
	 * Runs the external factory's resolvers, including those handed over by
	 * importFromXML(Element).
	 */
	public void resolveRefs() {
		externalResolverFactory.resolveRefs();
	}

	/**
	 * Records the element for obj. If createRef already gave obj an id, the id is stamped here.
	 * createRef covers the opposite order, where the element already exists when the id is
	 * created.
	 */
	private Element addMappedElement(Object obj, Element parent, String name) {
		Element e = parent.addElement(name);
		elementMap.put(obj, e);
		Object ref = objectXRef.get(obj);
		if (ref != null) { // TODO: create ref if none exists so we can reproduce same xml if
			// we import this xml later (Maybe not always).
			e.addAttribute(XmlAttributes.id.xml, ref.toString());
		}
		return e;
	}

	/**
	 * Looks a constant up by name. An unknown or null name gives null.
	 */
	private XmlValueTypes getValueType(String valTypeStr) {
		XmlValueTypes vtype = null;
		try {
			vtype = XmlValueTypes.valueOf(valTypeStr);
		} catch (IllegalArgumentException iae) {
			// not a known value type
		} catch (NullPointerException npe) {
			// no type given
		}
		return vtype;
	}

	/**
	 * An enum class maps to ENUM. Otherwise the class must equal a javaType exactly, and anything
	 * else maps to OBJECT.
	 */
	private XmlValueTypes getValueType(Class<?> c) {
		if (c.isEnum())
			return XmlValueTypes.ENUM;
		for (XmlValueTypes vt : XmlValueTypes.values()) {
			if (vt.javaType == c) {
				return vt;
			}
		}
		return XmlValueTypes.OBJECT;
	}

	private boolean isValue(Element e) {
		return toXML(XmlElements.value).equals(e.getName());
	}

	@SuppressWarnings({ "unchecked", "unchecked" })
	private String toString(Object obj, Class<?> type) {
		if (type.isPrimitive() || type == Boolean.class || type == Byte.class || type == Character.class
				|| type == Short.class || type == Integer.class || type == Float.class || type == Double.class
				|| type == Long.class) {
			return String.valueOf(obj);
		} else if (type == String.class) {
			if (obj == null)
				return "*nil*"; // XXX should perhaps make this configurable
			return String.valueOf(obj);
		} else if (obj instanceof DharmaLazyObject) {
			String s = ((DharmaLazyObject) obj).exportObject();
			if (s == null)
				return "";
			else
				return s;
		} else if (obj.getClass().isEnum()) {
			return obj.toString();
		} else if (IStringSerializable.class.isAssignableFrom(type)) {
			return ((IStringSerializable) obj).toString();
		}
		return null;
	}

	/**
	 * Inverse of toString for a known target type. A char takes only the first character, and
	 * empty text gives '\0'. Numbers are parsed with valueOf. A blank lazy object becomes an empty
	 * one. An IStringSerializable is built with its no-argument constructor and then given the
	 * text. Anything else is parsed by XStream.
	 */
	private Object fromString(String s, Class<?> type) {
		if (type == Boolean.class || type == Boolean.TYPE) {
			return Boolean.valueOf(s);
		} else if (type == Byte.class || type == Byte.TYPE) {
			return Byte.valueOf(s);
		} else if (type == Character.class || type == Character.TYPE) {
			if (s.length() == 0)
				return (char) 0;
			else
				return s.charAt(0);
		} else if (type == Short.class || type == Short.TYPE) {
			return Short.valueOf(s);
		} else if (type == Integer.class || type == Integer.TYPE) {
			return Integer.valueOf(s);
		} else if (type == Float.class || type == Float.TYPE) {
			return Float.valueOf(s);
		} else if (type == Double.class || type == Double.TYPE) {
			return Double.valueOf(s);
		} else if (type == Long.class || type == Long.TYPE) {
			return Long.valueOf(s);
		} else if (type == String.class) {
			return s;
		} else if (type == DharmaLazyObject.class) {
			if (s.trim().equals("")) {
				return new DharmaLazyObject();
			} else {
				return new DharmaLazyObject(s);
			}
		} else if (type.isEnum()) {
			// For each constant in declaration order, EnumMatching.matches is tried before
			// toString equality. If no constant matches, a DharmaException is thrown.
			for (Object constant : type.getEnumConstants()) {
				if (constant instanceof EnumMatching && ((EnumMatching) constant).matches(s)) {
					return constant;
				}
				if (constant.toString().equals(s)) {
					return constant;
				}
			}
			throw new DharmaException(Dharma.msg("Dharma.repo.DharmaXMLSerializer.DecodeError", type.getName(), s, type));
		} else if (IStringSerializable.class.isAssignableFrom(type)) {
			IStringSerializable obj = (IStringSerializable) BeanUtils.invokeConstructor(type);
			obj.fromString(s);
			return obj;
		} else {
			return fromXStream(s);
		}
	}

	/**
	 * Creates this serializer's XStream once, on first use, under a class-wide lock.
	 */
	private XStream _getXStream() {
		if (_xs == null) {
			synchronized (DharmaXMLSerializer.class) {
				if (_xs == null) {
					_xs = new XStream();
					_xs.setMode(1002);
				}
			}
		}
		return _xs;
	}

	private Object fromXStream(String sv) {
		if (sv == null)
			return null;
		XStream xs = _getXStream();
		return xs.fromXML(sv);
	}

	private String toXML(XmlElements elem) {
		return elem.xml;
	}

	/**
	 * Clears elementMap so elements from an earlier document are not given ids. objectXRef and the
	 * counter are kept. The object's node is written under a fresh "root" element.
	 */
	@Override
	public void write(IDharmaObject o, XMLStore out, boolean prettyXml) throws IOException {
		elementMap.clear();
		Document doc = createNodeDocument();
		exportToXML(o, doc.getRootElement());
		out.write(doc, prettyXml);
	}

	@Override
	public IDharmaObject read(XMLStore store) throws IOException {
		Document doc = store.read(false);
		IDharmaObject o = (IDharmaObject) importFromXML(doc.getRootElement().element("node"));
		return o;
	}

	/**
	 * Fills an existing object rather than obtaining one through importElement, so the node's id
	 * does not choose the target. Refs are then handled in the same order as
	 * importFromXML(Element).
	 */
	private void read(IDharmaObject object, XMLStore store) throws IOException {
		Document doc = store.read(false);
		importFromXML(object, doc.getRootElement().element("node"));
		internalResolverFactory.resolveRefs();
		for (IDharmaRefResolver resolver : externalResolvers) {
			externalResolverFactory.addResolver(resolver);
		}
		externalResolvers.clear();
	}

	/**
	 * Writes to an in-memory store and decodes the bytes as UTF-8.
	 */
	public String writeString(IDharmaObject object) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream(8192);
		XMLStore store = new XMLStore() {
			@Override
			public String getXMLSourceName() throws IOException {
				return "";
			}

			@Override
			protected InputStream getInputStream() throws IOException {
				return null;
			}

			@Override
			protected OutputStream getOutputStream() throws IOException {
				return os;
			}

		};
		write(object, store, false);
		return os.toString("UTF-8");
	}

	/**
	 * Reads from the string's UTF-8 bytes into an existing object.
	 */
	private void read(IDharmaObject object, final String string) throws IOException {
		ByteArrayInputStream is = new ByteArrayInputStream(string.getBytes("UTF-8"));
		XMLStore store = new XMLStore() {
			@Override
			public String getXMLSourceName() throws IOException {
				return string;
			}

			@Override
			protected InputStream getInputStream() throws IOException {
				return is;
			}

			@Override
			protected OutputStream getOutputStream() throws IOException {
				return null;
			}

		};
		read(object, store);
	}

	/**
	 * Reads from the string's UTF-8 bytes into a new object chosen by importElement.
	 */
	private IDharmaObject read(final String string) throws IOException {
		ByteArrayInputStream is = new ByteArrayInputStream(string.getBytes("UTF-8"));
		XMLStore store = new XMLStore() {
			@Override
			public String getXMLSourceName() throws IOException {
				return string;
			}

			@Override
			protected InputStream getInputStream() throws IOException {
				return is;
			}

			@Override
			protected OutputStream getOutputStream() throws IOException {
				return null;
			}

		};
		return read(store);
	}

	/**
	 * Copies by writing fromObject to a string and reading it into toObject. External refs are
	 * then resolved. Export and import share this instance's objectXRef.
	 */
	public void copyObject(IDharmaObject fromObject, IDharmaObject toObject) throws IOException {
		String fromString = writeString(fromObject);
		read(toObject, fromString);
		resolveRefs();
	}

	/**
	 * Same round trip, but the copy is a new object from importElement.
	 */
	public IDharmaObject copyObject(IDharmaObject fromObject) throws IOException {
		String fromString = writeString(fromObject);
		IDharmaObject object = read(fromString);
		resolveRefs();
		return object;
	}

	/**
	 * Lets an enum constant accept alternative text in fromString. This is checked before toString
	 * equality.
	 */
	public interface EnumMatching {
		public boolean matches(String varyingEnumStringRepresentation);
	}

	/**
	 * The root is always named "root", and read looks for the node directly beneath it.
	 */
	private Document createNodeDocument() {
		Element rootElement = DocumentHelper.createElement("root");
		handleRootElementAttributes(rootElement);
		return DocumentHelper.createDocument(rootElement);
	}

	/**
	 * Hook for subclasses to add attributes to the root. By default it adds nothing.
	 */
	protected void handleRootElementAttributes(Element rootElement) {
	};

}
