package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.repo.annotations.DharmaAttribute;
import com.bravetec.dharma.commons.repo.annotations.DharmaRelationship;
import com.bravetec.dharma.commons.security.ACL;
import com.bravetec.dharma.commons.security.AclUtils;
import com.bravetec.dharma.commons.security.IDharmaAuthentication;
import com.bravetec.dharma.commons.security.Permissions;
import com.bravetec.dharma.commons.util.StringUtils;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * An object summary.  This returns the most relevant information available on the object,
 * such as the deleted status, last modified timestamp, and object version.
 */
public class ObjectSummary implements Serializable
{
    /**
     * Automatically set
     */
    private static final long serialVersionUID = 2884772707985568515L;

    private String              uuid;
    private String              parentUuid;
    private String              path;
    /**
     * Transient, so it is rebuilt on the first getComparablePath call after deserialization.
     */
    private transient String    upperCasePath; // for comparison
    private boolean             deleted;
    private long                modifiedTimestamp;
    private boolean             folder;
    private boolean             synchronizable;
    private String              objectClass;
    private String              lastModifiedBy;
    private String              key;
    private long				index;
    private Version             version;
    private ACL                 acl;
    private boolean             secure;

    /**
     * Holds optional extras such as hidden, sealed, defaultContent and iconSpec. An absent key
     * reads as false through getBooleanField.
     */
    private Map<String, Object> fields           = new HashMap<String, Object>();

    /**
     * This method sets the UUID for the object. Made package-private, as this
     * will only be set internally to ensure data integrity of the DharmaObject
     * being summarized.
     */
    void setObjectUuid(String objectUuid)
    {
        uuid = objectUuid;
    }

    public String getObjectUuid()
    {
        return uuid;
    }

    /**
     * This method sets the object path from root. Made package-private, as this
     * will only be set internally to ensure data integrity of the DharmaObject
     * being summarized.
     */
    void setObjectPath(String objectPath)
    {
        // An empty path is stored as null. Because getObjectPath maps null back to "", an empty
        // and an unset path behave the same.
        path = StringUtils.isEmpty(objectPath) ? null : objectPath;
    }

    /**
     * This method returns the object path from root. Guaranteed not to return null.
     */
    public String getObjectPath()
    {
        return path == null ? "" : path;
    }

    public IDharmaObject getObject(Connection persistence) throws PersistenceException
    {
        return persistence.getById(getObjectUuid(), GetOptions.NO_SECURE);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof ObjectSummary))
        {
            return false;
        }
        ObjectSummary other = (ObjectSummary) obj;
        // Equality and hashCode use only the uuid, so the uuid must be set before a summary is
        // compared or put in a hash collection.
        return this.getObjectUuid().equals(other.getObjectUuid());
    }

    @Override
    public int hashCode()
    {
        return this.getObjectUuid().hashCode();
    }

    /**
     * Just compares the latest and original revisions to determine if they are the same
     * version of an object.
     * 
     * @param other the one to compare against
     * @return <code>true</code> if the uuid, latest revisions and derivations
     * are the same, <code>false</code> otherwise.
     */
    public boolean identicalVersion(ObjectSummary other)
    {
        if (other == null)
        {
            return false;
        }
        // Versions match when both are null, or when both are set and isEqualTo agrees. If only
        // one is null, the result is false.
        return this.getObjectUuid().equals(other.getObjectUuid()) &&
            (this.getObjectVersion() == null ? other.getObjectVersion() == null : (other.getObjectVersion() == null ? this
                .getObjectVersion() == null : this.getObjectVersion().isEqualTo(other.getObjectVersion())));
    }

    @Override
    public String toString()
    {
        return "uuid=" + this.getObjectUuid() +
            ",path=" + this.getObjectPath() +
            ",version=" + this.getObjectVersion() +
            ",modifiedTimestamp=" + this.getObjectModifiedTimestamp() +
            ",deleted=" + this.isObjectDeleted() +
            ",parentUuid=" + this.getObjectParentUuid() +
            ",lastModifiedBy=" + this.getObjectLastModifiedBy() +
            ",key=" + this.getKey();
    }

    /**
     * This method will create an object summary from the provided object.
     * It is already set to <code>deleted=false</code>.
     */
    public static ObjectSummary create(IDharmaObject object, String key, long index)
    {
        // The object and its version must be non-null; both are dereferenced without a check.
        ObjectSummary objectInfo = new ObjectSummary();
        objectInfo.setObjectUuid(object.getDharmaUuid());
        objectInfo.setObjectPath(object.getDharmaPath());
        objectInfo.setObjectClass(object.getClass().getName());
        
        // A separate Version instance is built from the latest revision and derivation, so the
        // summary does not hold the object's own version instance.
        Version v = new Version(object.getDharmaVersion().getLatestRevision());
        v.setDerivation(object.getDharmaVersion().getDerivation());
        objectInfo.setObjectVersion(v);
        
        objectInfo.setObjectModifiedTimestamp(object.getModifiedTimestamp());
        objectInfo.setObjectACL(object.getACL());
        objectInfo.setObjectSecure(object.isSecure());
        objectInfo.setObjectLastModifiedBy(object.getLastModifiedBy());
        
        if (object.getDharmaParentObject() != null)
        {
        	objectInfo.setObjectParentUuid(object.getDharmaParentObject().getDharmaUuid());
        }
        
        DharmaClassInfo info = DharmaClassInfo.getClassInfo(object);
        if(info != null && info.getDharmaClass().isFolder())
        {
        	objectInfo.setObjectFolder(true);
        }
        
        if(DharmaClassInfo.isDharmaAnnotated(object.getClass()) && 
        		info.getDharmaClass().isSynchronizable())
        {
        	objectInfo.setObjectSynchronizable(true);
        }
        
        DharmaAttribute defaultContentAttr = info == null ? null : info.getAttributeNamed("defaultContent");
        if(defaultContentAttr != null)
        {
        	Boolean defaultContent = (Boolean) info.getFieldValue(object, defaultContentAttr);
        	objectInfo.setObjectDefaultContent(Boolean.TRUE.equals(defaultContent));
        }
        
        DharmaAttribute sealedAttr = info == null ? null : info.getAttributeNamed("sealed");
        if(sealedAttr != null)
        {
            Boolean sealed = (Boolean) info.getFieldValue(object, sealedAttr);
            objectInfo.setObjectSealed(Boolean.TRUE.equals(sealed));
        }
        else if(object.getDharmaParentObject() != null)
        {
            DharmaClassInfo parentInfo = DharmaClassInfo.getClassInfo(object.getDharmaParentObject());
            sealedAttr = parentInfo == null ? null : parentInfo.getAttributeNamed("sealed");
            if(sealedAttr != null)
            {
                Boolean sealed = (Boolean)parentInfo.getFieldValue(object.getDharmaParentObject(), sealedAttr);
                objectInfo.setObjectSealed(Boolean.TRUE.equals(sealed));
            }
        }
        
        DharmaAttribute hiddenAttr = info == null ? null : info.getAttributeNamed("hidden");
        if(hiddenAttr != null)
        {
            Boolean hidden = (Boolean) info.getFieldValue(object, hiddenAttr);
            // setField drops null, so an unset hidden value leaves the field absent, and
            // isObjectHidden then reports false.
            objectInfo.setField("hidden", hidden);
        }

        DharmaRelationship iconSpecAttr = info == null ? null : info.getChildNamed("iconSpec");
        if(iconSpecAttr != null){
            Object value = info.getChildValue(object, iconSpecAttr);
            if(value != null){
                objectInfo.setField("iconSpec", value);
            }
        }
        
        // Key and index are written directly. getVersionKey joins them, e.g. key "abc" and index 3
        // give "abc-3".
        objectInfo.key = key;
        objectInfo.index = index;
        return objectInfo;
    }
    
    public String getObjectParentPath()
    {
    	// Examples: "/a/b" gives "/a", "/a" gives "" (slash at position 0), and a path without a
    	// slash gives "/".
    	String parentPath = "/";
    	int pos = this.getObjectPath().lastIndexOf("/");
    	if(pos >= 0)
    	{
    		parentPath = this.getObjectPath().substring(0, pos);
    	}
    	return parentPath;
    }
    
    /**
     * Returns the name of the object.
     */
    public String getObjectName()
    {
    	// Examples: "/a/b" gives "b", "abc" gives "abc", and a path ending in "/" gives "".
    	String name = "";
    	int pos = this.getObjectPath().lastIndexOf("/");
    	if(pos >= 0)
    	{
    	    name = this.getObjectPath().substring((pos+1));
    	}
    	else
    	{
    		name = this.getObjectPath();
    	}
    	return name;
    }
    
    public boolean canRead(IDharmaAuthentication auth)
    {
    	// Objects that are not secure, and calls with a null auth, skip the ACL check and are
    	// readable.
    	if(this.isObjectSecure() && auth != null)
    	{
    		if(!AclUtils.checkACLs(this.getObjectACL(), auth.getGroups(), Permissions.PERMISSION.READ.val()))
    		{
    			return false;
    		}
    	}
    	return true;
    }    
    public boolean canWrite(IDharmaAuthentication auth)
    {
    	// The same rule as canRead, checked against the write permission.
    	if(this.isObjectSecure() && auth != null)
    	{
    		if(!AclUtils.checkACLs(this.getObjectACL(), auth.getGroups(), Permissions.PERMISSION.WRITE.val()))
    		{
    			return false;
    		}
    	}
    	return true;
    }
    /**
     * Shorthand method.  This is just the same as ensuring that the user has read and write
     * permission via {@link #canRead(IDharmaAuthentication)} and {@link #canWrite(IDharmaAuthentication)}.
     */
    public boolean canDelete(IDharmaAuthentication auth)
    {
        return this.canRead(auth) && this.canWrite(auth);
    }
    
    /**
     * Returns a comparable full path.
     */
    public String getComparablePath()
    {
       // Computed on the first call and then kept; a later setObjectPath does not refresh it.
       if(upperCasePath == null)
       {
           upperCasePath = this.getObjectPath().toUpperCase();
       }
       return upperCasePath;
    }

    /**
     * This method sets the version. Made package-private, as this will only be
     * set internally to ensure data integrity of the DharmaObject being
     * summarized.
     */
    void setObjectVersion(Version objectVersion)
    {
        version = objectVersion;
    }

    public Version getObjectVersion()
    {
        return version;
    }

    /**
     * This sets the modified timestamp.  Made package-private, as this will only be
     * set internally to ensure data integrity of the DharmaObject being
     * summarized.
     */
    void setObjectModifiedTimestamp(long objectModifiedTimestamp)
    {
        modifiedTimestamp = objectModifiedTimestamp;
    }

    public long getObjectModifiedTimestamp()
    {
        return modifiedTimestamp;
    }

    /**
     * This sets the last deleted status of the object.  Made package-private, as this
     * will only be set internally to ensure data integrity of the DharmaObject being
     * summarized.
     */
    void setObjectDeleted(boolean objectDeleted)
    {
        deleted = objectDeleted;
    }

    public boolean isObjectDeleted()
    {
        return deleted;
    }

    /**
     * This sets the status of whether the object is a container
     * for other objects (i.e. a "folder"). Made package-private, as this
     * will only be set internally to ensure data integrity of the DharmaObject being
     * summarized.
     */
    void setObjectFolder(boolean folder)
    {
    	this.folder = folder;
    }

    public boolean isObjectFolder()
    {
        return folder;
    }
    
    /**
     * This sets the uuid of the object's parent.  Made package-private, as this
     * will only be set internally to ensure data integrity of the DharmaObject being
     * summarized.
     */
    void setObjectParentUuid(String parentUuid)
    {
    	this.parentUuid = parentUuid;
    }
    
    public String getObjectParentUuid()
    {
        return parentUuid;
    }

    /**
     * This sets the status of the object as to whether it will be synchronized to
     * other instances of Dharma.  Made package-private, as this
     * will only be set internally to ensure data integrity of the DharmaObject being
     * summarized.
     */
    void setObjectSynchronizable(boolean isSynchronizable)
    {
        this.synchronizable = isSynchronizable;
    }

    public boolean isObjectSynchronizable()
    {
        return synchronizable;
    }
    
    /**
     * This sets the class name of the object as known by java.  Made 
     * package-private, as this will only be set internally to ensure data integrity 
     * of the DharmaObject being summarized.
     */
    void setObjectClass(String objectClass)
    {
    	this.objectClass = objectClass;
    }
    
    public String getObjectClass()
    {
    	return objectClass;
    }
    
    /**
     * This sets the permissions of the object.
     */
    void setObjectACL(ACL objectACL)
    {
    	acl = objectACL;
    }
    
    public ACL getObjectACL()
    {
    	return acl;
    }
    
    /**
     * This sets whether or not the object is secure.  Made package-private,
     * as this will only be set internally to ensure data integrity of the DharmaObject being
     * summarized.
     */
    void setObjectSecure(boolean isSecure)
    {
    	this.secure = isSecure;
    }
    
    public boolean isObjectSecure()
    {
    	return secure;
    }
    
    /**
     * This sets whether or not the object is hidden.
     */
    void setObjectHidden(boolean isHidden) 
    {
        setField("hidden", isHidden);
    }

    public boolean isObjectHidden()
    {
        return this.getBooleanField("hidden");
    }
    
    /**
     * This sets whether or not the object is default content.
     */
    void setObjectDefaultContent(boolean isDefaultContent)
    {
    	setField("defaultContent", isDefaultContent);
    }
    
    public boolean isObjectDefaultContent()
    {
    	return this.getBooleanField("defaultContent");
    }
    
    /**
     * This sets who last modified the object.
     */
    void setObjectLastModifiedBy(String lastModifiedBy)
    {
    	this.lastModifiedBy = lastModifiedBy;
    }
    
    public String getObjectLastModifiedBy()
    {
    	return this.lastModifiedBy;
    }

    /**
     * This sets whether or not the object is sealed.
     */
    void setObjectSealed(boolean isSealed) {
        setField("sealed", isSealed);
    }

    public boolean isObjectSealed() {
        return this.getBooleanField("sealed");
    }

    private synchronized Map<String, Object> getFields()
    {
        // Recreated when null, so callers never get a null map.
        if (fields == null)
        {
            fields = new HashMap<String, Object>();
        }
        return fields;
    }
    
    public Object getField(String fieldName)
    {
        return getFields().get(fieldName);
    }

    /**
     * This stores a certain attribute or underlying child object as a field
     * into the object summary.  This is only for internal use, and is called
     * in {@link #create(IDharmaObject, String, long)} to store certain properties that may
     * be useful to return along with the summary, such as an icon spec.
     */
    void setField(String fieldName, Object value)
    {
        // Null names and null values are ignored, so a field cannot be cleared by passing null.
        if (fieldName != null && value != null)
        {
            getFields().put(fieldName, value);
        }
    }

    public Boolean getBooleanField(String fieldName)
    {
        Object b = getField(fieldName);
        // An absent field gives false. A stored value that is not a Boolean throws
        // ClassCastException.
        return b != null && (Boolean) b;
    }

    public String getVersionKey()
    {
        // An unset key gives "null-" followed by the index, e.g. "null-0".
        return key + "-" + index;
    }

    public String getKey()
    {
        return key;
    }

    void setKey(String key)
    {
        this.key = key;
    }

    long getIndex()
    {
        return index;
    }

    @Override
    protected Object clone()
    {
        // Shallow copy: version and acl are shared with the source. The fields map is new, but its
        // values are shared. upperCasePath is recomputed on demand.
        ObjectSummary summary = new ObjectSummary();
        summary.uuid = this.uuid;
        summary.path = this.path;
        summary.parentUuid = this.parentUuid;
        summary.objectClass = this.objectClass;
        summary.version = this.version;
        summary.modifiedTimestamp = this.modifiedTimestamp;
        summary.deleted = this.deleted;
        summary.acl = this.acl;
        summary.folder = this.folder;
        summary.secure = this.secure;
        summary.lastModifiedBy = this.lastModifiedBy;
        summary.key = this.key;
        summary.synchronizable = this.synchronizable;
        summary.index = this.index;
        summary.fields.putAll(fields);
        return summary;
    }
    
    public boolean isInstanceOf(Class<?> clazz)
    {
        try
        {
            // A class name that cannot be loaded counts as not an instance.
            Class<?> objectClass = Class.forName(this.getObjectClass());
            return clazz.isAssignableFrom(objectClass);
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }
    
    public static Comparator<ObjectSummary> DESCENDING_MODIFIED_COMPARATOR = new Comparator<ObjectSummary>() {
        @Override
        public int compare(ObjectSummary o1, ObjectSummary o2)
        {
            long val1 = o1.getObjectModifiedTimestamp();
            long val2 = o2.getObjectModifiedTimestamp();
            // Newest first, e.g. timestamp 200 sorts before 100.
            return (val2 < val1 ? -1 : (val1 == val2 ? 0 : 1)); // descending
        }
    };
    
    public static Comparator<ObjectSummary> PATH_COMPARATOR = new Comparator<ObjectSummary>() {
        @Override
        public int compare(ObjectSummary o1, ObjectSummary o2)
        {
        	// A path that is a strict prefix of the other path sorts first, e.g. "/a" before "/a/b".
        	// Other pairs fall back to plain string order.
        	if(o2.getObjectPath().startsWith(o1.getObjectPath()) && !o2.getObjectPath().equals(o1.getObjectPath())) return -1; // ancestor
        	if(o1.getObjectPath().startsWith(o2.getObjectPath()) && !o1.getObjectPath().equals(o2.getObjectPath())) return 1;  // descendant
            return o1.getObjectPath().compareTo(o2.getObjectPath());
        }
    };
    
    public void setIndex(long index)
    {
    	this.index = index;
    }
    
    public boolean wasRecursivelyChanged(ObjectSummary oldSummary)
    {
    	if(oldSummary == null) return false; // can't have changed
    	
    	// Only a change in deleted status counts. Version or path changes return false.
    	if(this.isObjectDeleted() != oldSummary.isObjectDeleted())
    	{
    		return true;
    	}
    	
    	return false;
    }

    /**
     * Returns <code>true</code> if <code>info</code> is a descendant of this object, <code>false</code> otherwise.
     * @param info the possible descendant
     * @param metaData all of the meta data, as a map by uuid
     */
    public boolean isDescendant(ObjectSummary info, Map<String, ObjectSummary> metaData)
    {
    	String parentUuid = info.getObjectParentUuid();
    	// Walks up the parent chain through metaData. The walk ends with false at the first parent
    	// missing from the map. metaData must not hold a parent cycle, or the loop never ends.
    	while(parentUuid != null)
    	{
    		if(StringUtils.equals(this.getObjectUuid(), parentUuid))
    		{
    			return true;
    		}
    		ObjectSummary parentSummary = metaData.get(parentUuid);
    		if(parentSummary == null)
    		{
    			parentUuid = null;
    		}
    		else
    		{
    			parentUuid = parentSummary.getObjectParentUuid();
    		}
    	}
    	return false;
    }
}
