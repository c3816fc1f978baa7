package com.mitarex.db.client.rio.direct;

/**
 * An integer field of a record, composed by an {@link Integer} value and the field name. Fields sorted comparing their names.
 * Immutable class.
 */
public final class IntegerField implements Comparable<IntegerField> {
	
	private final String name;
	private final Integer value;

	public IntegerField(final String name, final Integer value) {
		
		this.name = name;
		this.value = value;
	}
	
	public static IntegerField newInstance(final String name, final Integer value) {
		
		return new IntegerField(name, value);
	}
	
	public String getName() {
		
		return name;
	}

	public Integer getValue() {
		
		return value;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(final IntegerField field) {
		
		// Compares by name only, so in a TreeSet two fields with the same name and different
		// values count as one. A null name throws NullPointerException.
		return name.compareTo(field.getName());
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		
		// A null value prints as "null", e.g. id=null.
		return name + "=" + value;
	}
}
