/*
 * Exercises a database's table catalog on the fresh database that the base class opens for each
 * test. Each test builds its tables with people(), which defines an id and name layout, creates
 * the table and inserts records through the base's insert(). The tests then check listing, lookup,
 * renaming, dropping, re-adding, deleting, releasing and reopening, cloning, rebuild progress
 * callbacks, filtered virtual tables and partition calls. names() reads the name field back in
 * cursor order, so a single string such as "xy" shows which records survived. Failures are checked
 * only by the error code that the base's code() helper extracts.
 */
package com.mitarex.db.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CatalogTest extends OnDatabase {

    /** An open table with a unique index on id (INT4), a name (VARCHAR) and the given records. */
    private Table people(String name, String password, String... names) throws FDBException {
        Table table = db.newTable();
        TableDefinition def = table.getDefinition();
        Field id = def.addField("id", 51, 4);
        def.addField("name", 146, 32);
        // The only index is on id, so a cursor walks records in id order, which is also the order
        // the names were passed in.
        def.addIndex("byId", 0, false, false).getDefinition().addSegment(id, 12);
        // The password is set on the properties before create(); the delete test later relies on
        // it when it passes "pw".
        if (password != null)
            table.getProperties().setPassword(password);
        table.create(name, true);
        // Ids start at 1 in argument order: ("x", "y") gives record 1 x and record 2 y.
        for (int i = 0; i < names.length; i++)
            insert(table, i + 1, names[i]);
        return table;
    }

    /**
     * Concatenates names without a separator; an empty table gives "".
     */
    private String names(Table table) throws FDBException {
        StringBuilder seen = new StringBuilder();
        Cursor cursor = table.getCursor();
        for (Record r = cursor.getFirstRecord(); r != null; r = cursor.getNextRecord())
            seen.append(r.getFields().getFieldAsString("name"));
        return seen.toString();
    }

    @Test
    void listsAndLooksUpTables() throws Exception {
        try (Table a = people("a", null); Table b = people("b", null)) {
            // Name iteration keeps its position in db: first gives "a", next gives "b", and the
            // next call returns null.
            assertEquals("a", db.getFirstTableName());
            assertEquals("b", db.getNextTableName());
            assertNull(db.getNextTableName());
            assertEquals(2, db.getProperties().getTableCount());
            // Both tables resolve to the same path because they live in the same database.
            assertEquals(db.getTablePath("a"), db.getTablePath("b"));
            assertEquals("b", db.getTableName(db.getTableUID("b")));
            // An unknown negative UID and an unknown name both fail with error 101.
            assertEquals(101, code(() -> db.getTableName(-7)));
            assertEquals(101, code(() -> db.getTablePath("nope")));
            assertNotNull(db.getActiveTable("a"));
            // After release the table is no longer active, but handle a stays valid for the try
            // block to close.
            a.release();
            assertNull(db.getActiveTable("a"));
        }
    }

    @Test
    void renamedDroppedAndAddedBackTablesKeepTheirRecords() throws Exception {
        try (Table a = people("a", null, "x", "y")) {
            db.renameTable("a", "b");
            assertEquals(101, code(() -> db.getTableUID("a")));
            // The path has to be read before the drop; dropTable empties the catalog (count 0) but
            // keeps the records, which addExistingTable brings back.
            String path = db.getTablePath("b");
            db.dropTable("b");
            assertEquals(0, db.getProperties().getTableCount());
            db.addExistingTable("b", path);
            try (Table b = db.getTable("b")) {
                assertEquals("xy", names(b));
            }
            db.dropTable("b");
            // The three-argument form registers the stored table b under the new catalog name c.
            db.addExistingTable("c", "b", path);
            try (Table c = db.getTable("c")) {
                assertEquals("xy", names(c));
            }
        }
    }

    @Test
    void aDeletedTableIsGoneAndNeedsItsPassword() throws Exception {
        try (Table s = people("s", "pw", "x")) {
            String path = db.getTablePath("s");
            // A wrong password fails with 11 and leaves the table in place; the right one removes
            // it, so re-adding from the saved path then fails with 12.
            assertEquals(11, code(() -> db.deleteTable("s", "wrong")));
            db.deleteTable("s", "pw");
            assertEquals(12, code(() -> db.addExistingTable("s", path)));
            try (Table again = people("s", null)) {
                assertEquals(0, again.getRecordCount());
            }
        }
    }

    @Test
    void removesTheCurrentTableAndClosesAll() throws Exception {
        try (Table a = people("a", null); Table b = people("b", null)) {
            // The path lookup is only there for its effect of making "a" current before the
            // argument-less removeTable().
            db.getTablePath("a");
            db.removeTable();
            assertEquals("b", db.getFirstTableName());
            assertNull(db.getNextTableName());
            // Closing all tables deactivates b even though its handle is still open in this block.
            db.closeAllTables();
            assertFalse(b.getProperties().isActive());
        }
    }

    @Test
    void releaseKeepsTheHandleForALaterOpen() throws Exception {
        // Not in try-with-resources; the explicit close() at the end covers it.
        Table t = people("t", null);
        TableProperties props = t.getProperties();
        assertTrue(props.isActive());
        assertEquals(0, props.getOpenMode());
        // release() deactivates the table, but the handle and its properties object stay usable
        // for open() with a different mode.
        t.release();
        assertFalse(props.isActive());
        t.open("t", 2);
        assertTrue(props.isActive());
        assertEquals(2, props.getOpenMode());
        t.close();
        assertNull(db.getActiveTable("t"));
    }

    /**
     * The rebuild callback is located by the method name "onRebuild" and is called with (done,
     * total); each call is recorded as "done/total".
     */
    public static class Progress {
        final List<String> calls = new ArrayList<>();

        public void onRebuild(int done, int total) {
            calls.add(done + "/" + total);
        }
    }

    @Test
    void clonesRebuildsAttachesAndResets() throws Exception {
        try (Table t = people("t", null, "x", "y", "z"); Table copy = db.newTable(); Table other = db.newTable()) {
            // clone() copies only the definition into the empty copy handle: the copy opens with 0
            // records, and a second id 1 fails with 2, so the unique index came along.
            t.clone(copy, "copy");
            copy.open("copy");
            assertEquals(0, copy.getRecordCount());
            insert(copy, 1, "q");
            assertEquals(2, code(() -> insert(copy, 1, "dup")));

            Progress progress = new Progress();
            session.setRebuildCallback(progress, "onRebuild", 2);
            // With three records, rebuild and compact each report 2/3 and then 3/3 under the step
            // given to setRebuildCallback.
            t.rebuild(0);
            t.compact();
            assertEquals(List.of("2/3", "3/3", "2/3", "3/3"), progress.calls);
            assertEquals("xyz", names(t));

            // Attaching by t's data file number gives a second handle on the same 3 records;
            // detach leaves that handle inactive.
            other.attach(t.getProperties().getDataFileNumber());
            assertEquals(3, other.getRecordCount());
            other.detach();
            assertFalse(other.getProperties().isActive());

            Record current = t.getCursor().getFirstRecord();
            assertFalse(current.isNew());
            // resetAll() turns records already read from t back into new records.
            t.resetAll();
            assertTrue(current.isNew());
            t.unlockTable();
        }
    }

    @Test
    void aVirtualTableSeesOnlyMatchingParentRecords() throws Exception {
        try (Table p = people("p", null, "a", "b", "c", "d")) {
            // && binds tighter than ||: id 1 passes through id == 1, id 2 fails both sides, id 3
            // passes, and id 4 fails because its name is "d", so the view holds "ac".
            db.createMRTTable("v", "p", 0, "id > 2 && name != \"d\" || id == 1");
            try (Table v = db.getTable("v")) {
                assertTrue(v.getProperties().IsVTable());
                assertFalse(p.getProperties().IsVTable());
                assertEquals(1L, v.getProperties().getVTableNumber());
                assertEquals("ac", names(v));
                // A record inserted through the view lands in the parent (5 records); it matches
                // the filter, so the view counts 3.
                insert(v, 9, "e");
                assertEquals(5, p.getRecordCount());
                assertEquals(3, v.getRecordCount());
            }
            assertEquals(4008, code(() -> db.createMRTTable("x", "p", 0, "id >")));
            // w starts without a filter; setMRTTableFilter rejects an unknown field with 4008 and
            // then takes the name filter, which still applies after w is dropped and re-added.
            db.addExistingMRTTable("w", "p", 0);
            assertEquals(4008, code(() -> db.setMRTTableFilter("nosuch > 1")));
            db.setMRTTableFilter("name == \"b\"");
            db.dropTable("w");
            db.addExistingMRTTable("w", "p", 0);
            try (Table w = db.getTable("w")) {
                assertEquals("b", names(w));
                assertEquals(2L, w.getProperties().getVTableNumber());
                // Removing resource 1 drops the virtual table v from the catalog, while the
                // parent's 5 records stay.
                w.removeVTableResource(p, 1);
            }
            assertEquals(101, code(() -> db.getTableUID("v")));
            assertEquals(5, p.getRecordCount());
        }
    }

    @Test
    void partitionsAnswerTheirLastAction() throws Exception {
        try (Table t = people("t", null)) {
            TableDefinition def = t.getDefinition();
            // The call with 2048 returns the value last passed for the same partition (4 for
            // "jan", 8 for partition 3), and a partition never given one ("feb") returns 0.
            assertEquals(0, def.partition("jan", 4));
            assertEquals(4, def.partition("jan", 2048));
            assertEquals(0, def.partition(3, 8));
            assertEquals(8, def.partition(3, 2048));
            assertEquals(0, def.partition("feb", 2048));
            assertEquals(0, def.getPartitionIndexNumber());
        }
    }
}
