/*
 * Maps each field type name to the integer code the ctree library expects;
 * DirectSession.createTable passes getVal() to addField when defining columns, and getRecord
 * copies back only fields whose code is 51 or 146.
 */
package com.mitarex.db.client.rio.direct.schema;

/**
 * Ctree field types, each mapped to its numeric ctree type code.
 * 
 * @see FieldDef
 */
public enum FieldType {

	/**
	 * Codes are not unique, e.g. ARRAY and BINARY both give 128, so a code read back cannot tell
	 * which constant defined the field.
	 */
	ARRAY(128),
	BIGINT(231),
	BINARY(128),
	BIT(8),
	BOOLEAN(8),
	CHAR(16),
	CHARS(144),
	CHARU(24),
	CURRENCY(143),
	DATE(75),
	DECIMAL(105),
	DFLOAT(103),
	DOUBL(103),
	EFLOAT(119),
	F2STRING(160),
	F2UNICODE(193),
	F4STRING(168),
	FLOAT(91),
	FPSTRING(152),
	FSTRING(144),
	FUNICODE(177),
	INT2(33),
	INT2U(41),
	INT4(51),
	INT4U(59),
	INT8(231),
	INT8U(239),
	INTEGER(51),
	JSON(259),
	LVB(170),
	LVC(146),
	MONEY(67),
	NUMBER(105),
	NUMERIC(105),
	SFLOAT(91),
	SMALLINT(33),
	TIME(83),
	TIME_MS(258),
	TIMES(124),
	TIMES_MS(257),
	TIMESTAMP(124),
	TINYINT(16),
	V2STRING(162),
	V2UNICODE(201),
	V4STRING(170),
	VARBINARY(162),
	VARCHAR(146),
	VPSTRING(154),
	VSTRING(146),
	VUNICODE(185);

	private final int val;
	
	FieldType(final int val) {
		
		this.val = val;
	}
	
	public int getVal() {
		
		return val;
	}
}
