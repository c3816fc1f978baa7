package com.mitarex.db.client.rio.direct;

import MitaRex.CtreeDb.CTDatabase;
import MitaRex.CtreeDb.CTException;
import MitaRex.CtreeDb.CTIndex;
import MitaRex.CtreeDb.CTRecord;
import MitaRex.CtreeDb.CTResultSet;
import MitaRex.CtreeDb.CTSession;
import MitaRex.CtreeDb.CTTable;

import com.mitarex.db.client.rio.AbstractSession;
import com.mitarex.db.client.rio.direct.schema.FieldDef;
import com.mitarex.db.client.rio.direct.schema.IndexDef;
import com.mitarex.db.client.rio.direct.schema.TableDef;
import com.mitarex.db.client.rio.filter.RecordFilter;
import com.mitarex.db.client.rio.util.Logging;
import com.google.common.flogger.FluentLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The direct access session. Built on top of {@link CTSession} class from {@code ctreeJava} library.
 * This class serves as an advanced wrapper on the low-level {@code ctreeJava} API.
 */
public class DirectSession extends AbstractSession {
	
	/**
	 * Each public method opens its own CTDatabase on the inherited ctSession and releases it in a
	 * finally block, so nothing stays connected between calls.
	 */
	private static final FluentLogger logger = FluentLogger.forEnclosingClass();
	
	/**
	 * @param ctSession a session from the ctreeJava library.
	 */
	public DirectSession(final CTSession ctSession) {
		
		super(ctSession);
	}
	
	/**
	 * Creates a new table in a database. The table definition shall be supplied in the builder-like manner (see {@link TableDef} class).
	 * 
	 * @param tableDef a table definition: fields, indexes, etc.
	 * @throws CTException if an error occurs
	 */
	public void createTable(final TableDef tableDef) throws CTException {

		final String db = tableDef.getDb();
		final String table = tableDef.getTable();

		logger.atFine().log(Logging.CREATING_TBL, db, table);

		final CTDatabase ctDb = new CTDatabase(ctSession);
		try {

			ctDb.Connect(db);

			final CTTable ctTable = new CTTable(ctDb);

			// Fields come from TableDef's HashSet, so column order in the created table follows
			// hash iteration order, not the order given to the builder.
			for (final FieldDef fieldDef : tableDef.getFields()) {

				logger.atFine().log(Logging.ADDING_FLD, db, table, fieldDef);

				final String fieldName = fieldDef.getName();
				final int fieldType = fieldDef.getType().getVal();
				final int fieldLen = fieldDef.getLen();

				ctTable.AddField(fieldName, fieldType, fieldLen);
			}

			for (final IndexDef indexDef : tableDef.getIndexes()) {

				final List<String> fields = Arrays.asList(indexDef.getFields());
				// filterRecords derives the index to use the same way, from the filter's field
				// names, so both sides must produce matching field lists.
				final String index = getIndexName(fields);

				logger.atFine().log(Logging.CREATING_IDX, db, table, index);

				// The third argument is the inverse of the unique flag: a unique IndexDef passes
				// false.
				final CTIndex ctIndex = ctTable.AddIndex(index, 0, !indexDef.isUnique(), false);

				// Segment order follows IndexDef.getFields, which iterates a HashSet, not the
				// order the fields were added.
				for (final String field : fields) {

					ctIndex.AddSegment(ctTable.GetField(field), 12);
				}
			}

			ctTable.Create(table, 0);

			ctTable.Close();
		}
		finally {

			ctDb.Disconnect();
			ctDb.finalize();
		}
	}

	/**
	 * Inserts a new record into a table
	 * 
	 * @param db a database name to insert the record into.
	 * @param table a table name to insert the record into.
	 * @param record a record to insert.
	 * @throws CTException if an error occurs
	 * 
	 * @see Record
	 */
	public void insertRecord(final String db, final String table, final Record record) throws CTException {

		logger.atFine().log(Logging.INSERTING_REC, db, table, record);

		final CTDatabase ctDb = new CTDatabase(ctSession);
		try {

			ctDb.Connect(db);

			final CTTable ctTable = new CTTable(ctDb);
			// The table is closed in its own finally before the database disconnects, so both are
			// released even if Open or Write throws.
			try {

				ctTable.Open(table, 0);

				final CTRecord ctRecord = new CTRecord(ctTable);

				// Starts from an empty buffer; columns the record doesn't name are not set by the
				// loops below.
				ctRecord.Clear();

				for (final StringField field : record.getStrFields()) {
					
					ctRecord.SetFieldAsString(field.getName(), field.getValue());
				}
				for (final IntegerField field : record.getIntFields()) {
					
					ctRecord.SetFieldAsInt(field.getName(), field.getValue());
				}

				ctRecord.Write();
				ctRecord.finalize();
			}
			finally {

				ctTable.Close();
			}
		}
		finally {

			ctDb.Disconnect();
			ctDb.finalize();
		}			
	}

	/**
	 * An "SQL's" {@code select} operation, returning the matching records as a new list.<p>
	 * 
	 * The records shall match the given filter. Check up the filter class to know more ({@link RecordFilter} form information
	 * about the db name, table name, operation types etc).
	 * 
	 * @param filter records filter (db name, table name, field names and values)
	 * @return a list of the matching records
	 * @throws CTException if an error occurs
	 * 
	 * @see RecordFilter
	 */
	public List<Record> filterRecords(final RecordFilter filter) throws CTException {

		final String db = filter.getDbName();
		final String table = filter.getTblName();

		logger.atFine().log(Logging.FILTERING_RECS, db, table, filter);

		// Stays empty when no row matches, and is returned as is.
		final List<Record> results = new ArrayList<>();

		final CTDatabase ctDb = new CTDatabase(ctSession);
		try {

			ctDb.Connect(db);

			final CTTable ctTable = new CTTable(ctDb);
			try {

				ctTable.Open(table, 0 | 0x0020);

				final CTResultSet ctRs = getResultSet(ctTable, filter);

				final List<String> fields = new ArrayList<>();
				// Integer filter fields come before string ones; this order feeds the index name
				// below.
				filter.getIntegerFieldFilters().forEach(fieldFilter -> fields.add(fieldFilter.getFieldName()));
				filter.getStringFieldFilters().forEach(fieldFilter -> fields.add(fieldFilter.getFieldName()));

				final String index = getIndexName(fields);

				logger.atFine().log(Logging.USING_INDEX, index);

				final CTRecord ctRecord = new CTRecord(ctTable);
				ctRecord.Clear();
				// The default index and result set are attached before First(), so navigation uses
				// them from the first row.
				ctRecord.SetDefaultIndex(index);
				ctRs.SetOnOff(ctRecord, true, true, 0);

				if (ctRecord.First()) {

					// current
					final Record record = getRecord(ctRecord);
					results.add(record);

					while (ctRecord.Next()) {

						final Record nextRecord = getRecord(ctRecord);
						results.add(nextRecord);
					}
				}

				ctRecord.finalize();
			}
			finally {

				ctTable.Close();
			}
		}
		finally {

			ctDb.Disconnect();
			ctDb.finalize();
		}

		return results;
	}
	
	/**
	 * Reads fields until the library throws error 4017; any other CTException propagates. Only
	 * type codes 51 (INT4, INTEGER) and 146 (VARCHAR, VSTRING, LVC) are copied into the record;
	 * other types are skipped.
	 */
	private Record getRecord(final CTRecord ctRecord) throws CTException {
		
		final Record.Builder builder = Record.Builder.newInstance();
		
		boolean eor = false;
		int pos = 0;
		while (!eor) {
			try {
				
				final int type = ctRecord.GetFieldType(0);
				final String name = ctRecord.GetFieldName(0);
				
				// somehow we actually need to increment postion here
				pos++;
				switch (type) {
				
				case 51:
					final Integer val = ctRecord.GetFieldAsInt(pos);
					builder.setField(name, val);
					break;
				case 146:
					final String str = ctRecord.GetFieldAsString(pos);
					builder.setField(name, str);
					break;
				default:
					break;
				}							
			}
			catch (CTException ex) {
				
				// error 4017 marks the end of the record's fields
				if (4017L == ex.GetErrorCode())
					eor = true;
				else 
					throw ex;
			}
		}
		
		return builder.build();
	}
}
