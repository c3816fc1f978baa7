package com.mitarex.db.client.rio.direct;

import MitaRex.CtreeDb.Types.CTDBRET;
import com.mitarex.db.client.Cursor;
import com.mitarex.db.client.Database;
import com.mitarex.db.client.FDBException;
import com.mitarex.db.client.Field;
import com.mitarex.db.client.Index;
import com.mitarex.db.client.IndexSearch;
import com.mitarex.db.client.Session;
import com.mitarex.db.client.Table;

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
 * The direct access session. Built on top of {@link Session} class from {@code ctreeJava} library.
 * This class serves as an advanced wrapper on the low-level {@code ctreeJava} API.
 */
public class DirectSession extends AbstractSession {
	
	/**
	 * Each public method opens its own Database on the inherited ctSession and releases it in a
	 * finally block, so nothing stays connected between calls.
	 */
	private static final FluentLogger logger = FluentLogger.forEnclosingClass();
	
	/**
	 * @param ctSession a session from the ctreeJava library.
	 */
	public DirectSession(final Session ctSession) {
		
		super(ctSession);
	}
	
	/**
	 * Creates a new table in a database. The table definition shall be supplied in the builder-like manner (see {@link TableDef} class).
	 * 
	 * @param tableDef a table definition: fields, indexes, etc.
	 * @throws FDBException if an error occurs
	 */
	public void createTable(final TableDef tableDef) throws FDBException {

		final String db = tableDef.getDb();
		final String table = tableDef.getTable();

		logger.atFine().log(Logging.CREATING_TBL, db, table);

		final Database ctDb = ctSession.getSchema().connectToDatabase(db);
		try {

			final Table ctTable = ctDb.newTable();

			// Fields come from TableDef's HashSet, so column order in the created table follows
			// hash iteration order, not the order given to the builder.
			for (final FieldDef fieldDef : tableDef.getFields()) {

				logger.atFine().log(Logging.ADDING_FLD, db, table, fieldDef);

				final String fieldName = fieldDef.getName();
				final int fieldType = fieldDef.getType().getVal();
				final int fieldLen = fieldDef.getLen();

				ctTable.getDefinition().addField(fieldName, fieldType, fieldLen);
			}

			for (final IndexDef indexDef : tableDef.getIndexes()) {

				final List<String> fields = Arrays.asList(indexDef.getFields());
				// filterRecords derives the index to use the same way, from the filter's field
				// names, so both sides must produce matching field lists.
				final String index = getIndexName(fields);

				logger.atFine().log(Logging.CREATING_IDX, db, table, index);

				// The third argument is the inverse of the unique flag: a unique IndexDef passes
				// false.
				final Index ctIndex = ctTable.getDefinition().addIndex(index, 0, !indexDef.isUnique(), false);

				// Segment order follows IndexDef.getFields, which keeps the order the fields were
				// added.
				for (final String field : fields) {

					ctIndex.getDefinition().addSegment(ctTable.getDefinition().getField(field), 12);
				}
			}

			ctTable.create(table, false, 0);

			ctTable.release();
		}
		finally {

			ctDb.disconnect();
			try {

				ctDb.close();
			}
			catch (final Exception ex) {

				logger.atSevere().withCause(ex).log(ex.getMessage());
			}
		}
	}

	/**
	 * Inserts a new record into a table
	 * 
	 * @param db a database name to insert the record into.
	 * @param table a table name to insert the record into.
	 * @param record a record to insert.
	 * @throws FDBException if an error occurs
	 * 
	 * @see Record
	 */
	public void insertRecord(final String db, final String table, final Record record) throws FDBException {

		logger.atFine().log(Logging.INSERTING_REC, db, table, record);

		final Database ctDb = ctSession.getSchema().connectToDatabase(db);
		try {

			final Table ctTable = ctDb.newTable();
			// The table is closed in its own finally before the database disconnects, so both are
			// released even if Open or Write throws.
			try {

				ctTable.open(table, 0);

				// Starts from an empty buffer; columns the record doesn't name are not set by the
				// loops below.
				final com.mitarex.db.client.Record ctRecord = ctTable.newRecord();

				for (final StringField field : record.getStrFields()) {
					
					ctRecord.getFields().setFieldAsString(field.getName(), field.getValue());
				}
				for (final IntegerField field : record.getIntFields()) {
					
					ctRecord.getFields().setFieldAsInt(field.getName(), field.getValue());
				}

				ctTable.upsertRecord(ctRecord);
				try {

					ctRecord.close();
				}
				catch (final Exception ex) {

					logger.atSevere().withCause(ex).log(ex.getMessage());
				}
			}
			finally {

				ctTable.release();
			}
		}
		finally {

			ctDb.disconnect();
			try {

				ctDb.close();
			}
			catch (final Exception ex) {

				logger.atSevere().withCause(ex).log(ex.getMessage());
			}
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
	 * @throws FDBException if an error occurs
	 * 
	 * @see RecordFilter
	 */
	public List<Record> filterRecords(final RecordFilter filter) throws FDBException {

		final String db = filter.getDbName();
		final String table = filter.getTblName();

		logger.atFine().log(Logging.FILTERING_RECS, db, table, filter);

		// Stays empty when no row matches, and is returned as is.
		final List<Record> results = new ArrayList<>();

		final Database ctDb = ctSession.getSchema().connectToDatabase(db);
		try {

			final Table ctTable = ctDb.newTable();
			try {

				ctTable.open(table, 32);

				final IndexSearch ctRs = getResultSet(ctTable, filter);

				final List<String> fields = new ArrayList<>();
				// Integer filter fields come before string ones; this order feeds the index name
				// below.
				filter.getIntegerFieldFilters().forEach(fieldFilter -> fields.add(fieldFilter.getFieldName()));
				filter.getStringFieldFilters().forEach(fieldFilter -> fields.add(fieldFilter.getFieldName()));

				final String index = getIndexName(fields);

				logger.atFine().log(Logging.USING_INDEX, index);

				// The default index and result set are attached before First(), so navigation uses
				// them from the first row.
				ctTable.getIndex(index);
				ctRs.enable(true, 0);
				final Cursor ctCursor = ctRs.getCursor();

				com.mitarex.db.client.Record ctRecord = ctCursor.getFirstRecord();
				if (ctRecord != null) {

					results.add(getRecord(ctRecord));

					while ((ctRecord = ctCursor.getNextRecord()) != null) {

						results.add(getRecord(ctRecord));
					}
				}

				try {

					ctRs.close();
				}
				catch (final Exception ex) {

					logger.atSevere().withCause(ex).log(ex.getMessage());
				}
			}
			finally {

				ctTable.release();
			}
		}
		finally {

			ctDb.disconnect();
			try {

				ctDb.close();
			}
			catch (final Exception ex) {

				logger.atSevere().withCause(ex).log(ex.getMessage());
			}
		}

		return results;
	}
	
	/**
	 * Reads fields until the library throws error 4017; any other FDBException propagates. Only
	 * type codes 51 (INT4, INTEGER) and 146 (VARCHAR, VSTRING, LVC) are copied into the record;
	 * other types are skipped.
	 */
	private Record getRecord(final com.mitarex.db.client.Record ctRecord) throws FDBException {
		
		final Record.Builder builder = Record.Builder.newInstance();
		
		boolean eor = false;
		int pos = 0;
		while (!eor) {
			try {
				
				final Field field = ctRecord.getFields().getFieldValue(++pos);
				if (field == null)
					throw new FDBException(CTDBRET.NOSUCHFIELD.getErrno(), "No such field");
				final int type = field.getType();
				final String name = field.getName();
				
				switch (type) {
				
				case 51:
					builder.setField(name, ctRecord.getFields().getFieldAsInt(pos));
					break;
				case 146:
					builder.setField(name, ctRecord.getFields().getFieldAsString(pos));
					break;
				default:
					break;
				}							
			}
			catch (FDBException ex) {
				
				// error 4017 marks the end of the record's fields
				if (CTDBRET.NOSUCHFIELD.getErrno() == ex.getErrorCode())
					eor = true;
				else 
					throw ex;
			}
		}
		
		return builder.build();
	}
}
