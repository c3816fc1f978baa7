package com.mitarex.db.client;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;

/**
 * Test base: a logged on session with a fresh connected database for each test, closed after it.
 */
abstract class OnDatabase {
    Session session;
    Database db;

    @BeforeEach
    void open() throws FDBException {
        session = StandIn.session();
        db = StandIn.database(session);
    }

    @AfterEach
    void close() throws Exception {
        session.close();
    }

    /** The error code of the FDBException that a call throws. */
    static long code(Executable call) {
        return assertThrows(FDBException.class, call).getErrorCode();
    }

    /** Writes a new record with the given id and name fields. */
    static void insert(Table table, int id, String name) throws FDBException {
        Record record = table.newRecord();
        record.getFields().setFieldAsInt("id", id);
        record.getFields().setFieldAsString("name", name);
        table.upsertRecord(record);
    }

    /** The ids a cursor walks from its first record on. */
    static String ids(Cursor cursor) throws FDBException {
        StringBuilder seen = new StringBuilder();
        for (Record r = cursor.getFirstRecord(); r != null; r = cursor.getNextRecord())
            seen.append(seen.length() == 0 ? "" : ",").append(r.getFields().getFieldAsInt("id"));
        return seen.toString();
    }
}
