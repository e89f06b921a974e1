/*
 * Property table whose lookups check JVM system properties first, then its own entries, then the
 * defaults given to the constructor. The typed getters parse the string. They return the caller's
 * default when the key is missing, when the value still starts with an unresolved ${ placeholder,
 * or when parsing fails, and they log a warning on a parse failure. sharedInstance() caches the
 * Spring bean named dharma.RCDefaults.
 */
package com.bravetec.dharma.commons.util;

import com.bravetec.dharma.commons.util.spring.SpringFrameworkUtil;

import java.awt.Color;
import java.awt.Font;
import java.util.Properties;

import org.apache.log4j.Logger;

public class RCDefaults extends Properties {

	private static final long serialVersionUID = 1499916546213551229L;

	private static final Logger _log = Logger
	                .getLogger(RCDefaults.class);

	/**
	 * Volatile so that a reference set by one thread is seen by others. There is no lock, so
	 * concurrent first callers may each fetch the bean.
	 */
	private static volatile RCDefaults cached;

	public RCDefaults() {
	}

	/**
	 * Singleton accessor
	 * 
	 * @return
	 */
	public static RCDefaults sharedInstance() {
		// Reads the volatile field once into a local.
		RCDefaults sharedInstance = cached;
		if (sharedInstance == null) {
			cached = sharedInstance = (RCDefaults) SpringFrameworkUtil
			                .getBean("dharma.RCDefaults");
		}
		return sharedInstance;
	}

	/**
	 * Create with the given default properties
	 * 
	 * @param props
	 */
	public RCDefaults(Properties props) {
		super(props);
	}

	/**
	 * Wrap system properties
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public String getProperty(String key, String defaultValue) {
		// A system property overrides even a key stored in this table.
		String property = System.getProperty(key);
		if (property != null) {
			return property;
		} else {
			return super.getProperty(key, defaultValue);
		}
	}

	/**
	 * Wrap system properties
	 * 
	 * @param key
	 * @return
	 */
	public String getProperty(String key) {
		String property = System.getProperty(key);
		if (property != null) {
			return property;
		} else {
			return super.getProperty(key);
		}
	}

	public boolean getBoolean(String property, boolean def) {
		String defstring = def ? "true" : "false";
		String r = getProperty(property, defstring);
		if (isUnResolved(r))
			return def;
		return StringUtils.isTrue(r);
	}

	public int getInteger(String property, int def) {
		int result = def;
		// The "${" default makes a missing key count as unresolved, so def comes back without a
		// parse attempt or a warning. For example, getInteger("x", 5) returns 5 when x is unset,
		// 12 when x is " 12 ", and 5 with a warning when x is "abc".
		String r = StringUtils.trim(getProperty(property, "${"));
		if (!isUnResolved(r)) {
			try {
				result = Integer.parseInt(r);
			} catch (NumberFormatException nfe) {
				_log.warn(Dharma.msg("Dharma.util.RCDefaults.NumberFormatError",
				                new Object[] { r, property }));
			}
		}
		return result;
	}

	public long getLong(String property, long def) {
		long result = def;
		String r = StringUtils.trim(getProperty(property, "${"));
		if (!isUnResolved(r)) {
			try {
				result = Long.parseLong(r);
			} catch (NumberFormatException nfe) {
				_log.warn(Dharma.msg("Dharma.util.RCDefaults.NumberFormatError",
				                new Object[] { r, property }));
			}
		}
		return result;
	}

	public float getFloat(String property, float def) {
		float result = def;
		String r = StringUtils.trim(getProperty(property, "${"));
		if (!isUnResolved(r)) {
			try {
				result = Float.parseFloat(r);
			} catch (NumberFormatException nfe) {
				_log.warn(Dharma.msg("Dharma.util.RCDefaults.NumberFormatError",
				                new Object[] { r, property }));
			}
		}
		return result;
	}

	public double getDouble(String property, double def) {
		double result = def;
		String r = StringUtils.trim(getProperty(property, "${"));
		if (!isUnResolved(r)) {
			try {
				result = Double.parseDouble(r);
			} catch (NumberFormatException nfe) {
				_log.warn(Dharma.msg("Dharma.util.RCDefaults.NumberFormatError",
				                new Object[] { r, property }));
			}
		}
		return result;
	}

	/**
	 * Return a Color for that property
	 * 
	 * @param property
	 * @param def
	 * @return
	 */
	public Color getColor(String property, Color def) {
		// The empty default lets a missing key or an empty value return def before decoding.
		// Color.decode expects integer forms such as #FF0000 or 0xFF0000.
		String r = getProperty(property, "");
		if (r == null || "".equals(r))
			return def;
		if (isUnResolved(r))
			return def;
		Color result = null;
		try {
			result = Color.decode(r);
		} catch (Exception e) {
			_log.warn(Dharma.msg("Dharma.util.RCDefaults.ColorPropertyError",
			                new Object[] { property }));
		}
		// A decoding failure leaves result null, so def is used.
		if (result == null) {
			result = def;
		}
		return result;
	}

	/**
	 * Return a Font for that property
	 * 
	 * @param property
	 * @param def
	 * @return
	 */
	public Font getFont(String property, Font def) {
		String r = getProperty(property, "");
		if (r == null || "".equals(r))
			return def;
		if (isUnResolved(r))
			return def;
		try {
			return Font.decode(r);
		} catch (Exception e) {
			_log.warn(Dharma.msg("Dharma.util.RCDefaults.FontPropertyError",
			                new Object[] { property }));
			return def;
		}
	}

	// container may have unresolved ${}. Return the default value.
	private boolean isUnResolved(String prop) {
		// Leading whitespace is ignored and only the prefix is checked, so "${a}b" counts as
		// unresolved but "a${b}" does not.
		if (prop != null && StringUtils.trim(prop).startsWith("${"))
			return true;
		return false;
	}
}
