package com.mitarex.db.client.rio.direct.schema;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An index definition, composed by a set of field names and a unique flag. Indexes are used for records filtering in select operations.
 * Backing fields are held in a set. Create it using a handy builder-like form.
 * 
 * @see TableDef
 */
public final class IndexDef {
	
	private final boolean unique;
	private final Set<String> fields;
	
	/**
	 * Fields are copied into a new LinkedHashSet: duplicate names collapse to one and the given
	 * order is kept.
	 */
	public IndexDef(final boolean unique, final String... fields) {
		
		this.unique = unique;
		this.fields = new LinkedHashSet<>();
		this.fields.addAll(Arrays.asList(fields));
	}
	
	public IndexDef(final boolean unique, final List<String> fields) {
		
		this.unique = unique;
		this.fields = new LinkedHashSet<>();
		this.fields.addAll(fields);
	}
	
	/**
	 * Copies the set, so later changes to the caller's set don't reach this definition.
	 */
	public IndexDef(final boolean unique, final Set<String> fields) {
		
		this.unique = unique;
		this.fields = new LinkedHashSet<>();
		this.fields.addAll(fields);
	}
	
	public static IndexDef newInstance(final boolean unique, final String... fields) {
		
		return new IndexDef(unique, fields);
	}
	
	public static IndexDef newInstance(final boolean unique, final List<String> fields) {
		
		return new IndexDef(unique, fields);
	}
	
	public boolean isUnique() {
		
		return unique;
	}
	
	/**
	 * A new array on each call, in the order given; createTable uses this order for index segments.
	 */
	public String[] getFields() {
		
		return fields.toArray(new String[0]);
	}
	
	/**
	 * Helper interface. Index is uniquely configurable.
	 */
	public static interface IndexUnique {
		
		/**
		 * Should be called first.
		 * 
		 * @param unique whether the index is unique
		 * @return the next building step
		 */
		public IndexFields setUnique(final boolean unique);
	}
	
	/**
	 * Helper interface. Index composing fields are set with this method.
	 */
	public static interface IndexFields {
		
		public IndexBuilder addFields(final String... fields);
	}
	
	/**
	 * Helper interface. The final step for building the index.
	 */
	public interface IndexBuilder {
		
		public IndexDef build();
	}
	
	/**
	 * A builder to produce instances of {@link IndexDef}. Uses fluent api, a discrete one.
	 */
	public static class Builder implements IndexUnique, IndexFields, IndexBuilder {
		
		private boolean unique;
		private final Set<String> fields = new LinkedHashSet<>();
		
		private Builder() { }
		
		/**
		 * The step interfaces let callers reach setUnique, addFields and build only in that order,
		 * each step once.
		 */
		public static IndexUnique newInstance() {
			
			return new Builder();
		}	
		
		@Override
		public IndexFields setUnique(final boolean unique) {
			
			this.unique = unique;
			return this;
		}
		
		@Override
		public IndexBuilder addFields(final String... fields) {
			
			// Duplicate names collapse here, and again in the IndexDef constructor.
			this.fields.addAll(Arrays.asList(fields));
			return this;
		}
		
		@Override
		public IndexDef build() {
			
			// The constructor copies the set, so reusing this builder doesn't change definitions
			// already built.
			return new IndexDef(unique, fields);
		}
	}
}
