/*
 * Tests the session's transaction manager, lock manager and record batches. Each test gets a fresh
 * table from createTable, which closeTable closes afterwards. Rows are keyed by grp then id, and
 * names() reads every name in that order and joins them without separators. So an expected string
 * such as "Ac" shows both which rows exist and their key order. Changes made after begin are kept
 * by commit, undone by abort, or undone back to a save point.
 */
package com.mitarex.db.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TransactionTest extends OnDatabase {

    private Table table;
    private TransactionManager tx;
    /**
     * Counts the tables made by this instance, so each createTable call uses a new name.
     */
    private int tables;

    @BeforeEach
    void createTable() throws FDBException {
        tx = session.getTransactionManager();
        table = db.newTable();
        TableDefinition def = table.getDefinition();
        Field grp = def.addField("grp", 51, 4);
        Field id = def.addField("id", 51, 4);
        def.addField("name", 146, 32);
        // The two segments make grp the leading part of the key, so (1, 3) sorts before (2, 1).
        IndexDefinition key = def.addIndex("byGrpId", 0, false, false).getDefinition();
        key.addSegment(grp, 12);
        key.addSegment(id, 12);
        table.create("t" + (++tables), true);
    }

    @AfterEach
    void closeTable() throws Exception {
        table.close();
    }

    /**
     * Builds the record in memory only; insert is what writes it, through upsertRecord.
     */
    private Record record(int grp, int id, String name) throws FDBException {
        Record record = table.newRecord();
        record.getFields().setFieldAsInt("grp", grp);
        record.getFields().setFieldAsInt("id", id);
        record.getFields().setFieldAsString("name", name);
        return record;
    }

    private void insert(int grp, int id, String name) throws FDBException {
        table.upsertRecord(record(grp, id, name));
    }

    /** The names of the table's records in key order. */
    private String names() throws FDBException {
        Cursor cursor = table.getCursor();
        StringBuilder seen = new StringBuilder();
        // The loop stops when getNextRecord returns null, so an empty table gives "".
        for (Record r = cursor.getFirstRecord(); r != null; r = cursor.getNextRecord())
            seen.append(r.getFields().getFieldAsString("name"));
        return seen.toString();
    }

    @Test
    void commitKeepsWritesRewritesAndDeletes() throws Exception {
        insert(1, 1, "a");
        insert(1, 2, "b");
        // These settings are made before begin and are read back unchanged.
        tx.setAutoCommit(true);
        tx.setTransactionMode(2);
        tx.setKeepLockMode(1);
        assertTrue(tx.isAutoCommit());
        assertEquals(2, tx.getTransactionMode());
        assertEquals(1, tx.getKeepLockMode());

        tx.begin();
        assertTrue(tx.isTransActive());
        // Three changes happen inside one transaction: insert (1, 3) "c", rename (1, 1) to "A",
        // and delete the row read after the first one, (1, 2) "b".
        insert(1, 3, "c");
        Record first = table.getCursor().getFirstRecord();
        first.getFields().setFieldAsString("name", "A");
        table.upsertRecord(first);
        table.deleteRecord(table.getCursor().getNextRecord());
        tx.prepare();
        // After commit, no transaction is active and the three changes remain: "A" and "c" are
        // present and "b" is gone.
        tx.commit();
        assertFalse(tx.isTransActive());
        assertEquals("Ac", names());

        // Outside a transaction, with auto commit on, the write is kept and no transaction is left
        // active. (2, 1) "d" sorts after group 1.
        tx.upsertRecord(table, record(2, 1, "d"));
        assertFalse(tx.isTransActive());
        assertEquals("Acd", names());
    }

    @Test
    void abortUndoesSeveralWritesAndNeedsATransaction() throws Exception {
        insert(1, 1, "a");
        insert(1, 2, "b");
        tx.begin();
        insert(1, 3, "c");
        Record first = table.getCursor().getFirstRecord();
        first.getFields().setFieldAsString("name", "A");
        table.upsertRecord(first);
        table.deleteRecord(table.getCursor().getNextRecord());
        // The abort undoes all three changes made since begin, giving back "ab" and two records.
        tx.abort();
        assertEquals("ab", names());
        assertEquals(2, table.getRecordCount());
        // the record read before stays on its row, which can be rewritten again
        Record again = table.getCursor().getFirstRecord();
        again.getFields().setFieldAsString("name", "x");
        table.upsertRecord(again);
        assertEquals("xb", names());

        // With no transaction active, commit, abort and setSavePoint each throw.
        assertNotEquals(0, assertThrows(FDBException.class, tx::commit).getErrorCode());
        assertNotEquals(0, assertThrows(FDBException.class, tx::abort).getErrorCode());
        assertThrows(FDBException.class, tx::setSavePoint);
    }

    @Test
    void savePointBetweenTwoWritesKeepsTheFirst() throws Exception {
        tx.begin();
        insert(1, 1, "a");
        // The save point follows "a", so restoring it removes whatever was written after it: first
        // "b", later "c".
        int point = tx.setSavePoint();
        assertNotEquals(0, point);
        insert(1, 2, "b");
        tx.restoreSavePoint(point);
        assertEquals("a", names());
        insert(1, 3, "c");
        tx.restoreSavePoint(point); // the save point stays until cleared
        assertEquals("a", names());
        // Clearing removes the save point, so restoring it then fails. The transaction goes on,
        // and commit keeps "a".
        tx.clearSavePoint();
        assertThrows(FDBException.class, () -> tx.restoreSavePoint(point));
        tx.commit();
        assertEquals("a", names());
    }

    @Test
    void recordsReadUnderASessionLockAreLocked() throws Exception {
        insert(1, 1, "a");
        insert(1, 2, "b");
        LockManager locks = session.getLockManager();
        assertFalse(locks.isLockActive());
        // A record read before any session lock has lock state 0.
        Record before = table.getCursor().getFirstRecord();
        assertEquals(0, before.getLockState());

        // Mode 4 applies to each record read while the lock is active, as the reads of both rows
        // show.
        locks.lock(4);
        assertTrue(locks.isLockActive());
        assertEquals(4, locks.getLockMode());
        Record read = table.findRecordByRowId(before.getRowId());
        assertEquals(4, read.getLockState());
        // unlockRecord frees only this record; the next record read still comes back with state 4.
        read.unlockRecord();
        assertEquals(0, read.getLockState());
        assertEquals(4, table.getCursor().getNextRecord().getLockState());

        // After unlock, the mode returns to 0 and reads come back unlocked.
        locks.unlock();
        assertFalse(locks.isLockActive());
        assertEquals(0, locks.getLockMode());
        assertEquals(0, table.getCursor().getFirstRecord().getLockState());
        read.close();
    }

    @Test
    void batchesInsertReadAndDelete() throws Exception {
        Record record = table.newRecord();
        // The batch works through this one Record: its fields supply each insert and the batch
        // key, and NextInBatch loads each row into them.
        RecordBatch batch = record.getBatch();
        batch.SetBatch(4);
        for (int i = 1; i <= 4; i++) {
            record.getFields().setFieldAsInt("grp", i <= 3 ? 1 : 2);
            record.getFields().setFieldAsInt("id", i);
            record.getFields().setFieldAsString("name", "n" + i);
            // Each InsertBatch takes the field values set just before it: ids 1 to 3 go into grp 1
            // and id 4 into grp 2.
            batch.InsertBatch();
        }
        assertEquals(4, batch.BatchTotal());
        batch.EndBatch();
        assertEquals(4, table.getRecordCount());

        record.getFields().setFieldAsInt("grp", 1);
        batch.SetBatch(1, 4, 0); // the records of group 1: the first 4 key bytes
        assertTrue(batch.IsBatchActive());
        assertEquals(1, batch.BatchMode());
        // Three records share grp 1, so three are loaded and none is locked.
        assertEquals(3, batch.BatchLoaded());
        assertEquals(0, batch.BatchLocked());
        StringBuilder seen = new StringBuilder();
        while (batch.NextInBatch())
            seen.append(record.getFields().getFieldAsString("name"));
        assertEquals("n1n2n3", seen.toString());
        batch.EndBatch();
        assertFalse(batch.IsBatchActive());

        batch.SetBatch(1 | 16); // all records, locked
        assertEquals(4, batch.BatchLocked());
        assertEquals(4, batch.BatchTotal());
        batch.EndBatch();

        record.getFields().setFieldAsInt("grp", 1);
        // The batch with mode 2 on the grp 1 prefix counts three records. Once it ends, only n4 is
        // left.
        batch.SetBatch(2, 4, 0);
        assertEquals(3, batch.BatchTotal());
        batch.EndBatch();
        assertEquals("n4", names());
    }

    @Test
    void batchPastItsLastRecord() throws Exception {
        insert(1, 1, "a");
        Record record = table.newRecord();
        RecordBatch batch = record.getBatch();
        // The record's fields are never set here. As with 1 | 16 above, this batch covers all
        // records, which is only "a".
        batch.SetBatch(1);
        batch.NextBatch();
        assertEquals("a", record.getFields().getFieldAsString("name"));
        // A second NextBatch finds no record left and fails with 428; NextInBatch then returns
        // false.
        assertEquals(428, assertThrows(FDBException.class, batch::NextBatch).getErrorCode());
        assertFalse(batch.NextInBatch());
        batch.EndBatch();
        // The batch has already ended, so a second EndBatch throws.
        assertThrows(FDBException.class, batch::EndBatch);
    }
}
