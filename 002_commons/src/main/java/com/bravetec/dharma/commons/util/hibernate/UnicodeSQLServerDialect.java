package com.bravetec.dharma.commons.util.hibernate;

import java.sql.Types;

/**
 * Similar to {@link UnicodeSQLServer2000Dialect}, but maps CLOB to nvarchar(max).
 * 
 */
public class UnicodeSQLServerDialect extends UnicodeSQLServer2000Dialect {
	public UnicodeSQLServerDialect() {
		// Runs after the superclass constructor, so this mapping replaces ntext for CLOB.
		registerColumnType(Types.CLOB, "nvarchar(max)");		
	}
}
