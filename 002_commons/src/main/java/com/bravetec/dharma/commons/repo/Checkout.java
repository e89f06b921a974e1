/*
 * Records which user holds an object checked out, and which user held it before, as a persisted
 * repository object. The constructors chain into the four-argument one, which stamps the modified
 * time. Owner checks compare names with equals.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.repo.annotations.DharmaAttribute;
import com.bravetec.dharma.commons.repo.annotations.DharmaClass;

@DharmaClass(registeredName="checkout", isSynchronizable = false, saveSummary = false)
public class Checkout extends AbstractDharmaObject {
    private final static long serialVersionUID = 443863821870608753l;

    @DharmaAttribute(name="objectUuid")
    private String objectUuid;
    @DharmaAttribute(name="owner")
    private String owner;

    /**
     * Marked transient and not annotated, so this flag lives only in memory.
     */
    private transient boolean newObject;

    @DharmaAttribute(name="previousOwner")
    private String previousOwner;
	
	/**
	 * Leaves every field null and the modified time unset.
	 */
	public Checkout() {
		
	}
	public Checkout(String objectUuid, String owner) {
		this(objectUuid, owner, null, false);
	}
        public Checkout(String objectUuid, String owner, String previousOwner) {
                this(objectUuid, owner, previousOwner, false);
        }

    public Checkout(String objectUuid, String owner, boolean newObject) {
        this(objectUuid, owner, null, newObject);
    }

    public Checkout(String objectUuid, String owner, String previousOwner, boolean newObject) {
        this.objectUuid = objectUuid;
        this.owner = owner;
        this.previousOwner = previousOwner;
        this.newObject = newObject;
        // The timestamp is the moment of construction, so a replacing checkout always carries a
        // newer time than the one it replaces.
        setModifiedTimestamp(System.currentTimeMillis());
    }

	public String getOwner() {
		return owner;
	}

	public String getObjectUuid() {
		return objectUuid;
	}
	
	/**
	 * Expects a non-null owner, since the comparison is called on the stored owner.
	 */
	public boolean isCheckedOutBy(String name) {
		return getOwner().equals(name);
	}
	
	public boolean isNewObject() {
		return newObject;
	}

	public String getPreviousOwner() {
		return previousOwner;
	}
	
	/**
	 * Returns false when there is no previous owner, so a null argument is never compared.
	 */
	public boolean wasCheckedOutBy(String name) {
		if (getPreviousOwner() == null) 
			return false;
		else
			return getPreviousOwner().equals(name);
	}
	
}
