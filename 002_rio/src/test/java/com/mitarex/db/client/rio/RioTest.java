package com.mitarex.db.client.rio;

import static org.junit.jupiter.api.Assertions.*;

import com.mitarex.db.client.FDBException;
import com.mitarex.db.client.rio.annotations.AnnotatedSession;
import com.mitarex.db.client.rio.direct.DirectSession;
import com.mitarex.db.client.rio.direct.Record;
import com.mitarex.db.client.rio.direct.schema.FieldDef;
import com.mitarex.db.client.rio.direct.schema.FieldType;
import com.mitarex.db.client.rio.direct.schema.IndexDef;
import com.mitarex.db.client.rio.direct.schema.TableDef;
import com.mitarex.db.client.rio.filter.RecordFilter;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** rio on the stand-in: one started engine for the class, sessions got from it per test. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RioTest {
    private static Engine engine;

    @BeforeAll
    static void start() throws FDBException {
        engine = Engine.getInstance();
        engine.start();
    }

    @AfterAll
    static void stop() throws FDBException {
        engine.stop();
    }

    private static void table(final DirectSession session, final String db, final String table) throws FDBException {
        session.createTable(TableDef.Builder.newInstance().setDb(db).setName(table)
                .addFields(FieldDef.newInstance("name", FieldType.VARCHAR, 32),
                           FieldDef.newInstance("qty", FieldType.INTEGER, 4),
                           FieldDef.newInstance("price", FieldType.DOUBL, 8))
                .addIndexes(IndexDef.newInstance(false, "qty", "name"), IndexDef.newInstance(false, "name")).build());
    }

    private static Record record(final String name, final int qty) {
        return Record.Builder.newInstance().setField("name", name).setField("qty", qty).build();
    }

    /** Job 1: the first logon finds no session dictionary (12), creates it and logs on again. */
    @Test
    @Order(1)
    void engineHandsOutLoggedOnSessions() throws FDBException {
        final DirectSession direct = engine.getDirectSession();
        final AnnotatedSession annotated = engine.getAnnotatedSession();
        assertFalse(direct.isDatabaseExists("engine"));
        annotated.createDatabase("engine");
        assertTrue(direct.isDatabaseExists("engine"));
        direct.disconnect();
    }

    /** Job 2: databases, tables and transactions of the session. */
    @Test
    void sessionWideWork() throws Exception {
        final DirectSession session = engine.getDirectSession();
        session.createDatabase("wide");
        assertTrue(session.isDatabaseExists("wide"));
        assertFalse(session.isDatabaseExists("unknown"));
        table(session, "wide", "t");
        session.beginTx();
        session.insertRecord("wide", "t", record("gone", 1));
        session.abortTx();
        session.beginTx();
        session.insertRecord("wide", "t", record("kept", 2));
        session.commitTx();
        final RecordFilter all = RecordFilter.getInstance("wide", "t");
        all.add("name", "gone");
        assertEquals(List.of(), session.filterRecords(all));
        session.deleteTable("wide", "t");
        assertThrows(FDBException.class, () -> session.deleteTable("wide", "t"));
        session.deleteDatabase("wide");
        assertFalse(session.isDatabaseExists("wide"));
        session.disconnect();
    }
}
