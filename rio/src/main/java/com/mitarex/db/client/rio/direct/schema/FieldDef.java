package com.mitarex.db.client.rio.direct.schema;

/**
 * A single field definition, including the field name, its type and its length.
 * 
 * @see FieldType
 * @see TableDef
 */
public final class FieldDef {
	
	private final String name;
	private final FieldType type;
	private final int len;
	
	/**
	 * Values are kept as given, unchecked; len reaches AddField unchanged. equals and hashCode
	 * aren't overridden, so TableDef's set keeps two equal-looking definitions.
	 */
	public FieldDef(final String name, final FieldType type, final int len) {
		
		this.name = name;
		this.type = type;
		this.len = len;
	}
	
	public static FieldDef newInstance(final String name, final FieldType type, final int length) {
		
		return new FieldDef(name, type, length);
	}
	
	public String getName() {
		
		return name;
	}
	
	public FieldType getType() {
		
		return type;
	}
	
	public int getLen() {
		
		return len;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		
		return "[name=" + name + ", type=" + type + ", length=" + len + "]";
	}
}
