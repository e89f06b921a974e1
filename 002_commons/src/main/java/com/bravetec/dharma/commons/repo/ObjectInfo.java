/*
 * Holds a serializable snapshot of one repository object's metadata: uuid, path, version,
 * timestamp, flags, ACL, and a fields map for extras such as hidden, iconSpec and key. create
 * fills one from an IDharmaObject, reading class-level settings and attribute values through
 * DharmaClassInfo, and convert turns it into an ObjectSummary with a fresh key. Setters are
 * package-private, so instances are filled only from within this package. equals and hashCode go
 * by uuid alone, while identicalVersion also compares versions, and canRead, canWrite and
 * canDelete check the ACL only for secure objects.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.repo.annotations.DharmaAttribute;
import com.bravetec.dharma.commons.repo.annotations.DharmaRelationship;
import com.bravetec.dharma.commons.security.ACL;
import com.bravetec.dharma.commons.security.AclUtils;
import com.bravetec.dharma.commons.security.Permissions;
import com.bravetec.dharma.commons.util.UUIDUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ObjectInfo implements Serializable {

	private static final long serialVersionUID = 2884772707985568514L;

    private java.lang.String objectUuid;

    private String objectPath;
    
    /**
     * Cache for getComparablePath; transient, so it is not serialized and starts null after
     * deserialization, to be rebuilt on first use.
     */
    transient String upperCasePath;
    
    private Version objectVersion;

    private long objectModifiedTimestamp;

    private boolean objectDeleted;

    private boolean folder;

    /**
     * Left null by create when the source object has no parent.
     */
    private java.lang.String parentUuid;

    private boolean isSynchronizable;

    private java.lang.String objectClass;

    private ACL objectACL;

    private boolean isSecure;
    
    private boolean isDefaultContent;
    
    private String lastModifiedBy;
    
    private boolean isSealed;
    
    // sync stuff
    
    private Map<String, Object> fields = new HashMap<String, Object>();

    // --------------- constructors
    
    public ObjectInfo() {
	}

    // --------------- member accessors
    
    void setObjectUuid(java.lang.String objectUuid) {
        this.objectUuid = objectUuid;
    }

    public java.lang.String getObjectUuid() {
        return this.objectUuid;
    }

    void setObjectPath(String objectPath) {
        this.objectPath = objectPath;
    }

    public String getObjectPath() {
        return this.objectPath;
    }

    /**
     * Loads the full object for this uuid through the given connection, passing
     * GetOptions.NO_SECURE; persistence errors reach the caller as PersistenceException.
     */
    public IDharmaObject getObject(Connection persistence) throws PersistenceException {
    	return persistence.getById(getObjectUuid(), GetOptions.NO_SECURE);
    }

    // --------------- object methods

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		
		if (!(obj instanceof ObjectInfo)) return false;
		
		ObjectInfo other = (ObjectInfo)obj;
		
		// Only the uuid counts, so infos for two versions of one object are equal and hash alike;
		// both methods need a non-null uuid.
		return getObjectUuid().equals(other.getObjectUuid());
    }

    @Override
    public int hashCode() {
        return getObjectUuid().hashCode();   
    }

    /**
     * @return true if both infos describe the same object uuid with the same version.
     */
    public boolean identicalVersion(ObjectInfo other) {
    	if (other == null) return false;
        // Two null versions match, a null and a non-null one do not, and otherwise
        // Version.isEqualTo decides; this info's uuid must be non-null.
        return getObjectUuid().equals(other.getObjectUuid()) &&
        		(getObjectVersion() == null ? other.getObjectVersion() == null :
        			(other.getObjectVersion() == null ? getObjectVersion() == null : getObjectVersion().isEqualTo(other.getObjectVersion())));

    }
    
    @Override
    public String toString() {
        return "uuid=" + getObjectUuid() + ",path=" + getObjectPath() + ",version="+getObjectVersion()+",changeTimestamp=" + getObjectModifiedTimestamp()
                + ",deleted=" + isObjectDeleted() + ",parentUuid=" + getObjectParentUuid();
    }

    // --------------- utils ----------------

    public static ObjectInfo create(IDharmaObject object) {
        // Takes the version through copy() instead of keeping the object's own instance, and each
        // call puts a freshly generated key into fields.
        ObjectInfo objectInfo = new ObjectInfo();
        objectInfo.setObjectUuid(object.getDharmaUuid());
        objectInfo.setObjectPath(object.getDharmaPath());
        objectInfo.setObjectClass(object.getClass().getName());
        objectInfo.setObjectVersion(object.getDharmaVersion().copy());
        objectInfo.setObjectModifiedTimestamp(object.getModifiedTimestamp());
        objectInfo.setObjectACL(object.getACL());
        objectInfo.setObjectSecure(object.isSecure());
        objectInfo.setObjectLastModifiedBy(object.getLastModifiedBy());

        if (object.getDharmaParentObject()!= null) {
            objectInfo.setObjectParentUuid(object.getDharmaParentObject().getDharmaUuid());
        }

        // folder
        DharmaClassInfo info = DharmaClassInfo.getClassInfo(object);
        // The folder flag is set only when class info exists and its class says folder; otherwise
        // it stays false.
        if (info != null && info.getDharmaClass().isFolder()) {
            objectInfo.setObjectFolder(true);
        }

        // synchronizable
        if (DharmaClassInfo.isDharmaAnnotated(object.getClass())) {
            if (info.getDharmaClass().isSynchronizable()) {
            	objectInfo.setObjectSynchronizable(true);
            }
        }

        // default content
        DharmaAttribute df_attr = info == null ? null : info.getAttributeNamed("defaultContent");
        // A null attribute value gives false, since Boolean.TRUE.equals(null) is false.
        if (df_attr != null) {
        	Boolean b = (Boolean)info.getFieldValue(object, df_attr);
        	objectInfo.setObjectDefaultContent(Boolean.TRUE.equals(b));
        }
        
        // sealed, taken from the parent when the object itself has no such attribute
        DharmaAttribute sealed_attr = info == null ? null : info.getAttributeNamed("sealed");
        // Only the direct parent is consulted; when neither the object nor its parent has the
        // attribute, sealed stays false.
        if (sealed_attr != null) {
        	Boolean b = (Boolean)info.getFieldValue(object, sealed_attr);
        	objectInfo.setObjectSealed(Boolean.TRUE.equals(b));
        } else if (object.getDharmaParentObject() != null) {
        	DharmaClassInfo parent_info = DharmaClassInfo.getClassInfo(object.getDharmaParentObject());
            sealed_attr = parent_info == null ? null : parent_info.getAttributeNamed("sealed");
            if (sealed_attr != null) {
            	Boolean b = (Boolean)parent_info.getFieldValue(object.getDharmaParentObject(), sealed_attr);
            	objectInfo.setObjectSealed(Boolean.TRUE.equals(b));
            }
        }

        // hidden
        DharmaAttribute hid_attr = info == null ? null : info.getAttributeNamed("hidden");
        if (hid_attr != null) {
        	Boolean b = (Boolean)info.getFieldValue(object, hid_attr);
        	// Unlike the flags above, hidden goes into fields and is stored even when null;
        	// getBooleanField("hidden") then yields false.
        	objectInfo.fields.put("hidden", b);
        }

        // icon-spec
        DharmaRelationship icon_attr = info == null ? null : info.getChildNamed("iconSpec");
        if (icon_attr != null) {
        	Object o = info.getChildValue(object, icon_attr);
        	// iconSpec is stored only when non-null, so getField("iconSpec") returns null when the
        	// object has none.
        	if (o != null) {
        		objectInfo.fields.put("iconSpec", o);
        	}
        }

        // generate a key
		objectInfo.fields.put("key", UUIDUtil.getNewUUID().toString());
        
        return objectInfo;
    }

    // helper methods

    public String getObjectParentPath() {
        // Takes everything before the last slash: "/a/b" gives "/a", "/a" gives "" (slash at index
        // 0), and a path with no slash gives "/".
        String parentPath = "/";
        int pos = getObjectPath().lastIndexOf("/");
        if (pos >= 0) {
        	parentPath = getObjectPath().substring(0, pos);
        }
        return parentPath;
    }

    public String getObjectName() {
        String name = "";
        // Takes everything after the last slash: "/a/b" gives "b", "/a/" gives "", and a path with
        // no slash gives "".
        int pos = getObjectPath().lastIndexOf("/");
        if (pos >= 0) {
        	name = getObjectPath().substring(pos+1);
        }
        return name;
    }

    // permission helper methods

	public boolean canRead(Connection conn) {
		// Non-secure objects are readable, and so is a secure one when the connection has no
		// credentials; otherwise the credentials' groups must hold READ in the object's ACL.
		if (isObjectSecure()) {
			if (conn.getCredentials() != null) {
				if (!AclUtils.checkACLs(getObjectACL(), conn.getCredentials().getGroups(), Permissions.PERMISSION.READ.val())) {
					return false;
				}
			}
		}
        return true;
	}

	public boolean canWrite(Connection repo) {
		// Same rule as canRead, with WRITE permission.
		if (isObjectSecure()) {
			if (repo.getCredentials() != null) {
				if (!AclUtils.checkACLs(getObjectACL(), repo.getCredentials().getGroups(), Permissions.PERMISSION.WRITE.val())) {
					return false;
				}
			}
		}
		return true;
	}

    public boolean canDelete(AbstractConnection connection) {
		// Deletion needs both read and write access under the rules above.
		return canRead(connection) && canWrite(connection);
	}

	public String getComparablePath() {
		// Computed on first call and reused afterwards, so case-insensitive comparisons avoid
		// repeated upper-casing.
		if (upperCasePath == null) {
			upperCasePath = getObjectPath().toUpperCase();
		}
		return upperCasePath;
	}
    
    // --------------- accessors

    void setObjectVersion(Version objectVersion) {
        this.objectVersion = objectVersion;
    }

    public Version getObjectVersion() {
        return this.objectVersion;
    }

    void setObjectModifiedTimestamp(long objectModifiedTimestamp) {
        this.objectModifiedTimestamp = objectModifiedTimestamp;
    }

    public long getObjectModifiedTimestamp() {
        return this.objectModifiedTimestamp;
    }

    void setObjectDeleted(boolean objectDeleted) {
        this.objectDeleted = objectDeleted;
    }

    public boolean isObjectDeleted() {
        return this.objectDeleted;
    }

    void setObjectFolder(boolean folder) {
        this.folder = folder;
    }

    public boolean isObjectFolder() {
        return this.folder;
    }

    void setObjectParentUuid(java.lang.String parentUuid) {
        this.parentUuid = parentUuid;
    }

    public java.lang.String getObjectParentUuid() {
        return this.parentUuid;
    }

    void setObjectSynchronizable(boolean isSynchronizable) {
        this.isSynchronizable = isSynchronizable;
    }

    public boolean isObjectSynchronizable() {
        return this.isSynchronizable;
    }

    void setObjectClass(java.lang.String objectClass) {
        this.objectClass = objectClass;
    }

    public java.lang.String getObjectClass() {
        return this.objectClass;
    }

    void setObjectACL(ACL objectACL) {
        this.objectACL = objectACL;
    }

    public ACL getObjectACL() {
        return this.objectACL;
    }

    void setObjectSecure(boolean isSecure) {
        this.isSecure = isSecure;
    }

    public boolean isObjectSecure() {
        return this.isSecure;
    }
    
    void setObjectDefaultContent(boolean isDefaultContent) {
    	this.isDefaultContent = isDefaultContent;
    }
    
    public boolean isObjectDefaultContent() {
    	return this.isDefaultContent;
    }
    
    void setObjectLastModifiedBy(String lastModifiedBy) {
    	this.lastModifiedBy = lastModifiedBy;
    }
    
    public String getObjectLastModifiedBy() {
    	return this.lastModifiedBy;
    }
    
    void setObjectSealed(boolean isSealed) {
    	this.isSealed = isSealed;
    }
    
    public boolean isObjectSealed() {
    	return this.isSealed;
    }
    
    private synchronized Map<String, Object> getFields() {
    	// Installs a new map when the field is null; synchronized so concurrent callers cannot
    	// each install their own.
    	if (fields == null) {
    		fields = new HashMap<String, Object>();
    	}
    	return fields;
    }
    
    public Object getField(String fieldName) {
    	return getFields().get(fieldName);
    }
    
    public Boolean getBooleanField(String fieldName) {
    	Object b = getField(fieldName);
    	// Absent or null entries give false, so the result is never null; a non-Boolean value
    	// throws ClassCastException.
    	return (b != null && (Boolean)b);
    }
    
	public String getKey() {
		// Null until a key is put; create and convert each put one.
		return (String)getField("key");
	}

	public void setKey(String key) {
		getFields().put("key", key);
	}
	
	ObjectSummary convert() {
		// Copies the scalar metadata into a new ObjectSummary; fields entries such as hidden and
		// iconSpec are not carried over.
		ObjectSummary objectInfo = new ObjectSummary();
		objectInfo.setObjectUuid(getObjectUuid());
		objectInfo.setObjectPath(getObjectPath());
		objectInfo.setObjectClass(getObjectClass());
		objectInfo.setObjectVersion(getObjectVersion());
		objectInfo.setObjectModifiedTimestamp(getObjectModifiedTimestamp());
		objectInfo.setObjectACL(getObjectACL());
		objectInfo.setObjectSecure(isObjectSecure());
		objectInfo.setObjectLastModifiedBy(getObjectLastModifiedBy());
		if (getObjectParentUuid() != null) {
			objectInfo.setObjectParentUuid(getObjectParentUuid());
		}
        objectInfo.setObjectFolder(isObjectFolder());
        objectInfo.setObjectSynchronizable(isObjectSynchronizable());
        objectInfo.setObjectDefaultContent(isObjectDefaultContent());
        objectInfo.setObjectSealed(isObjectSealed());
        objectInfo.setObjectDeleted(isObjectDeleted());
		// The summary gets its own new key rather than this info's; ObjectHistory.save swaps in
		// the previous entry's key when it replaces an entry of the same version.
		objectInfo.setKey(UUIDUtil.getNewUUID().toString());
		return objectInfo;
	}

}
