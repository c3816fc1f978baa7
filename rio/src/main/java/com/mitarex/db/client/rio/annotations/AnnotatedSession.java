package com.mitarex.db.client.rio.annotations;

import MitaRex.CtreeDb.Types.CTDBRET;
import com.mitarex.db.client.Cursor;
import com.mitarex.db.client.Database;
import com.mitarex.db.client.FDBException;
import com.mitarex.db.client.IndexSearch;
import com.mitarex.db.client.Session;
import com.mitarex.db.client.Table;

import com.mitarex.db.client.rio.AbstractSession;
import com.mitarex.db.client.rio.filter.RecordFilter;
import com.mitarex.db.client.rio.util.Annotations;
import com.mitarex.db.client.rio.util.Logging;
import com.google.common.flogger.FluentLogger;
import com.google.common.flogger.LazyArgs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A database session class that uses annotations as its database entities' specification.
 * 
 */
public class AnnotatedSession extends AbstractSession {
    
    /**
     * Class logger.
     */
    private static final FluentLogger logger = FluentLogger.forEnclosingClass();
    
    /**
     * Main constructor for a session that is based on an instance of the CTree session.
     * 
     * @param ctSession A CTree session.
     */
    public AnnotatedSession(final Session ctSession) {
        super(ctSession);
    }

    /**
     * Creates a table using database entity specifications defined in the annotations on the provided class.
     * 
     * @param <T> The annotated type.
     * @param cls A class annotated with {@link Record}.
     * @throws FDBException Thrown if anything goes wrong.
     */
    public <T> void createTable(final Class<T> cls) throws FDBException {
        // A class without @Record fails immediately with a NullPointerException that carries this
        // message.
        final Record tableDef = Objects.requireNonNull(cls.getAnnotation(Record.class), "Can't create table, record annotation is missing");
        final String db = tableDef.db();
        final String table = tableDef.table();

        logger.atFine().log(Logging.CREATING_TBL, db, table);

        final Database ctDb = ctSession.getSchema().connectToDatabase(db);
        try {
            final Table ctTable = ctDb.newTable();

            // Fields are added in the order declared in @Record.
            for (final Field fieldDef : tableDef.fields()) {
                logger.atFine().log(Logging.ADDING_FLD, db, table, LazyArgs.lazy(() -> Annotations.toString(fieldDef)));   
                final String fieldName = fieldDef.name();
                final int fieldType = fieldDef.type().getVal();
                final int fieldLen = fieldDef.length();
                ctTable.getDefinition().addField(fieldName, fieldType, fieldLen);
            }

            for (final Index indexDef : tableDef.indexes()) {
                final List<String> fields = Arrays.asList(indexDef.fields());
                // The same naming is used by the filtered getRecords to pick its default index, so
                // a filter on exactly these fields, in any order, selects this index.
                final String index = getIndexName(fields);
                logger.atFine().log(Logging.CREATING_IDX, db, table, index);
                final com.mitarex.db.client.Index ctIndex = ctTable.getDefinition().addIndex(index, 0, !indexDef.isUnique(), false);
                // Segments follow the annotation's field order, while the index name is sorted.
                // For example, fields {"b", "a"} give segments b then a under the name "idx_a_b".
                for (final String field : indexDef.fields()) {
                    ctIndex.getDefinition().addSegment(ctTable.getDefinition().getField(field), 12);
                }
            }

            // All fields and indexes must be defined before Create.
            ctTable.create(table, false, 0);
            ctTable.release();
        } finally {
            ctDb.disconnect();
            try {
                ctDb.close();
            } catch (final Exception ex) {
                logger.atSevere().withCause(ex).log(ex.getMessage());
            }
        }
    }

    /**
     * Inserts a record built from the properties of an annotated object.
     * 
     * @param obj An instance of a class annotated with {@link Record}.
     * @throws FDBException Thrown if anything goes wrong.
     * @throws IllegalAccessException Thrown if a getter or setter is not accessible.
     * @throws InvocationTargetException Thrown if a getter or setter fails.
     * @throws NoSuchMethodException Thrown if a getter or setter is missing.
     */
    public void insertRecord(final Object obj) throws FDBException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // Unlike createTable, there is no null check here, so an object without @Record throws
        // NullPointerException on the next line.
        final Record tableDef = obj.getClass().getAnnotation(Record.class);
        final String db = tableDef.db();
        final String table = tableDef.table();

        logger.atFine().log(Logging.INSERTING_REC, db, table, obj);

        final Database ctDb = ctSession.getSchema().connectToDatabase(db);
        try {
            final Table ctTable = ctDb.newTable();
            try {
                ctTable.open(table, 0);
                final com.mitarex.db.client.Record ctRecord = ctTable.newRecord();

                final Class<?> objCls = obj.getClass();
                for (final Field fieldDef : tableDef.fields()) {
                    final String property = fieldDef.property();
                    final String name = fieldDef.name();

                    // The getter is "get" plus the property exactly as written, so property "Name"
                    // needs a public getName().
                    final Method getter = objCls.getMethod("get" + property);
                    final Object val = getter.invoke(obj);
                    // The setter is chosen from the value's runtime class: Integer maps to
                    // setFieldAsInt and any other class to setFieldAs plus its simple name, for
                    // example setFieldAsString. A null value throws NullPointerException here.
                    final Class<?> cls = val.getClass();
                    final String type = cls.getSimpleName();
                    final String setterName;
                    if ("Integer".equals(type)) {
                        setterName = "setFieldAsInt";
                    } else {
                        setterName = "setFieldAs" + type;
                    }
                    // getMethod needs an exact parameter match, so RecordFields must declare the
                    // setter with this boxed class as its second parameter.
                    final Method setter = ctRecord.getFields().getClass().getMethod(setterName, String.class, cls);
                    // The column is addressed by Field.name, not by the property.
                    setter.invoke(ctRecord.getFields(), name, val);
                }

                // Write runs only after every field has been set, so a reflection failure leaves
                // no row written.
                ctTable.upsertRecord(ctRecord);
                try {
                    ctRecord.close();
                } catch (final Exception ex) {
                    logger.atSevere().withCause(ex).log(ex.getMessage());
                }
            } finally {
                ctTable.release();
            }
        } finally {
            ctDb.disconnect();
            try {
                ctDb.close();
            } catch (final Exception ex) {
                logger.atSevere().withCause(ex).log(ex.getMessage());
            }
        }
    }

    /**
     * Reads the record with the given row id.
     * 
     * @param <T> The record type.
     * @param db A database name.
     * @param table A table name.
     * @param id A row id.
     * @param cls The record class.
     * @return The mapped record, or null if not found.
     * @throws FDBException Thrown if anything goes wrong.
     */
    public <T extends PersistentRecord> T getRecord(final String db, final String table, final int id, final Class<T> cls) throws FDBException {
        final Database ctDb = ctSession.getSchema().connectToDatabase(db);
        try {
            final Table ctTable = ctDb.newTable();
            try {
                ctTable.open(table, 32);

                // null is returned only when no row has this id; the id is the value the read
                // methods store with setId.
                final com.mitarex.db.client.Record ctRecord = ctTable.findRecordByRowId(id, 0);
                if (ctRecord != null) {
                    final T obj = mapRecordToObject(ctRecord, cls);
                    obj.setId(ctRecord.getRowId());
                    try {
                        ctRecord.close();
                    } catch (final Exception ex) {
                        logger.atSevere().withCause(ex).log(ex.getMessage());
                    }
                    return obj;
                }
            } finally {
                ctTable.release();
            }
        } finally {
            ctDb.disconnect();
            try {
                ctDb.close();
            } catch (final Exception ex) {
                logger.atSevere().withCause(ex).log(ex.getMessage());
            }
        }

        return null;
    }

    /**
     * Reads all records of the table described by the annotations on the class.
     * 
     * @param <T> The record type.
     * @param cls The record class.
     * @return A list of mapped records.
     * @throws FDBException Thrown if anything goes wrong.
     */
    public <T extends PersistentRecord> List<T> getRecords(final Class<T> cls) throws FDBException {      
        final Record tableDef = cls.getAnnotation(Record.class);
        final String db = tableDef.db();
        final String table = tableDef.table();
        final List<T> results = new ArrayList<>();

        final Database ctDb = ctSession.getSchema().connectToDatabase(db);
        try {
            final Table ctTable = ctDb.newTable();
            try {
                ctTable.open(table, 32);
                final Cursor ctCursor = ctTable.getCursor();
                // First and Next visit every row, so an empty table gives an empty list, never
                // null.
                com.mitarex.db.client.Record ctRecord = ctCursor.getFirstRecord();
                if (ctRecord != null) {
                    final T obj = mapRecordToObject(ctRecord, cls);
                    obj.setId(ctRecord.getRowId());
                    results.add(obj);

                    while ((ctRecord = ctCursor.getNextRecord()) != null) {
                        final T objN = mapRecordToObject(ctRecord, cls);
                        objN.setId(ctRecord.getRowId());
                        results.add(objN);
                    }
                }
            } finally {
                ctTable.release();
            }
        } finally {
            ctDb.disconnect();
            try {
                ctDb.close();
            } catch (final Exception ex) {
                logger.atSevere().withCause(ex).log(ex.getMessage());
            }
        }

        return results;
    }

    /**
     * Reads the records matching the given filter.
     * 
     * @param <T> The record type.
     * @param filter A filter with fields' values.
     * @param cls The record class.
     * @return A list of mapped records.
     * @throws FDBException Thrown if anything goes wrong.
     */
    public <T extends PersistentRecord> List<T> getRecords(final RecordFilter filter, final Class<T> cls) throws FDBException {       
        final Record tableDef = cls.getAnnotation(Record.class);
        final String db = tableDef.db();
        final String table = tableDef.table();

        logger.atFine().log(Logging.FILTERING_RECS, db, table, filter);

        final List<T> results = new ArrayList<>();

        final Database ctDb = ctSession.getSchema().connectToDatabase(db);
        try {
            final Table ctTable = ctDb.newTable();
            try {
                ctTable.open(table, 32);
                final IndexSearch ctRs = getResultSet(ctTable, filter);

                // Names are collected in the same integer-then-string order as setFields and then
                // sorted by getIndexName. A filter on name and age therefore uses "idx_age_name",
                // which must be a declared index.
                final List<String> fields = new ArrayList<>();
                filter.getIntegerFieldFilters().forEach(fieldFilter -> fields.add(fieldFilter.getFieldName()));
                filter.getStringFieldFilters().forEach(fieldFilter -> fields.add(fieldFilter.getFieldName()));

                final String index = getIndexName(fields);
                logger.atFine().log(Logging.USING_INDEX, index);

                ctTable.getIndex(index);
                // The result set is switched on before First, so the walk below is limited by the
                // filter criteria.
                ctRs.enable(true, 0);
                final Cursor ctCursor = ctRs.getCursor();

                com.mitarex.db.client.Record ctRecord = ctCursor.getFirstRecord();
                if (ctRecord != null) {
                    final T obj = mapRecordToObject(ctRecord, cls);
                    obj.setId(ctRecord.getRowId());
                    results.add(obj);

                    while ((ctRecord = ctCursor.getNextRecord()) != null) {
                        final T objN = mapRecordToObject(ctRecord, cls);
                        objN.setId(ctRecord.getRowId());
                        results.add(objN);
                    }
                }

                try {
                    ctRs.close();
                } catch (final Exception ex) {
                    logger.atSevere().withCause(ex).log(ex.getMessage());
                }
            } finally {
                ctTable.release();
            }
        } finally {
            ctDb.disconnect();
            try {
                ctDb.close();
            } catch (final Exception ex) {
                logger.atSevere().withCause(ex).log(ex.getMessage());
            }
        }

        return results;
    }

    
    /**
     * Maps the current record to a new instance of the class via its getters and setters.
     * 
     * @param <T> The target type.
     * @param ctRecord A positioned CTree record.
     * @param cls The target class.
     * @return The mapped object.
     * @throws FDBException Thrown if reflection or a field read fails.
     */
    private <T> T mapRecordToObject(final com.mitarex.db.client.Record ctRecord, final Class<T> cls) throws FDBException {
        // Needs a public no-arg constructor. If construction or any field fails, the error is
        // logged and thrown as an FDBException with the INTERNAL code and the failure as its cause.
        T obj = null;
    
        try {
            obj = cls.getConstructor().newInstance();
            final Record tableDef = cls.getAnnotation(Record.class);

            for (final Field field : tableDef.fields()) {
                if (field != null) {                  
                    final String getterName = "get" + field.property();
                    final Method getter = cls.getMethod(getterName);
                    final String getterType = getter.getReturnType().getSimpleName();

                    final String setterName = "set" + field.property();
                    // The setter's parameter type is taken from the getter's return type, so both
                    // accessors must use the same type.
                    final Method setter = cls.getMethod(setterName, getter.getReturnType());

                    final String recGetterName;
                    // Both Integer and int read through getFieldAsInt; other types use their
                    // simple name, for example String reads through getFieldAsString.
                    if (Integer.class.getSimpleName().equals(getterType) || int.class.getSimpleName().equals(getterType)) {
                        recGetterName = "getFieldAsInt";
                    } else {
                        recGetterName = "getFieldAs" + getterType;
                    }

                    final Method recGetterMeth = ctRecord.getFields().getClass().getMethod(recGetterName, String.class);
                    setter.invoke(obj, recGetterMeth.invoke(ctRecord.getFields(), field.name()));
                }
            }
        } catch (NoSuchMethodException | InstantiationException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            logger.atSevere().withCause(ex).log(ex.getMessage());
            throw (FDBException) new FDBException(CTDBRET.INTERNAL.getErrno(), ex.toString()).initCause(ex);
        }
        
        logger.atFine().log(Logging.MAPPED_REC_TO_OBJ, obj);
        return obj;
    }
}
