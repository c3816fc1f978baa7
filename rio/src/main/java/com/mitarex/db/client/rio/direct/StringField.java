package com.mitarex.db.client.rio.direct;

/**
 * A string field of a record, composed by a {@link String} value and the field name. Fields sorted comparing their names.
 * Immutable class.
 */
public final class StringField implements Comparable<StringField> {
	
	private final String name;
	private final String value;

	public StringField(final String name, final String value) {
		
		this.name = name;
		this.value = value;
	}
	
	public static StringField newInstance(final String name, final String value) {
		
		return new StringField(name, value);
	}
	
	public String getName() {
		
		return name;
	}

	public String getValue() {
		
		return value;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(final StringField field) {
		
		// Compares by name only, so in a TreeSet two fields with the same name and different
		// values count as one. A null name throws NullPointerException.
		return name.compareTo(field.getName());
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		
		// A null value prints as "null", e.g. city=null.
		return name + "=" + value;
	}
}
