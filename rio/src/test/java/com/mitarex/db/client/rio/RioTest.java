/*
 * Tests rio against one Engine that @BeforeAll starts and @AfterAll stops for the whole class.
 * Each test takes its own direct or annotated session from that engine and disconnects it at the
 * end. Only the first test carries @Order(1), so JUnit runs it before the unnumbered ones. The
 * helpers build a three-field table, sample records and the shared annotated database. Each test
 * works in a database of its own name, except the two that share "annotated".
 */
package com.mitarex.db.client.rio;

import static org.junit.jupiter.api.Assertions.*;

import com.mitarex.db.client.FDBException;
import com.mitarex.db.client.rio.annotations.AnnotatedSession;
import com.mitarex.db.client.rio.direct.DirectSession;
import com.mitarex.db.client.rio.direct.PersistentRecord;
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

    /**
     * Adds fields name, qty and price, and two indexes: one on name and qty, one on name alone.
     * The mixed-filter test relies on the two-field index being named idx_name_qty.
     */
    private static void table(final DirectSession session, final String db, final String table) throws FDBException {
        session.createTable(TableDef.Builder.newInstance().setDb(db).setName(table)
                .addFields(FieldDef.newInstance("name", FieldType.VARCHAR, 32),
                           FieldDef.newInstance("qty", FieldType.INTEGER, 4),
                           FieldDef.newInstance("price", FieldType.DOUBL, 8))
                .addIndexes(IndexDef.newInstance(false, "name", "qty"), IndexDef.newInstance(false, "name")).build());
    }

    /**
     * Turns records into strings and sorts them, so assertions don't depend on the order in which
     * filterRecords returns matches.
     */
    private static List<String> sorted(final List<Record> records) {
        return records.stream().map(Record::toString).sorted().toList();
    }

    /**
     * Creates the database and the Item table only when they are missing, so either of the two
     * annotated tests can run first.
     */
    private static void items(final AnnotatedSession session) throws FDBException {
        if (!session.isDatabaseExists("annotated")) {
            session.createDatabase("annotated");
            session.createTable(Item.class);
        }
    }

    /**
     * Sets only name and qty; price stays unset in every record these tests insert.
     */
    private static Record record(final String name, final int qty) {
        return Record.Builder.newInstance().setField("name", name).setField("qty", qty).build();
    }

    /** Job 1: the first logon finds no session dictionary (12), creates it and logs on again. */
    @Test
    @Order(1)
    void engineHandsOutLoggedOnSessions() throws FDBException {
        final DirectSession direct = engine.getDirectSession();
        final AnnotatedSession annotated = engine.getAnnotatedSession();
        // Must run before any other test creates "engine". The direct session then sees a database
        // made through the annotated session, so both sessions reach the same store.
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
        // The first transaction is aborted and the second committed. The filter on "gone" must
        // then find nothing, and the one on "kept" must find exactly one record.
        session.beginTx();
        session.insertRecord("wide", "t", record("gone", 1));
        session.abortTx();
        session.beginTx();
        session.insertRecord("wide", "t", record("kept", 2));
        session.commitTx();
        final RecordFilter gone = RecordFilter.getInstance("wide", "t");
        gone.add("name", "gone");
        assertEquals(List.of(), session.filterRecords(gone));
        final RecordFilter kept = RecordFilter.getInstance("wide", "t");
        kept.add("name", "kept");
        assertEquals("[name=kept, qty=2]", session.filterRecords(kept).toString());
        session.deleteTable("wide", "t");
        // A second delete of the same table must throw, because the table no longer exists.
        assertThrows(FDBException.class, () -> session.deleteTable("wide", "t"));
        session.deleteDatabase("wide");
        assertFalse(session.isDatabaseExists("wide"));
        session.disconnect();
    }

    /** Job 3: a table with its fields and indexes, records written and the matching ones read. */
    @Test
    void directSessionCreatesFillsAndFilters() throws FDBException {
        final DirectSession session = engine.getDirectSession();
        session.createDatabase("direct");
        table(session, "direct", "stock");
        session.insertRecord("direct", "stock", record("bolt", 5));
        session.insertRecord("direct", "stock", record("nut", 7));
        session.insertRecord("direct", "stock", record("nut", 5));
        final RecordFilter nuts = RecordFilter.getInstance("direct", "stock");
        // Two of the three inserted records are named nut: qty 7 and qty 5. Sorting puts qty=5
        // first.
        nuts.add("name", "nut");
        // every integer and string field, the double one left out
        assertEquals(List.of("name=nut, qty=5", "name=nut, qty=7"), sorted(session.filterRecords(nuts)));
        final RecordFilter none = RecordFilter.getInstance("direct", "stock");
        none.add("name", "washer");
        assertEquals(List.of(), session.filterRecords(none));
        // Needs no table: the builder's row id 7 comes back as the long 7.
        assertEquals(7L, PersistentRecord.Builder.newInstance().setRowId(7).setField("qty", 5).build().getRowId());
        session.disconnect();
    }

    /** Indexes are named from their sorted field names; a filter on integer and string fields uses one. */
    @Test
    void indexNamedFromSortedFieldsServesMixedFilter() throws Exception {
        final DirectSession session = engine.getDirectSession();
        session.createDatabase("mixed");
        table(session, "mixed", "stock");
        // Opens the table through the lower-level client reached via ctSession, so the index names
        // can be checked directly.
        try (com.mitarex.db.client.Database db = session.ctSession.getSchema().connectToDatabase("mixed");
             com.mitarex.db.client.Table table = db.getTable("stock")) {
            assertEquals("idx_name_qty", table.getIndex("idx_name_qty").getName());
            assertEquals("name", table.getIndex("idx_name_qty").getDefinition().getSegment(0).getField().getName());
            // The index built from fields "name" and "qty" must not also exist under the name
            // idx_qty_name.
            assertThrows(FDBException.class, () -> table.getIndex("idx_qty_name"));
        }
        session.insertRecord("mixed", "stock", record("nut", 5));
        session.insertRecord("mixed", "stock", record("nut", 7));
        session.insertRecord("mixed", "stock", record("bolt", 7));
        final RecordFilter filter = RecordFilter.getInstance("mixed", "stock");
        // qty is added before name. Of nut 5, nut 7 and bolt 7, only nut 7 meets both criteria.
        filter.add("qty", 7);
        filter.add("name", "nut");
        assertEquals("[name=nut, qty=7]", session.filterRecords(filter).toString());
        session.disconnect();
    }

    /** Job 4: a class annotated with @Record made into a table, written and read back with row ids. */
    @Test
    void annotatedSessionMapsItsClass() throws Exception {
        final AnnotatedSession session = engine.getAnnotatedSession();
        items(session);
        session.insertRecord(new Item("pen", 3));
        session.insertRecord(new Item("ink", 9));
        final List<Item> all = session.getRecords(Item.class);
        // The expected list has ink before pen, though pen was inserted first.
        assertEquals("[ink=9, pen=3]", all.toString());
        assertThrows(FDBException.class, () -> session.getRecords(Item.Count.class));
        assertNotEquals(all.get(0).getId(), all.get(1).getId());
        // The id is cast to int because getRecord takes an int row id. A row id with no record
        // (999) gives null.
        final Item pen = session.getRecord("annotated", "item", (int) all.get(1).getId(), Item.class);
        assertEquals("pen=3", pen.toString());
        assertEquals(all.get(1).getId(), pen.getId());
        assertNull(session.getRecord("annotated", "item", 999, Item.class));
        final RecordFilter filter = RecordFilter.getInstance("annotated", "item");
        filter.add("name", "ink");
        final List<Item> ink = session.getRecords(filter, Item.class);
        assertEquals("[ink=9]", ink.toString());
        // A record found through the filter keeps the same id it had in the full list.
        assertEquals(all.get(0).getId(), ink.get(0).getId());
        session.disconnect();
    }

    /** A class without @Record makes no table; a filter on fields with no declared index fails. */
    @Test
    void annotatedSessionRefusesWhatIsNotDeclared() throws Exception {
        final AnnotatedSession session = engine.getAnnotatedSession();
        // A class without @Record is refused with a NullPointerException that carries this
        // message.
        final NullPointerException missing = assertThrows(NullPointerException.class, () -> session.createTable(String.class));
        assertEquals("Can't create table, record annotation is missing", missing.getMessage());
        items(session);
        final RecordFilter filter = RecordFilter.getInstance("annotated", "item");
        // Item declares indexes on name and on qty with name, but none on qty alone. A filter on
        // qty by itself is expected to throw.
        filter.add("qty", 3);
        assertThrows(FDBException.class, () -> session.getRecords(filter, Item.class));
        session.disconnect();
    }
}
