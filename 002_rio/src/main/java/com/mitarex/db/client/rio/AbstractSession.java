package com.mitarex.db.client.rio;

import MitaRex.CtreeDb.CTDatabase;
import MitaRex.CtreeDb.CTException;
import MitaRex.CtreeDb.CTField;
import MitaRex.CtreeDb.CTRecord;
import MitaRex.CtreeDb.CTResultSet;
import MitaRex.CtreeDb.CTResultSetCriteria;
import MitaRex.CtreeDb.CTSession;
import MitaRex.CtreeDb.CTTable;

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
    protected final CTSession ctSession;

    /**
     * Main constructor for a session that is based on an instance of the CTree session.
     *
     * @param ctSession A CTree session.
     */
    public AbstractSession(final CTSession ctSession) {
        // The session is stored as given, not copied. Engine passes one shared CTSession to every
        // session it returns, so transaction and disconnect calls on one wrapper act on all of
        // them.
        this.ctSession = ctSession;
    }

    /**
     * Disconnect this session and logout.
     *
     * @throws CTException Thrown if anything goes wrong.
     */
    public void disconnect() throws CTException {
        // Databases are disconnected before logging off. This also ends the work of every other
        // wrapper built on the same shared session.
        this.ctSession.DisconnectAll();
        this.ctSession.Logoff();
    }

    /**
     * Start transaction.
     *
     * @throws CTException Thrown if anything goes wrong.
     */
    public void beginTx() throws CTException {
        // Transactions belong to the shared CTSession, not to this wrapper object.
        this.ctSession.Begin();
    }

    /**
     * Commit transaction.
     *
     * @throws CTException Thrown if anything goes wrong.
     */
    public void commitTx() throws CTException {
        this.ctSession.Commit();
    }

    /**
     * Rollback transaction.
     *
     * @throws CTException Thrown if anything goes wrong.
     */
    public void abortTx() throws CTException {
        this.ctSession.Abort();
    }

    /**
     * Create a database in the current directory.
     *
     * @param db A database name.
     * @throws CTException Thrown if anything goes wrong.
     */
    public void createDatabase(final String db) throws CTException {
        logger.atFine().log(Logging.CREATING_DB, db);
        final CTDatabase ctDb = new CTDatabase(this.ctSession);
        // "." is the process working directory, so where the database is created depends on where
        // the JVM was started.
        ctDb.Create(db, CURR_DIR);
    }

    /**
     * Delete a database.
     *
     * @param db A database name.
     * @throws CTException Thrown if anything goes wrong.
     */
    public void deleteDatabase(final String db) throws CTException {
        logger.atFine().log(Logging.DELETING_DB, db);
        this.ctSession.DeleteDatabase(db);
    }

    /**
     * Delete a table in a specified database.
     *
     * @param db A database name.
     * @param table A table name.
     * @throws CTException Thrown if anything goes wrong.
     */
    public void deleteTable(final String db, final String table) throws CTException {
        logger.atFine().log(Logging.DELETING_TBL, db, table);
        final CTDatabase ctDb = new CTDatabase(this.ctSession);
        try {
            ctDb.Connect(db);
            ctDb.DeleteTable(table, EMPTY_STR);
        } finally {
            // This runs even when Connect or DeleteTable throws. An exception thrown here replaces
            // the one already in flight.
            ctDb.Disconnect();
            ctDb.finalize();
        }
    }

    /**
     * Check is a database with the specified name exists.
     *
     * @param name A database name.
     * @return True if exists, False otherwise.
     * @throws CTException Thrown if anything goes wrong.
     */
    public boolean isDatabaseExists(final String name) throws CTException {
        // The StringBuffer is a throwaway out-argument; only the returned flag is used.
        return this.ctSession.FindDatabase(name, new StringBuffer());
    }

    /**
     * Set all fields data for the a record according to the values specified in the 
     * {@link com.mitarex.db.client.rio.filter.RecordFilter} instance.
     *
     * @param ctRecord A CTree record/row.
     * @param filter A filter with fields' values.
     * @return A list of fields' names which values are set.
     * @throws CTException Thrown if anything goes wrong.
     */
    protected List<String> setFields(final CTRecord ctRecord, final RecordFilter filter) throws CTException {
        // Integer fields are set before string fields, and names are listed in that same unsorted
        // order. A name repeated in the filter is listed twice.
        final List<String> fields = new ArrayList<>();

        for (final IntegerFieldFilter fieldFilter : filter.getIntegerFieldFilters()) {
            fields.add(fieldFilter.getFieldName());
            ctRecord.SetFieldAsInt(fieldFilter.getFieldName(), fieldFilter.getFieldValue());
        }

        for (final StringFieldFilter fieldFilter : filter.getStringFieldFilters()) {
            fields.add(fieldFilter.getFieldName());
            ctRecord.SetFieldAsString(fieldFilter.getFieldName(), fieldFilter.getFieldValue());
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
     * @throws CTException Thrown if anything goes wrong.
     */
    protected CTResultSet getResultSet(final CTTable ctTable, final RecordFilter filter) throws CTException {
        // A random UUID gives each result set built here a distinct name.
        final UUID id = UUID.randomUUID();
        final CTResultSet ctRs = new CTResultSet(ctTable, id.toString());

        // Each criterion uses the field value as both lower and upper bound (search mode 193)
        for (final IntegerFieldFilter fieldFilter : filter.getIntegerFieldFilters()) {
            final CTField ctField = ctTable.GetField(fieldFilter.getFieldName());
            // Integer values are passed as text through toString, so a null value throws
            // NullPointerException here.
            final CTResultSetCriteria ctRsCriteria = new CTResultSetCriteria(ctField, fieldFilter.getFieldValue().toString(), fieldFilter.getFieldValue().toString(), 193);
            ctRs.AddCriteria(ctRsCriteria);
        }

        for (final StringFieldFilter fieldFilter : filter.getStringFieldFilters()) {
            final CTField ctField = ctTable.GetField(fieldFilter.getFieldName());
            final CTResultSetCriteria ctRsCriteria = new CTResultSetCriteria(ctField, fieldFilter.getFieldValue(), fieldFilter.getFieldValue(), 193);
            ctRs.AddCriteria(ctRsCriteria);
        }

        // The result set is returned without being switched on; the caller attaches it to a
        // record.
        return ctRs;
    }
}
