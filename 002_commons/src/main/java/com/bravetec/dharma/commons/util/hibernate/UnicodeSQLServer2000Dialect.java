package com.bravetec.dharma.commons.util.hibernate;

import java.sql.Types;

import org.hibernate.dialect.SQLServerDialect;

/**
 * mappings for unicode datawarehouse tables
 * 
 */
public class UnicodeSQLServer2000Dialect extends SQLServerDialect {

	/**
	 * Maps string types to the Unicode N-types so that non-Latin text survives.
	 */
	public UnicodeSQLServer2000Dialect() {
		// hibernate does not recognize Types.NCLOB so we cannot override it
		// (because this is only useful if we CAN override it)
		//unfortunately no NCLOB which makes sharing entity mappings a bit complicated (LOB <-> NCLOB/NTEXT)

		// string types
		registerColumnType(Types.VARCHAR, "nvarchar($l)");
		// In the VARCHAR mapping above, $l is replaced by the column length: length 255 gives
		// nvarchar(255).
		registerColumnType(Types.CHAR, "nchar(1)");
		registerColumnType(Types.CLOB, "ntext");		
		registerColumnType(Types.BIGINT, "bigint");
		registerColumnType(Types.BIT, "bit");
	}

}
