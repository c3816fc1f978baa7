package com.mitarex.db.client.rio.direct.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A table definition. Backing fields and indexes are held in sets.<br>
 * Consists of:
 * 
 * <ol>
 * <li>table and db names</li>
 * <li>fields {@link FieldDef} definitions</li>
 * <li>indexes {@link IndexDef} definitions</li>
 * </ol>
 * 
 * @see FieldDef
 * @see IndexDef
 */
public final class TableDef {
	
	private final String db;
	private final String table;
	private final Set<FieldDef> fields;
	private final Set<IndexDef> indexes;
	
	/**
	 * Both lists are copied into HashSets. FieldDef and IndexDef don't override equals, so only
	 * the same instance given twice collapses. A null list throws NullPointerException.
	 */
	public TableDef(final String db, final String table, final List<FieldDef> fields, final List<IndexDef> indexes) {
		
		this.db = db;
		this.table = table;
		this.fields = new HashSet<>();
		this.indexes = new HashSet<>();
		
		this.fields.addAll(fields);
		this.indexes.addAll(indexes);
	}
	
	public static TableDef newInstance(final String db, final String table, final List<FieldDef> fields, final List<IndexDef> indexes) {
		
		return new TableDef(db, table, fields, indexes);
	}

	public String getDb() {
		
		return db;
	}

	public String getTable() {
		
		return table;
	}

	/**
	 * A new array on each call, in hash order rather than insertion order; createTable adds
	 * columns in this order.
	 */
	public FieldDef[] getFields() {
		
		return fields.toArray(new FieldDef[0]);
	}

	public IndexDef[] getIndexes() {
		
		return indexes.toArray(new IndexDef[0]);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		
		// Shows only the db and table names, e.g. [shop.orders], not fields or indexes.
		return "[" + db + "." + table + "]";
	}
	
	/**
	 * Helper interface. Database is discretely set.
	 */
	public interface TableDb {
		
		public TableName setDb(final String db);
	}
	
	/**
	 * Helper interface. Table name is discretely set.
	 */
	public interface TableName {
		
		public TableFields setName(final String name);
	}
	
	/**
	 * Helper interface. Fields are set discretely, one-by-one.
	 */
	public interface TableFields {
			
		public TableIndexes addFields(final FieldDef... fields);
	}
	
	/**
	 * Helper interface. Indexes are set discretely, one-by-one.
	 */
	public interface TableIndexes {
		
		/**
		 * Returns TableBuilder, so after indexes only build() is reachable.
		 */
		public TableBuilder addIndexes(final IndexDef... indexes);
		
		/**
		 * This method here to build table without indexes
		 * 
		 * @return new table definition
		 */
		public TableDef build();
	}
	
	/**
	 * Helper interface. The final step for building the table definition.
	 */
	public interface TableBuilder {
		
		public TableDef build();
	}
	
	/**
	 * A builder to produce instances of {@link TableDef}. Uses fluent api, a discrete one.
	 */
	public static class Builder implements TableDb, TableName, TableFields, TableIndexes, TableBuilder {
		
		private String db;
		private String table;
		private List<FieldDef> fields = new ArrayList<>();
		private List<IndexDef> indexes = new ArrayList<>();
		
		private Builder() { }
		
		/**
		 * The step interfaces let callers reach setDb, setName, addFields, the optional addIndexes
		 * and build only in that order, so db and table are set before build.
		 */
		public static TableDb newInstance() {
			
			return new Builder();
		}
		
		@Override
		public TableName setDb(final String db) {
			
			this.db = db;
			return this;
		}
		
		@Override
		public TableFields setName(final String table) {
			
			this.table = table;
			return this;
		}
		
		@Override
		public TableIndexes addFields(final FieldDef... fields) {
			
			// Reachable once through the interfaces, so all fields go in one call; a call with no
			// arguments gives a table with no fields.
			this.fields.addAll(Arrays.asList(fields));
			return this;
		}
		
		@Override
		public TableBuilder addIndexes(final IndexDef... indexes) {
			
			this.indexes.addAll(Arrays.asList(indexes));
			return this;
		}
		
		@Override
		public TableDef build() {
			
			// TableDef copies these lists, so later use of this builder doesn't change definitions
			// already built.
			return new TableDef(db, table, fields, indexes);
		}
	}
}
