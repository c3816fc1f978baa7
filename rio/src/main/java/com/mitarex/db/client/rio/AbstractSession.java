package com.mitarex.db.client.rio;

import com.mitarex.db.client.Database;
import com.mitarex.db.client.FDBException;
import com.mitarex.db.client.Field;
import com.mitarex.db.client.IndexSearch;
import com.mitarex.db.client.Record;
import com.mitarex.db.client.Session;
import com.mitarex.db.client.Table;

import com.mitarex.db.client.rio.filter.RecordFilter;
import com.mitarex.db.client.rio.filter.type.IntegerFieldFilter;
import com.mitarex.db.client.rio.filter.type.StringFieldFilter;
import com.mitarex.db.client.rio.util.Logging;
import com.google.common.flogger.FluentLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A common class for all sessions that contains some common methods.
 * 
 */
public abstract class AbstractSession {

    /**
     * Index name prefix.
     */
    private static final String IDX_PREFIX = "idx";
    
    /**
     * Index name part separator.
     */
    private static final String IDX_SEPARATOR = "_";
    
    /**
     * Current directory.
     */
    private static final String CURR_DIR = ".";

    /**
     * Empty parameter string.
     */
    private static final String EMPTY_STR = "";
    
    /**
     * Class logger.
     */
    private static final FluentLogger logger = FluentLogger.forEnclosingClass();

    /**
     * CTree session instance.
     */
    protected final Session ctSession;

    /**
     * Main constructor for a session that is based on an instance of the CTree session.
     *
     * @param ctSession A CTree session.
     */
    public AbstractSession(final Session ctSession) {
        // The session is stored as given, not copied. Engine passes one shared Session to every
        // session it returns, so transaction and disconnect calls on one wrapper act on all of
        // them.
        this.ctSession = ctSession;
    }

    /**
     * Disconnect this session and logout.
     *
     * @throws FDBException Thrown if anything goes wrong.
     */
    public void disconnect() throws FDBException {
        // Databases are disconnected before logging off. This also ends the work of every other
        // wrapper built on the same shared session.
        this.ctSession.disconnectAllDatabases();
        this.ctSession.logoff();
    }

    /**
     * Start transaction.
     *
     * @throws FDBException Thrown if anything goes wrong.
     */
    public void beginTx() throws FDBException {
        // Transactions belong to the shared Session, not to this wrapper object.
        this.ctSession.getTransactionManager().begin();
    }

    /**
     * Commit transaction.
     *
     * @throws FDBException Thrown if anything goes wrong.
     */
    public void commitTx() throws FDBException {
        this.ctSession.getTransactionManager().commit();
    }

    /**
     * Rollback transaction.
     *
     * @throws FDBException Thrown if anything goes wrong.
     */
    public void abortTx() throws FDBException {
        this.ctSession.getTransactionManager().abort();
    }

    /**
     * Create a database in the current directory.
     *
     * @param db A database name.
     * @throws FDBException Thrown if anything goes wrong.
     */
    public void createDatabase(final String db) throws FDBException {
        logger.atFine().log(Logging.CREATING_DB, db);
        // "." is the process working directory, so where the database is created depends on where
        // the JVM was started.
        this.ctSession.getSchema().createDatabase(db, CURR_DIR);
    }

    /**
     * Delete a database.
     *
     * @param db A database name.
     * @throws FDBException Thrown if anything goes wrong.
     */
    public void deleteDatabase(final String db) throws FDBException {
        logger.atFine().log(Logging.DELETING_DB, db);
        this.ctSession.getSchema().deleteDatabase(db);
    }

    /**
     * Delete a table in a specified database.
     *
     * @param db A database name.
     * @param table A table name.
     * @throws FDBException Thrown if anything goes wrong.
     */
    public void deleteTable(final String db, final String table) throws FDBException {
        logger.atFine().log(Logging.DELETING_TBL, db, table);
        final Database ctDb = this.ctSession.getSchema().connectToDatabase(db);
        try {
            ctDb.deleteTable(table, EMPTY_STR);
        } finally {
            // This runs even when deleteTable throws. An exception thrown here replaces the one
            // already in flight.
            ctDb.disconnect();
            try {
                ctDb.close();
            } catch (final Exception ex) {
                logger.atSevere().withCause(ex).log(ex.getMessage());
            }
        }
    }

    /**
     * Check is a database with the specified name exists.
     *
     * @param name A database name.
     * @return True if exists, False otherwise.
     * @throws FDBException Thrown if anything goes wrong.
     */
    public boolean isDatabaseExists(final String name) throws FDBException {
        // The path found is thrown away; only whether there is one is used.
        return this.ctSession.getSchema().getDatabasePath(name) != null;
    }

    /**
     * Set all fields data for the a record according to the values specified in the 
     * {@link com.mitarex.db.client.rio.filter.RecordFilter} instance.
     *
     * @param ctRecord A CTree record/row.
     * @param filter A filter with fields' values.
     * @return A list of fields' names which values are set.
     * @throws FDBException Thrown if anything goes wrong.
     */
    protected List<String> setFields(final Record ctRecord, final RecordFilter filter) throws FDBException {
        // Integer fields are set before string fields, and names are listed in that same unsorted
        // order. A name repeated in the filter is listed twice.
        final List<String> fields = new ArrayList<>();

        for (final IntegerFieldFilter fieldFilter : filter.getIntegerFieldFilters()) {
            fields.add(fieldFilter.getFieldName());
            ctRecord.getFields().setFieldAsInt(fieldFilter.getFieldName(), fieldFilter.getFieldValue());
        }

        for (final StringFieldFilter fieldFilter : filter.getStringFieldFilters()) {
            fields.add(fieldFilter.getFieldName());
            ctRecord.getFields().setFieldAsString(fieldFilter.getFieldName(), fieldFilter.getFieldValue());
        }

        return fields;
    }

    /**
     * Get an index name for the specified list of fields.
     *
     * @param names A list of fields' names.
     * @return An index name.
     */
    protected String getIndexName(final List<String> names) {
        // Names are sorted so the result does not depend on field order, and createTable and the
        // filtered getRecords arrive at the same name. For example, ["name", "age"] gives
        // "idx_age_name", ["a", "a"] gives "idx_a_a", and an empty list gives "idx".
        final StringBuilder sb = new StringBuilder();
        sb.append(IDX_PREFIX);

        names.stream()
                .sorted()
                .forEach(n -> {
                    sb.append(IDX_SEPARATOR);
                    sb.append(n);
                });

        return sb.toString();
    }

    /**
     * Create a result set with the specified criteria on fields' values.
     *
     * @param ctTable An open CTree table/file.
     * @param filter A filter with fields' values.
     * @return A CTree result set built on fields' values.
     * @throws FDBException Thrown if anything goes wrong.
     */
    protected IndexSearch getResultSet(final Table ctTable, final RecordFilter filter) throws FDBException {
        // A random UUID gives each result set built here a distinct name.
        final IndexSearch ctRs = ctTable.newIndexSearch(UUID.randomUUID().toString());

        // Each criterion uses the field value as both lower and upper bound (search mode 193)
        for (final IntegerFieldFilter fieldFilter : filter.getIntegerFieldFilters()) {
            final Field ctField = ctTable.getDefinition().getField(fieldFilter.getFieldName());
            // Integer values are passed as text through toString, so a null value throws
            // NullPointerException here.
            ctRs.addCriteria(ctField, fieldFilter.getFieldValue().toString(), fieldFilter.getFieldValue().toString(), 193);
        }

        for (final StringFieldFilter fieldFilter : filter.getStringFieldFilters()) {
            final Field ctField = ctTable.getDefinition().getField(fieldFilter.getFieldName());
            ctRs.addCriteria(ctField, fieldFilter.getFieldValue(), fieldFilter.getFieldValue(), 193);
        }

        // The result set is returned without being switched on; the caller attaches it to a
        // record.
        return ctRs;
    }
}
