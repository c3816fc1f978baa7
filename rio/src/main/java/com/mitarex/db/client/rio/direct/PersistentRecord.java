package com.mitarex.db.client.rio.direct;

import java.util.Set;
import java.util.TreeSet;

/**
 * Persistent record is a {@link Record} extended with row id.
 */
public class PersistentRecord {
	
	private static final String SEPARATOR = ", ";
	
	private final Set<StringField> strFields;
	private final Set<IntegerField> intFields;
	private final Set<LongField> longFields;
	
	private final long rowId;

	/**
	 * Holds the given sets directly; build() passes copies of the builder's sets, so later
	 * setField calls on that builder don't show here.
	 */
	private PersistentRecord(final long rowId, final Set<StringField> strFields, final Set<IntegerField> intFields, final Set<LongField> longFields) {
		
		this.rowId = rowId;
		this.strFields = strFields;
		this.intFields = intFields;
		this.longFields = longFields;
	}
	
	public long getRowId() {
		
		return rowId;
	}
	
	/**
	 * Returns a new array on each call, sorted by field name.
	 */
	public StringField[] getStrFields() {
		
		return strFields.toArray(new StringField[0]);
	}
	
	public IntegerField[] getIntFields() {
		
		return intFields.toArray(new IntegerField[0]);
	}
	
	public LongField[] getLongFields() {
		
		return longFields.toArray(new LongField[0]);
	}

	/**
	 * A builder to produce instances of {@link PersistentRecord}. Uses fluent api.
	 */
	public static class Builder {
		
		private final Set<StringField> strFields = new TreeSet<>();
		private final Set<IntegerField> intFields = new TreeSet<>();
		private final Set<LongField> longFields = new TreeSet<>();
		private long rowId;
		
		private Builder() { }
		
		public static Builder newInstance() {
			
			return new Builder();
		}
		
		public Builder setRowId(final long rowId) {
			
			this.rowId = rowId;
			return this;
		}
		
		public Builder setField(final String name, final String val) {
			
			// TreeSet keys on the name, so a field with an existing name is removed first and the
			// new value replaces it.
			strFields.remove(new StringField(name, val));
			strFields.add(new StringField(name, val));
			return this;
		}
		
		public Builder setField(final String name, final Integer val) {
			
			intFields.remove(new IntegerField(name, val));
			intFields.add(new IntegerField(name, val));
			return this;
		}
		
		public Builder setField(final String name, final Long val) {
			
			longFields.remove(new LongField(name, val));
			longFields.add(new LongField(name, val));
			return this;
		}		
		
		public PersistentRecord build() {
			
			// The row id is the one given to setRowId, or 0 if it was never called.
			return new PersistentRecord(rowId, new TreeSet<>(strFields), new TreeSet<>(intFields), new TreeSet<>(longFields));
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
		longFields.forEach(field -> sb.append(SEPARATOR).append(field));
		
		// Each field gets a leading separator and the first one is cut off, e.g. "a=x, b=1, n=5".
		// String, integer, then long fields, each sorted by name; no fields gives "".
		return sb.length() > 0 ? sb.substring(SEPARATOR.length()) : "";
	}
}
