/*
 * Holds an object as XML text written by java.beans.XMLEncoder and decodes it with XMLDecoder on
 * the first getValue call, caching the result. setValue marks the holder changed, after which
 * exportObject re-encodes the current value; until then it returns the original XML. equals and
 * hashCode compare decoded values, so both force decoding.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.oge.annotations.EntityAttribute;
import com.bravetec.dharma.commons.oge.annotations.ToOne;
import com.bravetec.dharma.commons.util.Dharma;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * Holds an object kept in XML-serialized form and decoded on first access
 */
public class DharmaLazyObject implements Serializable {
	private static final long serialVersionUID = 7769774130123894741L;
	@EntityAttribute
	private String serializedValue;
	@ToOne(copyType="deep")
	private Object value;
	@EntityAttribute
	private boolean changed;
	private transient String objString;
	public DharmaLazyObject() {
	}
	public DharmaLazyObject(String serializedValue) {
		this.serializedValue = serializedValue;
	}
	public synchronized Object getValue() {
		// Decodes only when nothing is cached, so a document that decodes to null is decoded again
		// on every call.
		if (this.value==null && this.serializedValue!=null) {
			this.value=lazyLoad();
		}
		return this.value;
	}
	public synchronized void setValue(Object value) {
		this.value=value;
		this.changed=true;
	}

	public String getObjString() {
		return objString;
	}

	public void setObjString(String objString) {
		this.objString = objString;
	}
	
	private Object lazyLoad() {
		// getBytes uses the platform default charset, matching ByteArrayOutputStream.toString in
		// exportObject.
		ByteArrayInputStream bais = new ByteArrayInputStream(this.serializedValue.getBytes());
    	XMLDecoder decoder = new XMLDecoder(bais);
    	Object obj=null;
    	try {
    		obj = decoder.readObject();
    	}
    	finally {
    		decoder.close();
    		Dharma.close(bais);
    	}
    	return obj;
	}
	
	public String exportObject() {
		// An unchanged holder returns the stored XML, even when it is null, without touching
		// value.
		if (!this.changed) return this.serializedValue;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    XMLEncoder encoder = new XMLEncoder(baos);
	    String ret;
	    try {
	    	encoder.writeObject(value);
	    }
	    finally {
	    	// Closing the encoder flushes the XML document to the stream, which is why the string
	    	// is read only after close.
	    	encoder.close();
	    	ret = baos.toString();
	    	Dharma.close(baos);
	    }
		return ret;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this==obj) return true;
		if (!(obj instanceof DharmaLazyObject)) return false;
		DharmaLazyObject other = (DharmaLazyObject) obj;
		if (this.getValue()==null) return other.getValue()==null;
		return this.getValue().equals(other.getValue());
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		if (this.getValue()!=null) {
			return this.getValue().hashCode();
		} 
		return 0;
	}
}
