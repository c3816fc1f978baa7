/*
 * Tests reading and writing records through RecordFields. It covers cursor order and duplicate
 * keys, every typed setter and getter, conversions between types, null fields, each calendar type,
 * identity and default values, record flags, field metadata, row ids, duplicates and raw buffers.
 * people() builds an opened table with a unique id index, and allTypes() builds one with a field
 * of each kind and no index. Field numbers start at 1 in the order the fields were added, which
 * the numbered getters and setters rely on. cal() builds Calendars with zeroed unset fields so
 * that comparisons are exact.
 */
package com.mitarex.db.client;

import static org.junit.jupiter.api.Assertions.*;

import MitaRex.CtreeDb.Types.CTDBRET;
import java.math.BigDecimal;
import java.util.Calendar;
import org.junit.jupiter.api.Test;

class RecordTest extends OnDatabase {

    /**
     * Gives each table in a test a distinct name, "t1", "t2" and so on.
     */
    private int tables;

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

    @Test
    void walksInIndexOrderAndRefusesADuplicateKey() throws Exception {
        try (Table table = people()) {
            insert(table, 20, "b");
            // Ids go in out of order, and the negative id -5 sorts first, so the walk reads "abc".
            insert(table, -5, "a");
            insert(table, 300, "c");
            // A second record with id 20 breaks the unique index and fails with 2, leaving 3
            // records.
            FDBException dup = assertThrows(FDBException.class, () -> insert(table, 20, "again"));
            assertEquals(2, dup.getErrorCode());
            assertEquals(3, table.getRecordCount());
            Cursor cursor = table.getCursor();
            StringBuilder seen = new StringBuilder();
            for (Record r = cursor.getFirstRecord(); r != null; r = cursor.getNextRecord())
                seen.append(r.getFields().getFieldAsString("name"));
            assertEquals("abc", seen.toString());
            // Field 2 is name; from the last record the walk goes back through "b" and "a", and
            // then returns null.
            assertEquals("c", cursor.getLastRecord().getFields().getFieldAsString(2));
            assertEquals("b", cursor.getPreviousRecord().getFields().getFieldAsString(2));
            assertNotNull(cursor.getPreviousRecord());
            assertNull(cursor.getPreviousRecord());
        }
    }

    /** A table with one field of each kind the setters write, no index. */
    private Table allTypes() throws FDBException {
        Table table = db.newTable();
        TableDefinition def = table.getDefinition();
        // Each pair is a type code and a size for the name at the same position, so s is field 1
        // through tms as field 14.
        int[][] fields = {{146, 32}, {51, 4}, {231, 8}, {103, 8}, {91, 4}, {8, 1}, {105, 16}, {128, 4},
            {259, 64}, {75, 4}, {83, 4}, {124, 8}, {257, 8}, {258, 4}};
        String[] names = {"s", "i", "l", "d", "f", "b", "n", "y", "j", "date", "time", "ts", "tsms", "tms"};
        for (int k = 0; k < names.length; k++)
            def.addField(names[k], fields[k][0], fields[k][1]);
        table.create("t" + (++tables), true);
        return table;
    }

    /**
     * clear() zeroes every field first so only the given values count; months are zero-based, so
     * cal(2024, 2, 15, ...) is 15 March 2024, in the default time zone.
     */
    private static Calendar cal(int y, int mo, int d, int h, int mi, int s, int ms) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, mo, d, h, mi, s);
        c.set(Calendar.MILLISECOND, ms);
        return c;
    }

    @Test
    void writesUpdatesAndDeletesWithEverySetter() throws Exception {
        try (Table table = allTypes()) {
            Record record = table.newRecord();
            RecordFields f = record.getFields();
            f.setFieldAsString("s", "text");
            f.setFieldAsInt("i", 7);
            f.setFieldAsLong("l", 1L << 40);
            f.setFieldAsDouble("d", 2.5);
            f.setFieldAsFloat("f", 1.25f);
            f.setFieldAsBoolean("b", true);
            f.setFieldAsBigDecimal("n", new BigDecimal("12.34"));
            f.setFieldAsBytes("y", new byte[] {1, 2, 3});
            f.setFieldAsJSON("j", "{\"a\":1}");
            f.setFieldAsCalendar("date", cal(2024, 2, 15, 0, 0, 0, 0));
            table.upsertRecord(record);
            assertEquals(1, table.getRecordCount());
            // The written record still holds its values; positions 1 to 10 are s through date.
            assertEquals("text", f.getFieldAsString(1));
            assertEquals(7, f.getFieldAsInt(2));
            assertEquals(1L << 40, f.getFieldAsLong(3));
            assertEquals(2.5, f.getFieldAsDouble(4));
            assertEquals(1.25f, f.getFieldAsFloat(5));
            assertTrue(f.getFieldAsBoolean(6));
            assertEquals(new BigDecimal("12.34"), f.getFieldAsBigDecimal(7));
            assertArrayEquals(new byte[] {1, 2, 3}, f.getFieldAsBytes(8));
            assertEquals("{\"a\":1}", f.getFieldAsJSON(9));
            assertEquals(cal(2024, 2, 15, 0, 0, 0, 0).getTime(), f.getFieldAsCalendar(10).getTime());

            f.setFieldAsString(1, "other");
            f.setFieldAsInt(2, 8);
            f.setFieldAsLong(3, -1L);
            f.setFieldAsDouble(4, -0.5);
            f.setFieldAsFloat(5, 3f);
            f.setFieldAsBoolean(6, false);
            f.setFieldAsBigDecimal(7, new BigDecimal("-1.5"));
            f.setFieldAsBytes(8, new byte[] {9});
            f.setFieldAsJSON(9, "[1,2]");
            f.setFieldAsCalendar(10, cal(1999, 11, 31, 0, 0, 0, 0));
            // Upserting a record that was already written updates it: the count stays 1.
            table.upsertRecord(record);
            assertEquals(1, table.getRecordCount());

            // Reading the row back by its row id shows the stored values rather than the in-memory
            // ones.
            try (Record read = table.findRecordByRowId(record.getRowId())) {
                RecordFields r = read.getFields();
                assertEquals("other", r.getFieldAsString("s"));
                assertEquals(8, r.getFieldAsInt("i"));
                assertEquals(-1L, r.getFieldAsLong("l"));
                assertEquals(-0.5, r.getFieldAsDouble("d"));
                assertEquals(3f, r.getFieldAsFloat("f"));
                assertFalse(r.getFieldAsBoolean("b"));
                assertEquals(new BigDecimal("-1.5"), r.getFieldAsBigDecimal("n"));
                assertArrayEquals(new byte[] {9}, r.getFieldAsBytes("y"));
                assertEquals("[1,2]", r.getFieldAsJSON("j"));
                assertEquals(cal(1999, 11, 31, 0, 0, 0, 0).getTimeInMillis(), r.getFieldAsCalendar("date").getTimeInMillis());
                table.deleteRecord(read);
            }
            assertEquals(0, table.getRecordCount());
            // A deleted row id finds nothing.
            assertNull(table.findRecordByRowId(record.getRowId()));
        }
    }

    @Test
    void convertsBetweenTypesTheWayTheSettersAllow() throws Exception {
        // The record is never written, so each conversion happens only in the record's buffer.
        try (Table table = allTypes(); Record record = table.newRecord()) {
            RecordFields f = record.getFields();
            f.setFieldAsString("i", "42");
            f.setFieldAsInt("s", 5);
            f.setFieldAsDouble("l", 9.0);
            f.setFieldAsString("b", "1");
            f.setFieldAsLong("n", 3L);
            f.setFieldAsInt("d", 4);
            assertEquals("42", f.getFieldAsString("i"));
            // The int field written from "42" reads back as a string, a double and a BigDecimal.
            assertEquals(42.0, f.getFieldAsDouble("i"));
            assertEquals(new BigDecimal("42"), f.getFieldAsBigDecimal("i"));
            assertEquals(5, f.getFieldAsInt("s"));
            assertEquals(9L, f.getFieldAsLong("l"));
            assertTrue(f.getFieldAsBoolean("b"));
            assertEquals(1, f.getFieldAsInt("b"));
            assertEquals("3", f.getFieldAsString("n"));
            assertEquals(4L, f.getFieldAsLong("d"));
            // A non-numeric string in an int field is refused with INVARG.
            FDBException bad = assertThrows(FDBException.class, () -> f.setFieldAsString("i", "x"));
            assertEquals(CTDBRET.INVARG.getErrno(), bad.getErrorCode());
        }
    }

    @Test
    void readsNullForFieldsWithoutValue() throws Exception {
        try (Table table = allTypes(); Record record = table.newRecord()) {
            RecordFields f = record.getFields();
            // A fresh record has every field null, and the boxed getters return null rather than a
            // zero value.
            assertTrue(f.isNullField("i"));
            assertNull(f.getFieldAsInt("i"));
            assertNull(f.getFieldAsString("s"));
            assertNull(f.getFieldAsBytes("y"));
            assertNull(f.getFieldAsBoolean("b"));
            assertNull(f.getFieldAsCalendar("ts"));
            f.setFieldAsDouble("d", 1.0);
            assertFalse(f.isNullField("d"));
            // clearField() turns a set field back into a null field.
            f.clearField("d");
            assertTrue(f.isNullField("d"));
            assertNull(f.getFieldAsDouble("d"));
        }
    }

    @Test
    void readsBackEachCalendarType() throws Exception {
        try (Table table = allTypes(); Record record = table.newRecord()) {
            RecordFields f = record.getFields();
            // 29 February 2024, 13:45:30.250 (month 1 is February).
            Calendar at = cal(2024, 1, 29, 13, 45, 30, 250);
            for (String name : new String[] {"date", "time", "ts", "tsms", "tms"})
                f.setFieldAsCalendar(name, at);
            // date keeps only the day, time moves to 1 January 1970 without ms, ts drops the ms,
            // tsms keeps everything, and tms keeps the time with ms on 1 January 1970.
            assertEquals(cal(2024, 1, 29, 0, 0, 0, 0).getTime(), f.getFieldAsCalendar("date").getTime());
            assertEquals(cal(1970, 0, 1, 13, 45, 30, 0).getTime(), f.getFieldAsCalendar("time").getTime());
            assertEquals(cal(2024, 1, 29, 13, 45, 30, 0).getTime(), f.getFieldAsCalendar("ts").getTime());
            assertEquals(at.getTime(), f.getFieldAsCalendar("tsms").getTime());
            assertEquals(cal(1970, 0, 1, 13, 45, 30, 250).getTime(), f.getFieldAsCalendar("tms").getTime());
            // A timestamp before 1899 still round-trips.
            Calendar old = cal(1850, 5, 15, 12, 34, 56, 0);
            f.setFieldAsCalendar("ts", old);
            // A time field written from midnight reads back as 1970-01-01 00:00; the date part is
            // dropped.
            f.setFieldAsCalendar("time", cal(2024, 1, 29, 0, 0, 0, 0));
            assertEquals(old.getTime(), f.getFieldAsCalendar("ts").getTime());
            assertEquals(cal(1970, 0, 1, 0, 0, 0, 0).getTime(), f.getFieldAsCalendar("time").getTime());
        }
    }

    @Test
    void givesIdentitiesAndDefaultValues() throws Exception {
        try (Table table = db.newTable()) {
            TableDefinition def = table.getDefinition();
            def.addField("id", 231, 8);
            def.addField("name", 146, 16).setDefaultValue("none");
            // The identity starts at 100 and steps by 10, so three empty records get 100, 110 and
            // 120.
            def.setIdentityField("id", 100, 10);
            table.create("t" + (++tables), true);
            for (int k = 0; k < 3; k++)
                table.upsertRecord(table.newRecord());
            assertEquals(120L, table.getProperties().getLastIdentity());
            Cursor cursor = table.getCursor();
            assertEquals(100L, cursor.getFirstRecord().getFields().getFieldAsLong("id"));
            assertEquals(110L, cursor.getNextRecord().getFields().getFieldAsLong("id"));
            assertEquals("none", cursor.getFirstRecord().getFields().getFieldAsString("name"));
            // Once defaults are cleared, name stays null, while the identity carries on at 130.
            table.clearAllDefaultFieldValues();
            Record plain = table.newRecord();
            table.upsertRecord(plain);
            assertNull(plain.getFields().getFieldAsString("name"));
            assertEquals(130L, plain.getFields().getFieldAsLong("id"));
        }
    }

    @Test
    void keepsRecordFlags() throws Exception {
        try (Table table = people()) {
            insert(table, 1, "a");
            Record record = table.getCursor().getFirstRecord();
            // A record read through a cursor is neither new nor dirty until a field changes;
            // setDirty and setNew override both flags directly.
            assertFalse(record.isNew());
            assertFalse(record.isDirty());
            record.getFields().setFieldAsString("name", "b");
            assertTrue(record.isDirty());
            record.setDirty(false);
            assertFalse(record.isDirty());
            record.setNew(true);
            assertTrue(record.isNew());
            // clear() nulls the fields; reset() also marks the record new again.
            record.clear();
            assertTrue(record.getFields().isNullField("name"));
            record.getFields().setFieldAsInt("id", 2);
            record.reset();
            assertTrue(record.isNew());
            assertTrue(record.getFields().isNullField("id"));
        }
    }

    @Test
    void describesFieldsOfARecord() throws Exception {
        try (Table table = people(); Record record = table.newRecord()) {
            RecordFields f = record.getFields();
            f.setFieldAsString("name", "abc");
            // Length is the 3 bytes held and size the declared 32; name's offset 4 sits after the
            // 4-byte id.
            assertEquals(3, f.getFieldLength("name"));
            assertEquals(32, f.getFieldSize("name"));
            assertEquals(4, f.getFieldOffset("name"));
            assertTrue(f.isVariableField("name"));
            assertFalse(f.isVariableField("id"));
            assertEquals(146, f.getFieldValue("name").getType());
            assertEquals(51, f.getFieldValue(1).getType());
            // name is field 2; an unknown field name fails with NOSUCHFIELD.
            assertEquals(2, f.getFieldNumber("name"));
            FDBException none = assertThrows(FDBException.class, () -> f.getFieldNumber("nope"));
            assertEquals(CTDBRET.NOSUCHFIELD.getErrno(), none.getErrorCode());
        }
    }

    @Test
    void findsByRowIdAndTellsWhereARecordIs() throws Exception {
        try (Table table = people()) {
            // id 2 is inserted first, so it comes last in index order but sits at data offset 0.
            insert(table, 2, "two");
            insert(table, 1, "one");
            Cursor cursor = table.getCursor();
            Record last = cursor.getLastRecord();
            long rowId = last.getRowId();
            long lastPosition = last.getIndexPosition();
            assertEquals(0, last.getOffset());
            Record first = cursor.getFirstRecord();
            assertTrue(first.getOffset() > 0);
            assertTrue(first.getIndexPosition() < lastPosition);
            try (Record found = table.findRecordByRowId(rowId)) {
                assertEquals("two", found.getFields().getFieldAsString("name"));
                // 4 bytes of id plus the 3 bytes of "two".
                assertEquals(4 + 3, found.getLength());
                assertTrue(found.getAllocatedSize() >= found.getLength());
                assertEquals(0, found.getLockState());
                found.unlockRecord();
                found.getFields().setFieldAsString("name", "changed");
                // refresh() rereads the stored record and drops the unsaved change.
                found.refresh();
                assertEquals("two", found.getFields().getFieldAsString("name"));

                // A duplicate compares equal by content until one of its fields changes.
                Record copy = found.duplicate();
                assertEquals("two", copy.getFields().getFieldAsString("name"));
                assertEquals(found, copy);
                copy.getFields().setFieldAsString("name", "x");
                assertNotEquals(found, copy);
                Record blank = table.newRecord();
                // Copying another record's buffer makes a new record equal to it and readable
                // field by field.
                blank.setRecordBuffer(found.getRecordBuffer());
                assertEquals(found, blank);
                assertEquals(2, blank.getFields().getFieldAsInt("id"));
            }
            // A row id past any written record finds nothing.
            assertNull(table.findRecordByRowId(rowId + 100));
        }
    }
}
