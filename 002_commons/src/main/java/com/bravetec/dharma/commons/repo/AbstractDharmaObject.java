package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.model.IDharmaTreeObject;
import com.bravetec.dharma.commons.oge.IObjectGraphEditing;
import com.bravetec.dharma.commons.oge.IObjectGraphEditor;
import com.bravetec.dharma.commons.oge.ObjectGraphEditorFactory;
import com.bravetec.dharma.commons.oge.annotations.EntityAttribute;
import com.bravetec.dharma.commons.oge.annotations.Identity;
import com.bravetec.dharma.commons.oge.annotations.ToOne;
import com.bravetec.dharma.commons.repo.annotations.DharmaAttribute;
import com.bravetec.dharma.commons.repo.annotations.DharmaRelationship;
import com.bravetec.dharma.commons.repo.annotations.DharmaUI;
import com.bravetec.dharma.commons.repo.sync.Change;
import com.bravetec.dharma.commons.security.ACL;
import com.bravetec.dharma.commons.security.AclUtils;
import com.bravetec.dharma.commons.security.IDharmaAuthentication;
import com.bravetec.dharma.commons.security.IGroup;
import com.bravetec.dharma.commons.security.Permissions;
import com.bravetec.dharma.commons.security.SecurityException;
import com.bravetec.dharma.commons.util.ArrayUtils;
import com.bravetec.dharma.commons.util.BeanUtils;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.dharma.commons.util.UUIDUtil;
import com.jgoodies.binding.beans.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.lucene.document.Document;
import org.dom4j.Element;

/**
 * Base class for {@link IDharmaObject} implementations.
 */
@SuppressWarnings({ "unused" })
public abstract class AbstractDharmaObject extends Model implements Serializable, IDharmaObject, IObjectGraphEditing {

    private static final long serialVersionUID = 5793318111159316743L;

    static final int REF_UUID = 0x1;
    static final int REF_PATH = 0x1 << 1;
    static final int REF_ALL = REF_UUID | REF_PATH;

    @DharmaAttribute(name = "uuid")
    @DharmaUI(isEditable = false)
    @Identity
    protected String uuid;

    @DharmaAttribute(name = "modifiedTimestamp")
    @DharmaUI(isEditable = false)
    @Identity
    private long modifiedTimestamp;

    @DharmaAttribute(name = "dharmaVersion")
    @DharmaUI(isEditable = false)
    @ToOne(copyType = "deep")
    protected Version dharmaVersion;

    @DharmaRelationship(name = "dharmaParent", isRef = true, isExternalRef = true, isParent = true, persist = false, type = IDharmaObject.class)
    @DharmaUI(isEditable = false)
    @ToOne(copyType = "shallow")
    protected transient IDharmaObject dharmaParent;

    @DharmaAttribute(name = "last_modified_by")
    @EntityAttribute
    @Identity
    private String lastModifiedBy = "admin";

    @DharmaAttribute(name = "dharmaParentUuid")
    @EntityAttribute
    @Identity
    private String dharmaParentUuid;

    /**
     * Public default Constructor.
     * 
     */
    public AbstractDharmaObject() {
        this.setDharmaUuid(UUIDUtil.getNewUUID().toString());
        modifiedTimestamp = System.currentTimeMillis();
    }

    public DharmaClassInfo getClassInfo() {
        return DharmaClassRegistry.sharedInstance().getInfo(getClass());
    }

    private static void generateUUID(AbstractDharmaObject inst) {
        inst.uuid = UUIDUtil.getNewUUID().toString();
    }

    public static String generateUUID() {
        return UUIDUtil.getNewUUID().toString();
    }

    /**
     * Set an attribute by it's property name
     * <p>
     * Note that the method calls {@link #firePropertyChange(String, Object, Object)}
     * so that the UI can update as appropriate
     * </p>
     * 
     * 
     * @param attrName The name of the attribute
     * @param newValue The value to set
     * @throws DharmaException
     */
    protected void setAttributeValue(final String attrName, Object newValue) {

        DharmaClassInfo info = getClassInfo();
        DharmaAttribute attribute = info.getAttributeForProperty(attrName);

        if (attribute == null) {
            throw new DharmaException(
                    Dharma.msg("Dharma.repo.AbstractDharmaObject.CantFindPropertyError", attrName, this));
        }

        Object oldValue = info.getFieldValue(this, attribute);

        info.setFieldValue(this, attribute, newValue);

        firePropertyChange(attrName, oldValue, newValue);
    }

    /**
     * Get an attribute by it's property name.
     * 
     * 
     * @param attrName The name of the attribute
     * @throws DharmaException
     */
    public Object getAttributeValue(final String attrName) {

        DharmaClassInfo info = getClassInfo();
        DharmaAttribute attribute = info.getAttributeForProperty(attrName);

        if (attribute == null) {
            throw new DharmaException(
                    Dharma.msg("Dharma.repo.AbstractDharmaObject.CantFindPropertyError", attrName, this));
        }

        return info.getFieldValue(this, attribute);
    }

    /**
     * {@inheritDoc}
     * <p>
     * This default implementation returns the object's uuid.
     * </p>
     */
    public String getDharmaName() {
        return getDharmaUuid();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This default implementation does not support setting a name.
     * </p>
     */
    public void setDharmaName(final String name) {
        throw new UnsupportedOperationException(
                Dharma.msg("Dharma.repo.AbstractDharmaObject.UnsupportedOperationError"));
    }

    /**
     * {@inheritDoc}
     * 
     * @return this objects UUID
     */
    public String getDharmaUuid() {
        return uuid;
    }

    /**
     * {@inheritDoc}
     * 
     * @param uuid The identity that this DharmaObject should set
     */
    public synchronized void setDharmaUuid(final String uuid) {
        this.uuid = uuid;
    }

    /**
     * Returns the current "in-memory" parent object. Nothing is read from the persistent store; the value only
     * changes when it is set via {@link #setDharmaParentObject(IDharmaObject)}.
     * 
     * @return this object's parent DharmaObject
     */
    public IDharmaObject getDharmaParentObject() {
        return dharmaParent;
    }

    public String getParentUuid() {

        if (dharmaParentUuid != null) {
            return dharmaParentUuid;
        }

        if (getDharmaParentObject() != null) {
            return getDharmaParentObject().getDharmaUuid();
        }

        return null;
    }

    /**
     * Sets the in-memory parent object and, for a non-null parent, remembers its uuid. This is the inverse
     * of {@link #getDharmaParentObject()}. Nothing is persisted.
     * 
     * @param parent Parent dharma object to set
     * @see #getDharmaParentObject()
     */
    public void setDharmaParentObject(final IDharmaObject parent) {
        this.dharmaParent = parent;
        if (parent != null) {
            this.dharmaParentUuid = parent.getDharmaUuid();
        }
    }

    /**
     * Determines whether the passed in object is a descendant of the receiver, i.e. whether the receiver
     * appears among the ancestors of the passed in object.
     * 
     * @param obj the possible descendant
     * @return true iff the receiver is an ancestor of the parameter
     */
    public boolean isDescendant(final IDharmaObject obj) {
        boolean result = false;

        if (null != obj) {
            IDharmaObject o = obj.getDharmaParentObject();
            while (o != null) {
                if (StringUtils.equals(this.getDharmaUuid(), o.getDharmaUuid())) {
                    result = true;
                    break;
                }
                o = o.getDharmaParentObject();
            }
        }
        return result;
    }

    /**
     * Returns the children of this object. This default implementation returns an empty list.
     * 
     * @param conn current connection needed to get children
     * @return a {@link List} of the children
     * @throws PersistenceException if there was an error getting the children
     */
    public List<IDharmaTreeObject> getDharmaChildren(Connection conn) throws PersistenceException {
        return new ArrayList<>();
    }

    /**
     * Does nothing by default.
     */
    public void invalidateChildren() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearTransientData() {
    }

    /**
     * {@inheritDoc}
     * <p>
     * Creates a new {@link Version} if none is set yet.
     * </p>
     * 
     * @return this objects {@link Version} object
     */
    public synchronized Version getDharmaVersion() {
        if (dharmaVersion == null) {
            dharmaVersion = new Version();
        }
        return dharmaVersion;
    }

    /**
     * Sets a copy (latest revision and derivation) of the given version, or {@code null}.
     * 
     * @param dharmaVersion DharmaVersion passed into this object
     */
    public void setDharmaVersion(Version dharmaVersion) {

        if (dharmaVersion == null) {
            this.dharmaVersion = null;
        } else {
            this.dharmaVersion = new Version(dharmaVersion.getLatestRevision());
            this.dharmaVersion.setDerivation(dharmaVersion.getDerivation());
        }
    }

    public static boolean isSameVersion(Object obj1, Object obj2) {

        boolean sameVersion = false;
        if (obj1 instanceof IDharmaObject && obj2 instanceof IDharmaObject && StringUtils
                .equals(((IDharmaObject) obj1).getDharmaUuid(), ((IDharmaObject) obj2).getDharmaUuid())) {
            if (((IDharmaObject) obj1).getDharmaVersion().isEqualTo(((IDharmaObject) obj2).getDharmaVersion())) {
                sameVersion = true;
            }
        }
        return sameVersion;
    }

    /**
     * Returns the last modified timestamp for this object.
     * 
     */
    public long getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    /**
     * Sets the last modified timestamp for this object.
     * 
     */
    public void setModifiedTimestamp(long modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }

    /**
     * Mark this as having been changed. This does the following:
     * <ul>
     * <li>increments the {@link #dharmaVersion}
     * <li>set the {@link #modifiedTimestamp} to {@link System#currentTimeMillis()}
     * <li>records the given user as the last modifier
     * </ul>
     * 
     */
    public void markChanged(String repositoryId, String user, String commitUuid, boolean minorIncrement) {

        if (dharmaVersion == null) {
            dharmaVersion = new Version();
        }

        dharmaVersion.increment(repositoryId, commitUuid, minorIncrement);

        modifiedTimestamp = System.currentTimeMillis();

        lastModifiedBy = user;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Default implementation which just calls {@link #getDharmaPath(IDharmaObject)} with {@code this}.
     * </p>
     * 
     * @return this object's Dharma path
     */
    public String getDharmaPath() {
        return AbstractDharmaObject.getDharmaPath(this);
    }

    /**
     * Method for getting the "unix file system" path for a dharmaObject.
     * 
     * @param object The dharma object to build the path for
     * @return a {@link String} that represents the path of the object in the repository
     */
    public static String getDharmaPath(final IDharmaObject object) {
        StringBuilder path = new StringBuilder();

        Set<String> visited = new HashSet<String>();

        IDharmaObject obj = object;

        while (obj != null) {
            if (obj == obj.getDharmaParentObject()) {
                break;
            }

            path.insert(0, "/" + obj.getDharmaName());
            visited.add(obj.getDharmaUuid());
            obj = obj.getDharmaParentObject();
            // stop on parent cycles
            if ((obj != null) && visited.contains(obj.getDharmaUuid())) {
                break;
            }
        }
        String result = path.toString();
        if (!result.startsWith("/")) { // ROOT case
            result = "/" + result;
        }
        return result;
    }

    /**
     * Method for getting all references that need to be pulled from an object graph to persist or create a
     * snapshot.
     * 
     * @param object The dharma object to find the references for
     * @return a {@link Collection} of {@link IDharmaObject} that are referenced by the parameter
     */
    public static Collection<IDharmaObject> getEmbeddedReferences(final IDharmaObject object) {

        ArrayList<IDharmaObject> list = new ArrayList<IDharmaObject>();
        Stack<IDharmaObject> stack = new Stack<IDharmaObject>();

        stack.add(object);

        while (stack.size() != 0) {
            IDharmaObject o = stack.pop();

            if ((o != object) && !list.contains(o)) {
                list.add(o);
            }

            DharmaClassInfo info = DharmaClassInfo.getClassInfo(o);
            if (info == null) {
                continue;
            }

            for (DharmaRelationship relationship : info.getEmbededRelationships()) {
                Object child = info.getChildValue(o, relationship);
                if (child == null) {
                    continue;
                }
                if (child instanceof IDharmaObject) {
                    stack.push((IDharmaObject) child);
                }
                if (child instanceof Map<?, ?>) {
                    for (Object item : ((Map<?, ?>) child).values()) {
                        if (item instanceof IDharmaObject) {
                            stack.push((IDharmaObject) item);
                        }
                    }
                } else if (child instanceof Collection<?>) {
                    for (Object item : ((Collection<?>) child)) {
                        if (item instanceof IDharmaObject) {
                            stack.push((IDharmaObject) item);
                        }
                    }
                } else if (ArrayUtils.isArray(child)) {
                    for (Object item : (Object[]) child) {
                        if (item instanceof IDharmaObject) {
                            stack.push((IDharmaObject) item);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Method for getting all external references that need to be pulled from an object graph to persist or
     * create a snapshot.
     * 
     * @param object The dharma object to find the references for
     * @return a {@link Collection} of {@link DharmaPathReference} that are referenced by the parameter
     */
    public static Collection<DharmaPathReference> getExternalPathReferences(final IDharmaObject object) {
        Set<IDharmaObject> visited = new HashSet<IDharmaObject>();

        Collection<DharmaPathReference> list = new ArrayList<DharmaPathReference>();
        Stack<IDharmaObject> stack = new Stack<IDharmaObject>();

        stack.add(object);

        boolean first = true;

        while (stack.size() != 0) {
            IDharmaObject o = stack.pop();
            visited.add(o);

            DharmaClassInfo info = DharmaClassInfo.getClassInfo(o);

            if (info == null) {
                continue;
            }

            // the attributes of the starting object are only read on its first visit
            if (first || (o != object)) {
                for (DharmaAttribute attribute : info.getAttributeDefs()) {
                    Object value = info.getFieldValue(o, attribute);
                    if (value instanceof DharmaPathReference) {
                        DharmaPathReference ref = (DharmaPathReference) value;
                        if (ref != null) {
                            list.add(ref);
                        }
                    }
                }
            }

            for (DharmaRelationship relationship : info.getChildRelationships()) {
                Object child = info.getChildValue(o, relationship);
                if (child == null) {
                    continue;
                }
                if ((child instanceof IDharmaObject)) {
                    if (!visited.contains(child)) {
                        if (child instanceof DharmaPathReference) {
                            list.add((DharmaPathReference) child);
                        }

                        if (((IDharmaObject) child).shouldIndex(false)) {
                            if (relationship.isExternalRef()
                                    && (relationship.refType() == DharmaRelationship.REF_TYPE.PATH)) {
                                list.add(new DharmaPathReference(((IDharmaObject) child).getDharmaPath()));
                            }
                        }

                        // we dont want to include external references, just embedded ones.
                        if (!relationship.isRef()) {
                            stack.push((IDharmaObject) child);
                        }
                    }
                }

                if (child instanceof Map<?, ?>) {
                    for (Object item : ((Map<?, ?>) child).values()) {
                        if ((item instanceof IDharmaObject) && !visited.contains(item)) {
                            if (item instanceof DharmaPathReference) {
                                list.add((DharmaPathReference) item);
                            }

                            if (((IDharmaObject) item).shouldIndex(false)) {
                                if (relationship.isExternalRef()
                                        && (relationship.refType() == DharmaRelationship.REF_TYPE.PATH)) {
                                    list.add(new DharmaPathReference(((IDharmaObject) item).getDharmaPath()));
                                }
                            }

                            // we dont want to include external references, just embedded ones.
                            if (!relationship.isRef()) {
                                stack.push((IDharmaObject) item);
                            }
                        }
                    }
                } else if (child instanceof Collection<?>) {
                    for (Object item : ((Collection<?>) child)) {
                        if ((item instanceof IDharmaObject) && !visited.contains(item)) {
                            if (item instanceof DharmaPathReference) {
                                list.add((DharmaPathReference) item);
                            }

                            if (((IDharmaObject) item).shouldIndex(false)) {
                                if (relationship.isExternalRef()
                                        && (relationship.refType() == DharmaRelationship.REF_TYPE.PATH)) {
                                    list.add(new DharmaPathReference(((IDharmaObject) item).getDharmaPath()));
                                }
                            }

                            // we dont want to include external references, just embedded ones.
                            if (!relationship.isRef()) {
                                stack.push((IDharmaObject) item);
                            }
                        }
                    }
                } else if (ArrayUtils.isArray(child)) {
                    for (Object item : (Object[]) child) {
                        if ((item instanceof IDharmaObject) && !visited.contains(item)) {

                            if (item instanceof DharmaPathReference) {
                                list.add((DharmaPathReference) item);
                            }

                            if (((IDharmaObject) item).shouldIndex(false)) {
                                if (relationship.isExternalRef()
                                        && (relationship.refType() == DharmaRelationship.REF_TYPE.PATH)) {
                                    list.add(new DharmaPathReference(((IDharmaObject) item).getDharmaPath()));
                                }
                            }

                            // we dont want to include external references, just embedded ones.
                            if (!relationship.isRef()) {
                                stack.push((IDharmaObject) item);
                            }
                        }
                    }
                }
            }
            first = false;
        }

        return list;
    }

    /**
     * Method for getting the uuids of all external references that need to be pulled from an object graph to
     * persist or create a snapshot.
     * 
     * @param object The dharma object to find the references for
     * @return a {@link Collection} of the uuids that are referenced by the parameter
     */
    public static Collection<String> getExternalUuidReferences(final IDharmaObject object) {
        Set<String> list = new HashSet<String>();
        Stack<IDharmaObject> stack = new Stack<IDharmaObject>();

        stack.add(object);

        boolean first = true;

        while (stack.size() != 0) {
            IDharmaObject o = stack.pop();

            DharmaClassInfo info = DharmaClassInfo.getClassInfo(o);

            if (info == null) {
                continue;
            }

            // the attributes of the starting object are only read on its first visit
            if (first || (o != object)) {
                for (DharmaAttribute attribute : info.getAttributeDefs()) {
                    Object value = info.getFieldValue(o, attribute);
                    if (value instanceof DharmaUuidReference) {
                        DharmaUuidReference ref = (DharmaUuidReference) value;
                        if (ref != null) {
                            if (!list.contains(ref.getUuid())) {
                                list.add(ref.getUuid());
                            }
                        }
                    }
                }
            }

            for (DharmaRelationship relationship : info.getChildRelationships()) {
                Object child = info.getChildValue(o, relationship);
                if (child == null) {
                    continue;
                }
                if ((child instanceof IDharmaObject)) {
                    if (!list.contains(((IDharmaObject) child).getDharmaUuid())) {

                        if (((IDharmaObject) child).shouldIndex(false)) {
                            if (relationship.isExternalRef()
                                    && (relationship.refType() == DharmaRelationship.REF_TYPE.ID)
                                    && !(child instanceof DharmaPathReference)) {
                                list.add(((IDharmaObject) child).getDharmaUuid());
                            }
                        }
                    }

                    // we dont want to include external references, just embedded ones.
                    if (!relationship.isRef()) {
                        stack.push((IDharmaObject) child);
                    }
                }

                if (child instanceof Map<?, ?>) {
                    for (Object item : ((Map<?, ?>) child).values()) {
                        if (item instanceof IDharmaObject) {

                            if (!list.contains(((IDharmaObject) item).getDharmaUuid())) {

                                if (((IDharmaObject) item).shouldIndex(false)) {
                                    if (relationship.isExternalRef()
                                            && (relationship.refType() == DharmaRelationship.REF_TYPE.ID)
                                            && !(child instanceof DharmaPathReference)) {
                                        list.add(((IDharmaObject) item).getDharmaUuid());
                                    }
                                }
                            }

                            // we dont want to include external references, just embedded ones.
                            if (!relationship.isRef()) {
                                stack.push((IDharmaObject) item);
                            }
                        }
                    }
                } else if (child instanceof Collection<?>) {
                    for (Object item : ((Collection<?>) child)) {
                        if (item instanceof IDharmaObject) {

                            if (!list.contains(((IDharmaObject) item).getDharmaUuid())) {

                                if (((IDharmaObject) item).shouldIndex(false)) {
                                    if (relationship.isExternalRef()
                                            && (relationship.refType() == DharmaRelationship.REF_TYPE.ID)
                                            && !(child instanceof DharmaPathReference)) {
                                        list.add(((IDharmaObject) item).getDharmaUuid());
                                    }
                                }
                            }

                            // we dont want to include external references, just embedded ones.
                            if (!relationship.isRef()) {
                                stack.push((IDharmaObject) item);
                            }
                        }
                    }
                } else if (ArrayUtils.isArray(child)) {
                    for (Object item : (Object[]) child) {
                        if (item instanceof IDharmaObject) {
                            if (!list.contains(((IDharmaObject) item).getDharmaUuid())) {

                                if (((IDharmaObject) item).shouldIndex(false)) {
                                    if (relationship.isExternalRef()
                                            && (relationship.refType() == DharmaRelationship.REF_TYPE.ID)) {
                                        list.add(((IDharmaObject) item).getDharmaUuid());
                                    }
                                }
                            }

                            // we dont want to include external references, just embedded ones.
                            if (!relationship.isRef()) {
                                stack.push((IDharmaObject) item);
                            }
                        }
                    }
                }
            }
            first = false;
        }

        return list;
    }

    /**
     * Method for getting all the {@link IDharmaObject} instances that have <em>external</em> references
     * pointing at the passed in object. It combines the results of {@link Connection#getReferrersToUuid(String)}
     * for the object's uuid and {@link Connection#getReferrersToPath(String)} for the object's dharma path.
     * 
     * @param connection Connection currently connected to a repository and workspace
     * @param object     Object to return references to
     * @return a {@link List} of {@link IDharmaObject} with <em>external</em> references to the passed in
     *             object
     * @throws PersistenceException if there was some kind of IO error
     * 
     */
    public static List<IDharmaObject> getReferrers(Connection connection, IDharmaObject object)
            throws PersistenceException {
        List<IDharmaObject> l = new ArrayList<IDharmaObject>();
        l.addAll(connection.getReferrersToUuid(object.getDharmaUuid()));
        l.addAll(connection.getReferrersToPath(object.getDharmaPath()));
        return l;
    }

    /**
     * Request an object tell the oge whether it should copy fields.
     * 
     * @param oge the object graph copier calling the method
     * @return true iff fields should be copied via reflection
     */
    public boolean shouldCopyFields(final IObjectGraphEditor oge) {
        return true;
    }

    /**
     * Create a copy of this object.
     * 
     * @param oge the object graph copier calling the method
     * @return a new object like {@code this} via default constructor
     */
    public Object createCopy(final IObjectGraphEditor oge) {
        return BeanUtils.invokeConstructor(getClass());
    }

    /**
     * Receive message that the object graph copier did copy this object.
     * <p>
     * Gives the copy a new uuid.
     * </p>
     * 
     * @param copy the newly created copy instance
     * @param oge  the host object graph copier
     */
    public void didCopy(Object copy, final IObjectGraphEditor oge) {
        AbstractDharmaObject copyObject = (AbstractDharmaObject) copy;
        generateUUID(copyObject);
    }

    /**
     * Request an object tell the oge whether it should perform custom application of a graph that was also
     * touched for changes or deletetions.
     * <p>
     * Default implementation returns {@code false}
     * </p>
     * 
     * @param changed a reference to changed items
     * @param oge     the object graph copier calling the method
     * @return true iff this object has a custom apply
     */
    public boolean shouldCustomApply(Object changed, final IObjectGraphEditor oge) {
        return false;
    }

    /**
     * Perform a "custom" application of a changed object graph. This will only be called if
     * {@link #shouldCustomApply(Object, IObjectGraphEditor)} returned true
     * <p>
     * Default implementation returns null
     * </p>
     * 
     * @param changed a reference to changed items
     * @param oge     the object graph copier calling the method
     * @return the result of the custom application
     * @see #shouldCustomApply(Object, IObjectGraphEditor)
     */
    public Object apply(Object changed, final IObjectGraphEditor oge) {
        return null;
    }

    /**
     * Receive message that the object graph copier did apply changes in this object
     * <p>
     * By default, the impl is empty
     * </p>
     * 
     * @param changed a reference to changed items
     * @param oge     the host object graph copier
     */
    public void didApply(Object changed, final IObjectGraphEditor oge) {
    }

    /**
     * Clone this object using the OGE.
     * <p>
     * This uses the {@link ObjectGraphEditorFactory#createOGE()} method to clone via ObjectGraphEditing
     * methods
     * </p>
     * 
     * @return a cloned instance of {@code this}
     * 
     */
    @Override
    protected Object clone() {
        return ObjectGraphEditorFactory.createOGE().deepCopy(this);
    }

    @SuppressWarnings("unchecked")
    public static List<IDharmaObject> getDharmaChildrenRecursively(Connection conn, IDharmaObject object)
            throws PersistenceException {
        List<IDharmaObject> list = new ArrayList<IDharmaObject>();
        Stack<IDharmaObject> stack = new Stack<IDharmaObject>();
        stack.add(object);
        while (stack.size() > 0) {
            IDharmaObject o = stack.pop();
            for (IDharmaTreeObject dchild : o.getDharmaChildren(conn)) {
                list.add(dchild);
                stack.push(dchild);
            }
        }
        return list;
    }

    /**
     * Whether this object should be indexed.
     * <p>
     * This implementation returns {@code false}.
     * </p>
     * 
     * @param embedded whether the object is asked as an embedded object
     * @return whether this object should be indexed or not
     */
    public boolean shouldIndex(boolean embedded) {
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * @param serializer parent serializer
     * @param element    element to read from
     */
    public void readObject(IDharmaSerializer serializer, Element element) {
    }

    /**
     * {@inheritDoc}
     * 
     */
    public void writeObject(IDharmaSerializer serializer, Element parentElement) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation always returns {@code false}.
     * </p>
     * 
     * @return false
     */
    public boolean shouldSyncByPath() {
        return false;
    }

    /**
     * Class method for checking if an {@link Object} is synchronizable (by any means) It returns {@code true}
     * if the object is {@code null} since it makes most client code simpler.
     * 
     * @param object Object to check
     * @return whether it is synchronizable or not
     */
    public static boolean isSynchronizable(IDharmaObject object) {
        return ((object == null) || !DharmaClassInfo.isDharmaAnnotated(object.getClass())
                || DharmaClassInfo.getClassInfo(object).getDharmaClass().isSynchronizable());
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation returns an empty ACL.
     * </p>
     */
    @Override
    public ACL getACL() {
        return new ACL(new IGroup[] {}, new Permissions[] {});
    }

    /**
     * {@inheritDoc}
     * 
     */
    public void securityCheck(Change.ChangeType type, String oldXPath, Connection conn) throws SecurityException {
        // nothing to check for objects that are not secure
        if (!this.isSecure()) {
            return;
        }

        IDharmaAuthentication auth = conn.getCredentials();
        if (auth == null) {
            return;
        }

        IGroup[] userGroups = auth.getGroups();

        switch (type) {

            case ADD:
                // Readable: new dharmas
                _scReadable(this, userGroups);

                // writable: new dharmas
                _scWriteable(this, userGroups);

                // writable: new dharmas parent
                IDharmaObject parent = getDharmaParentObject();
                if (parent != null) {
                    _scWriteable(parent, userGroups);
                }
                break;

            case DELETE:

                // readable: obj being deleted
                _scReadable(this, userGroups);

                // writable: obj being deleted
                _scWriteable(this, userGroups);

                // writeable: if target obj is a child of another object, we also need to be able to write
                // parent

                parent = getDharmaParentObject();
                if (null != parent) {
                    _scWriteable(getDharmaParentObject(), userGroups);
                }
                break;

            case MODIFY:
                // readable: obj modifying itself
                _scReadable(this, userGroups);

                // writable: obj modifying itself
                _scWriteable(this, userGroups);
                break;

            case MOVE:
                // readable: obj moving
                _scReadable(this, userGroups);

                // writable: obj moving
                _scWriteable(this, userGroups);

                // writable: new parent object
                parent = getDharmaParentObject();
                if (parent != null) {
                    _scWriteable(parent, userGroups);
                }

                // writable: old parent object
                IDharmaObject oldParent = null;
                try {
                    oldParent = conn.getByPath(StringUtils.getParentPathComponent(oldXPath, '/'),
                            GetOptions.SECURE_NO_THROW);
                } catch (PersistenceException pe) {
                    throw new SecurityException(Dharma.msg("Dharma.repo.AbstractDharmaObject.PersistenceSecurityError"),
                            pe);
                }

                if (oldParent != null) {
                    _scWriteable(oldParent, userGroups);
                }

                break;

            case NONE:
                break;

            default:
                throw new IllegalStateException();
        }

    }

    private void _scReadable(IDharmaObject subject, IGroup[] groups) throws SecurityException {
        if (subject.isSecure()) {
            if (!AclUtils.checkACLs(subject.getACL(), groups, Permissions.PERMISSION.READ.val())) {
                throw new SecurityException(
                        Dharma.msg("Dharma.repo.AbstractDharmaObject.NotReadableException", subject.getDharmaPath()));
            }
        }
    }

    private void _scWriteable(IDharmaObject subject, IGroup[] groups) throws SecurityException {
        if (subject.isSecure()) {
            if (!AclUtils.checkACLs(subject.getACL(), groups, Permissions.PERMISSION.WRITE.val())) {
                throw new SecurityException(
                        Dharma.msg("Dharma.repo.AbstractDharmaObject.NotWritableException", subject.getDharmaPath()));
            }
        }
    }

    private void _scLinkable(IDharmaObject subject, IGroup[] groups) throws SecurityException {
        if (subject.isSecure()) {
            if (!AclUtils.checkACLs(subject.getACL(), groups, Permissions.PERMISSION.LINK.val())) {
                throw new SecurityException(
                        Dharma.msg("Dharma.repo.AbstractDharmaObject.NotLinkableException", subject.getDharmaPath()));
            }
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation returns true.
     * </p>
     */
    public boolean isSecure() {
        return true;
    }

    public void indexFields(LocalConnection connection, Document document) {
    }

    public String getLastModifiedBy() {
        return this.lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public String getLatestRevisionString() {
        if (this.dharmaVersion != null) {
            return this.dharmaVersion.getLatestRevisionString();

        } else {
            return "0";
        }
    }

    @Override
    public boolean isGridShared() {
        return false;
    }

}
