package com.mitarex.db.client.rio.direct;

/**
 * A helper flag class for formatting records' fields.
 */
public enum FieldFormat {

	/**
	 * Ordinals follow this declaration order, so inserting a constant shifts later ordinals.
	 */
	BIGDECIMAL,
	BOOLEAN,
	BYTES,
	CALENDAR,
	DEFAULT,
	DOUBLE,
	FLOAT,
	INT,
	JSON,
	LONG,
	STRING
}
