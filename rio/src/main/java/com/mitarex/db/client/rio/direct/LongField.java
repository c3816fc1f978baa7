package com.mitarex.db.client.rio.direct;

/**
 * A long integer field of a record, composed by an {@link Long} value and the field name. Fields sorted comparing their names.
 * Immutable class.
 */
public final class LongField implements Comparable<LongField> {
	
	private final String name;
	private final Long value;

	public LongField(final String name, final Long value) {
		
		this.name = name;
		this.value = value;
	}
	
	public static LongField newInstance(final String name, final Long value) {
		
		return new LongField(name, value);
	}
	
	public String getName() {
		
		return name;
	}

	public Long getValue() {
		
		return value;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(final LongField field) {
		
		// Compares by name only, so in a TreeSet two fields with the same name and different
		// values count as one. A null name throws NullPointerException.
		return name.compareTo(field.getName());
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		
		// A null value prints as "null", e.g. total=null.
		return name + "=" + value;
	}
}
