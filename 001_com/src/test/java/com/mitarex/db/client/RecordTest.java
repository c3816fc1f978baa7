package com.mitarex.db.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RecordTest {

    private Session session;
    private Database db;
    private int tables;

    @BeforeEach
    void open() throws FDBException {
        session = StandIn.session();
        db = StandIn.database(session);
    }

    @AfterEach
    void close() throws Exception {
        session.close();
    }

    /** A table with a unique index on id (INT4) and a name (VARCHAR); opened. */
    private Table people() throws FDBException {
        Table table = db.newTable();
        TableDefinition def = table.getDefinition();
        Field id = def.addField("id", 51, 4);
        def.addField("name", 146, 32);
        def.addIndex("byId", 0, false, false).getDefinition().addSegment(id, 12);
        table.create("t" + (++tables), true);
        return table;
    }

    private void insert(Table table, int id, String name) throws FDBException {
        Record record = table.newRecord();
        record.getFields().setFieldAsInt("id", id);
        record.getFields().setFieldAsString("name", name);
        table.upsertRecord(record);
    }

    @Test
    void walksInIndexOrderAndRefusesADuplicateKey() throws Exception {
        try (Table table = people()) {
            insert(table, 20, "b");
            insert(table, -5, "a");
            insert(table, 300, "c");
            FDBException dup = assertThrows(FDBException.class, () -> insert(table, 20, "again"));
            assertEquals(2, dup.getErrorCode());
            assertEquals(3, table.getRecordCount());
            Cursor cursor = table.getCursor();
            StringBuilder seen = new StringBuilder();
            for (Record r = cursor.getFirstRecord(); r != null; r = cursor.getNextRecord())
                seen.append(r.getFields().getFieldAsString("name"));
            assertEquals("abc", seen.toString());
            assertEquals("c", cursor.getLastRecord().getFields().getFieldAsString(2));
            assertEquals("b", cursor.getPreviousRecord().getFields().getFieldAsString(2));
            assertNotNull(cursor.getPreviousRecord());
            assertNull(cursor.getPreviousRecord());
        }
    }
}
