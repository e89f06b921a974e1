/*
 * A key/value pair whose two fields are annotated as the stored attributes key and value. The
 * public no-argument constructor leaves both fields null.
 */
package com.bravetec.dharma.commons.properties;

import com.bravetec.dharma.commons.oge.annotations.EntityAttribute;
import com.bravetec.dharma.commons.repo.AbstractDharmaObject;
import com.bravetec.dharma.commons.repo.annotations.DharmaAttribute;
import com.bravetec.dharma.commons.repo.annotations.DharmaClass;

/**
 * A key and its value, kept in a {@link PropertyBag}.
 */
@DharmaClass(registeredName = "property")
public class Property extends AbstractDharmaObject implements PropertyNode {

	private static final long serialVersionUID = 1L;

	/**
	 * The fields are package-private and have no setters, so only code in this package, or
	 * reflection, can change them after construction.
	 */
	@DharmaAttribute(name="key")
	@EntityAttribute
	String key;
	@DharmaAttribute(name="value")
	@EntityAttribute
	String value;

	public Property() {
	}

	public Property(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
