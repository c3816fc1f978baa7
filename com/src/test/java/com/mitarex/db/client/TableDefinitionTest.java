/*
 * Tests table definitions on the inherited database db: fields, indexes, segments, an identity
 * field, altering a table and table properties. The people helper builds table t, whose index byId
 * takes id and then name as segments, and several tests start from it. A failing call is checked
 * by comparing the result of code(...) with a fixed number or with the errno of a CTDBRET entry.
 * Fields are numbered from 1, while indexes and segments are numbered from 0.
 */
package com.mitarex.db.client;

import static org.junit.jupiter.api.Assertions.*;

import MitaRex.CtreeDb.Types.CTDBRET;
import org.junit.jupiter.api.Test;

class TableDefinitionTest extends OnDatabase {

    /**
     * INT4 and CHARS are passed to addField as field types, and PLAIN is passed as a segment mode.
     * The tests rely only on these values being accepted and read back.
     */
    private static final int INT4 = 51, CHARS = 144, PLAIN = 12;
    private static final int NOSUCHFIELD = CTDBRET.NOSUCHFIELD.getErrno();
    private static final int NOSUCHINDEX = CTDBRET.NOSUCHINDEX.getErrno();
    private static final int INVARG = CTDBRET.INVARG.getErrno();


    /** A table "t" with fields id (INT4, 4) and name (CHARS, 10), keyed by both, open or not. */
    private Table people(boolean open) throws FDBException {
        Table table = db.newTable();
        TableDefinition def = table.getDefinition();
        Field id = def.addField("id", INT4, 4);
        Field name = def.addField("name", CHARS, 10);
        // byId uses key type 1, with duplicates and nulls off. Its segments are id (4 bytes) and
        // then name (10 bytes), so its key length is 4 + 10 = 14.
        IndexDefinition key = def.addIndex("byId", 1, false, false).getDefinition();
        key.addSegment(id, PLAIN);
        key.addSegment(name, PLAIN);
        // t is created from the definition built above and stays open only when open is true.
        table.create("t", open);
        return table;
    }

    @Test
    void createAndOpenTableAndRefuseUnknownOrDuplicateName() throws Exception {
        // The created table is closed first, so getTable and open below each open t afresh.
        people(false).close();
        try (Table table = db.getTable("t"); Table again = db.newTable()) {
            assertEquals("t", table.getProperties().getName());
            assertEquals(2, table.getProperties().getFieldCount());
            // The second argument of open is kept as the open mode and reads back as 2.
            again.open("t", 2);
            assertEquals(2, again.getProperties().getOpenMode());
            assertEquals("name", again.getDefinition().getField(2).getName());
            // Renaming a field through again does not change the name seen through table, so each
            // open table holds its own definition.
            again.getDefinition().getField(2).setName("renamed");
            assertEquals("name", table.getDefinition().getField(2).getName());
        }
        // An unknown table name fails with 12, whether it is looked up through db or opened
        // through a new table. Creating t a second time fails with 2.
        assertEquals(12, code(() -> db.getTable("nope")));
        try (Table table = db.newTable()) {
            assertEquals(12, code(() -> table.open("nope", 0)));
            table.getDefinition().addField("x", INT4, 4);
            assertEquals(2, code(() -> table.create("t", false, 0)));
        }
    }

    @Test
    void fieldsNumberFromOneAndInsertGoesBefore() throws Exception {
        try (Table table = db.newTable()) {
            TableDefinition def = table.getDefinition();
            Field a = def.addField("a", INT4, 4);
            def.addField("b", CHARS, 8);
            assertEquals(1, a.getPosition());
            assertEquals("b", def.getField(2).getName());
            // insertField(2, ...) puts x at position 2 and pushes b to 3. Inserting y before a by
            // name then gives y position 1 and moves a to 2, so the order becomes y, a, x, b.
            assertEquals("x", def.insertField(2, "x", INT4, 4).getName());
            assertEquals(3, def.getFieldNumber("b"));
            assertEquals(1, def.insertField("a", "y", CHARS, 2).getPosition());
            assertEquals(2, def.getFieldNumber("a"));
            // Deleting position 1 (y) and then x leaves a, b, and moving b to 1 gives b, a.
            def.deleteField(1);
            def.deleteField("x");
            def.moveField(def.getField("b"), 1);
            assertEquals(1, def.getFieldNumber("b"));
            assertEquals(2, def.getField("a").getPosition());

            Field f = def.getField("b");
            assertFalse(f.isNumber());
            // f keeps pointing to the same field after setName, so def.getField(1) reports c.
            f.setName("c");
            // setType(INT4, 4) turns the former CHARS field into a number, so isNumber changes
            // from false to true.
            f.setType(INT4, 4);
            f.setPrecision(9);
            f.setScale(2);
            f.setNullFlag(false);
            f.setBinaryFlag(1);
            f.setStringEncoding("UTF-8");
            f.setDefaultDateTimeType(2, 5);
            assertEquals("c", def.getField(1).getName());
            assertEquals(INT4, f.getType());
            assertEquals(4, f.getLength());
            assertEquals(9, f.getPrecision());
            assertEquals(2, f.getScale());
            assertFalse(f.isNull());
            assertEquals(1, f.getBinaryFlag());
            assertEquals("UTF-8", f.getStringEncoding());
            assertEquals(2, f.getDefaultDateType());
            assertEquals(5, f.getDefaultTimeType());
            assertEquals(0, f.getStatus());
            assertTrue(f.isNumber());
            assertFalse(f.isDefaultValueSet());
            // Setting a default makes isDefaultValueSet true, and clearDefaultValue makes it false
            // again.
            f.setDefaultValue("7");
            assertTrue(f.isDefaultValueSet());
            assertEquals("7", f.getDefaultValue());
            f.clearDefaultValue();
            assertFalse(f.isDefaultValueSet());

            // At this point the fields are c and a. Unknown names, position 0 and position 9 fail
            // with NOSUCHFIELD, adding a duplicate a fails with 2, and moving to 99 fails with
            // INVARG.
            assertEquals(NOSUCHFIELD, code(() -> def.getFieldNumber("nope")));
            assertEquals(NOSUCHFIELD, code(() -> def.deleteField("nope")));
            assertEquals(NOSUCHFIELD, code(() -> def.deleteField(0)));
            assertEquals(NOSUCHFIELD, code(() -> def.getField("omega")));
            assertEquals(NOSUCHFIELD, code(() -> def.getField(9)));
            assertEquals(2, code(() -> def.addField("a", INT4, 4)));
            assertEquals(INVARG, code(() -> def.moveField(f, 99)));
        }
    }

    @Test
    void indexesKeyLengthIsTheSumOfTheirSegments() throws Exception {
        // people(true) leaves t open, with byId as index 0.
        try (Table table = people(true)) {
            TableDefinition def = table.getDefinition();
            // byName uses key type 0 and allows duplicates and nulls. Its single name segment
            // gives it a key length of 10.
            Index second = def.addIndex("byName", 0, true, true);
            second.getDefinition().addSegment(def.getField("name"), PLAIN);
            Index byId = table.getIndex(0);
            assertEquals("byId", byId.getName());
            assertEquals(14, byId.getKeyLength());
            assertEquals(1, byId.getKeyType());
            assertFalse(byId.getDuplicateFlag());
            assertFalse(byId.getNullFlag());
            assertEquals(2, byId.getSegmentCount());
            assertEquals(0, byId.getStatus());
            assertEquals(0, byId.getNumber());

            Index byName = table.getIndex("byName");
            assertEquals(1, byName.getNumber());
            assertEquals(10, byName.getKeyLength());
            assertTrue(byName.getDuplicateFlag() && byName.getNullFlag());
            assertEquals(0, byName.getKeyType());
            // The UID is cast to int for the lookup by UID.
            assertEquals("byName", table.getIndexByUID((int) byName.getUID()).getName());
            assertNotEquals(byId.getUID(), byName.getUID());
            // Each index reports the same file number whether the table is asked by name or by
            // position, and the two indexes use different files.
            assertEquals(byName.getFileNumber(), table.getIndexFileNumber("byName"));
            assertEquals(byId.getFileNumber(), table.getIndexFileNumber(0));
            assertNotEquals(byId.getFileNumber(), byName.getFileNumber());
            byName.setEmptyChar('*');
            byName.setTemporaryFlag(true);
            // setFilename takes a path and a name, and getFilename gives back only the name.
            byName.setFilename("/vol/ix", "people_by_name");
            assertEquals('*', byName.getEmptyChar());
            assertTrue(byName.getTemporaryFlag());
            assertEquals("people_by_name", byName.getFilename());

            // Unknown index names, positions 5 and 9, an unused UID and an unknown full-text index
            // all fail with NOSUCHINDEX.
            assertEquals(NOSUCHINDEX, code(() -> def.deleteIndex("nope")));
            assertEquals(NOSUCHINDEX, code(() -> table.getIndexFileNumber("nope")));
            assertEquals(NOSUCHINDEX, code(() -> table.getIndexFileNumber(5)));
            assertEquals(NOSUCHINDEX, code(() -> table.getIndex(9)));
            assertEquals(NOSUCHINDEX, code(() -> table.getIndexByUID(987654)));
            assertEquals(NOSUCHINDEX, code(() -> table.getFullTextIndex("nosuch")));
            // Deleting byId moves byName down to position 0, and deleting position 0 then leaves
            // no index.
            def.deleteIndex("byId");
            assertEquals("byName", table.getIndex(0).getName());
            def.deleteIndex(0);
            assertEquals(0, table.getProperties().getIndexCount());
        }
    }

    @Test
    void segmentsAddInsertMoveAndDelete() throws Exception {
        try (Table table = db.newTable()) {
            TableDefinition def = table.getDefinition();
            Field id = def.addField("id", INT4, 4);
            Field name = def.addField("name", CHARS, 10);
            Field doc = def.addField("doc", CHARS, 100);
            Index index = def.addIndex("k", 1, false, false);
            IndexDefinition key = index.getDefinition();
            Segment byName = key.addSegment(name, PLAIN);
            // Trace of the segment list: byName starts alone at 0. Inserting first at 0 gives
            // first, byName. raw is appended at 2. Inserting rawFirst at 0 shifts the others up,
            // and json is appended, giving 0 to 4 as asserted below.
            Segment first = key.insertSegment(0, id, 4);
            // This form takes no field, and the test expects the 4 and 6 to act as an offset and a
            // length. Offset 4 falls on name, after the 4-byte id, which is what getPartialField
            // reports.
            Segment raw = key.addSegment(4, 6, PLAIN);
            Segment rawFirst = key.insertSegment(0, 0, 4, PLAIN);
            Segment json = key.addJSONSegment(doc, "a.b", 6, 8);
            assertEquals(5, index.getSegmentCount());
            assertEquals(0, rawFirst.getNumber());
            assertEquals(1, first.getNumber());
            assertEquals(2, byName.getNumber());
            assertEquals(4, json.getNumber());
            assertEquals("id", first.getField().getName());
            assertEquals(4, first.getMode());
            assertEquals("id", rawFirst.getField().getName());
            assertEquals("name", raw.getPartialField().getName());
            assertEquals("doc", json.getField().getName());
            assertEquals(0, byName.getStatus());
            // The key length adds up as rawFirst 4, first 4 (the length given for it), byName 10,
            // raw 6 and json 8.
            assertEquals(4 + 4 + 10 + 6 + 8, index.getKeyLength());

            first.setMode(PLAIN);
            assertEquals(PLAIN, key.getSegment(1).getMode());
            // A change made through a segment handle is seen through key.getSegment, so the
            // handles and the definition share state.
            first.setField(name);
            assertEquals("name", key.getSegment(1).getField().getName());
            raw.setJSONField(doc, "c", 6, 2);
            assertEquals("doc", raw.getField().getName());
            // Moving json to 0 shifts the others up by one, so rawFirst becomes 1.
            json.moveSegment(0);
            assertEquals("doc", key.getSegment(0).getField().getName());
            assertEquals(1, rawFirst.getNumber());
            // The two deletes at 0 remove json and then rawFirst. That leaves first (now on name,
            // 10), byName (10) and raw (moved to doc with length 2), so 10 + 10 + 2 = 22.
            key.deleteSegment(0);
            key.deleteSegment(0);
            assertEquals(3, index.getSegmentCount());
            assertEquals(10 + 10 + 2, index.getKeyLength());
            // Only positions 0 to 2 remain, so position 3 fails with INVARG.
            assertEquals(INVARG, code(() -> key.getSegment(3)));
        }
    }

    @Test
    void identityFieldAndAlterKeepsOldRecordsValues() throws Exception {
        try (Table table = people(true)) {
            TableDefinition def = table.getDefinition();
            // The field is made the identity with seed 100 and increment 5, and both read back as
            // longs through the table properties.
            def.setIdentityField("id", 100, 5);
            assertEquals("id", def.getIdentityFieldName());
            assertEquals(100L, table.getProperties().getIdentityFieldSeed());
            assertEquals(5L, table.getProperties().getIdentityFieldIncrement());
            assertEquals(NOSUCHFIELD, code(() -> def.setIdentityField("nope", 1, 1)));

            try (Record record = table.newRecord()) {
                // The record sets id to 1, yet after the reopen id reads back as 100, the identity
                // seed.
                record.getFields().setFieldAsString("id", "1");
                record.getFields().setFieldAsString("name", "Ann");
                table.upsertRecord(record);
            }
            def.addField("city", CHARS, 20);
            def.deleteField("name");
            // alter(0) applies the added city and the deleted name to the stored table, and the
            // reopen below confirms this.
            def.alter(0);
        }
        try (Table table = db.getTable("t")) {
            TableDefinition def = table.getDefinition();
            assertEquals(2, table.getProperties().getFieldCount());
            assertEquals(NOSUCHFIELD, code(() -> def.getFieldNumber("name")));
            assertEquals("id", def.getIdentityFieldName());
            // The old record keeps its identity value 100. city, which that record never had,
            // reads as null.
            RecordFields fields = table.getCursor().getFirstRecord().getFields();
            assertEquals("100", fields.getFieldAsString("id"));
            assertNull(fields.getFieldAsString("city"));
        }
    }

    @Test
    void tableProperties() throws Exception {
        try (Table table = db.newTable()) {
            TableProperties props = table.getProperties();
            table.getDefinition().addField("a", INT4, 4);
            table.getDefinition().addIndex("k", 1, false, false);
            // Properties set before create are kept and read back after it.
            props.setDataDefaultExtentSize(4096);
            props.setIndexDefaultExtentSize(8192);
            props.setDataFileExtension(".dt");
            props.setIndexFileExtension(".ix");
            props.setGroupId("staff");
            // A null owner reads back as the empty string.
            props.setOwner(null);
            props.setPassword("pw");
            props.SetPath("/data");
            // 0644 is an octal literal, 420 in decimal.
            props.setPermission(0644);
            props.setPadDelChars('_', ';');
            assertFalse(props.isActive());
            // The create mode is 0x0100 | 0x0400 = 0x0500 with open true, and the open mode then
            // reads 0.
            table.create("p", true, 0x0100 | 0x0400);

            assertTrue(props.isActive());
            assertEquals("p", props.getName());
            assertEquals(0, props.getOpenMode());
            assertEquals(0x0500, props.getCreateMode());
            // Under 0x0500 the recbyt-index and null-field answers are true, and the rowid and
            // del-field answers are false. setCreateMode(0x0200 | 0x0800) = 0x0A00 reverses all
            // four, so these checks read the current create mode.
            assertFalse(props.isCreatedWithRowid());
            assertTrue(props.isCreatedWithRecbytIndex());
            assertFalse(props.isDelFieldPresent());
            assertTrue(props.isNullFieldSupported());
            props.setCreateMode(0x0200 | 0x0800);
            assertTrue(props.isCreatedWithRowid() && props.isDelFieldPresent());
            assertFalse(props.isCreatedWithRecbytIndex() || props.isNullFieldSupported());
            assertEquals(4096, props.getDataDefaultExtentSize());
            assertEquals(8192, props.getIndexDefaultExtentSize());
            assertEquals(".dt", props.getDataFileExtension());
            assertEquals(".ix", props.getIndexFileExtension());
            assertEquals("staff", props.getGroupId());
            assertEquals("", props.getOwner());
            assertEquals("pw", props.getPassword());
            assertEquals("/data", props.getPath());
            assertEquals(0644, props.getPermission());
            assertEquals('_', props.getPadChar());
            assertEquals(';', props.getDelimiterChar());
            // The three-argument setPadDelChars also replaces both characters.
            props.setPadDelChars(' ', '|', false);
            assertEquals(' ', props.getPadChar());
            assertEquals('|', props.getDelimiterChar());
            assertEquals(1, props.getFieldCount());
            assertEquals(1, props.getIndexCount());
            assertEquals(0, props.getFullTextIndexCount());
            assertEquals(0, props.getStatus());
            assertTrue(props.getDataFileNumber() >= 0);
            // After release the same properties object reports inactive, and reading the name
            // fails with NOTTABLE.
            table.release();
            assertFalse(props.isActive());
            assertEquals(CTDBRET.NOTTABLE.getErrno(), code(props::getName));
        }
    }
}
