package com.mitarex.db.client.rio.direct;

import java.util.Set;
import java.util.TreeSet;

/**
 * A record (recordset row) with fields.<br>
 * Two field types are supported:
 * 
 * <ol>
 *   <li>a string field {@link StringField} is composed by a {@link String} value and the field name</li>
 *   <li>an integer field {@link IntegerField} is composed by an {@link Integer} value and the field name</li>
 * </ol>
 * 
 * Fields in the record will be sorted alphabetically. Immutable class.<p>
 * 
 * To construct an instance of this class shall be used its dedicated builder: {@link Record.Builder} class
 * 
 * @see StringField
 * @see IntegerField
 * @see Builder
 */
public final class Record {
	
	private static final String SEPARATOR = ", ";
	
	private final Set<StringField> strFields;
	private final Set<IntegerField> intFields;
	
	/**
	 * Holds the given sets directly; build() passes copies of the builder's sets, so later
	 * setField calls on that builder don't show in this record.
	 */
	private Record(final Set<StringField> strFields, final Set<IntegerField> intFields) {
		
		this.strFields = strFields;
		this.intFields = intFields;
	}
	
	/**
	 * Returns string fields for this record (composed by a field value and the field name). Fields are sorted alphabetically.
	 * 
	 * @return string fields of this record
	 */
	public StringField[] getStrFields() {
		
		// Returns a new array on each call, so changing it leaves the record untouched.
		return strFields.toArray(new StringField[0]);
	}
	
	/**
	 * Returns integer fields for this record (composed by a field value and the field name). Fields are sorted alphabetically.
	 * 
	 * @return integer fields of this record
	 */
	public IntegerField[] getIntFields() {
		
		return intFields.toArray(new IntegerField[0]);
	}

	/**
	 * A builder to produce instances of {@link Record}. Uses fluent api.
	 */
	public static class Builder {
		
		private final Set<StringField> strFields = new TreeSet<>();
		private final Set<IntegerField> intFields = new TreeSet<>();
		
		private Builder() { }
		
		public static Builder newInstance() {
			
			return new Builder();
		}
		
		public Builder setField(final String name, final String val) {
			
			// TreeSet keys on the name, so a field of the same name is removed first and the new
			// value replaces it. A string and an integer field may share one name, since they sit in
			// separate sets.
			strFields.remove(new StringField(name, val));
			strFields.add(new StringField(name, val));
			return this;
		}
		
		public Builder setField(final String name, final Integer val) {
			
			intFields.remove(new IntegerField(name, val));
			intFields.add(new IntegerField(name, val));
			return this;
		}
		
		public Record build() {
			
			// An empty builder gives a record with no fields, which toString prints as "".
			return new Record(new TreeSet<>(strFields), new TreeSet<>(intFields));
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		
		final StringBuilder sb = new StringBuilder();
		
		strFields.forEach(field -> sb.append(SEPARATOR).append(field));
		intFields.forEach(field -> sb.append(SEPARATOR).append(field));
		
		// Each field gets a leading separator and the first one is cut off, e.g. "a=x, n=5":
		// string fields first, then integer fields, each sorted by name.
		return sb.length() > 0 ? sb.substring(SEPARATOR.length()) : "";
	}
}
