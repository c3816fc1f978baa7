/*
 * Tests the table filter on small tables built by table(): conditional expressions checked against
 * the current record, conditional indexes that hold only matching keys, full text queries, and
 * moving by position and by offset. Each test opens one table and its filter in
 * try-with-resources, so both close when the test ends. Failures are checked as numeric error
 * codes through code(). The filter walks records in byId key order, so ids come out sorted
 * whatever order they were inserted in.
 */
package com.mitarex.db.client;

import static org.junit.jupiter.api.Assertions.*;

import MitaRex.CtreeDb.Types.FTS_ERROR_DETAIL;
import org.junit.jupiter.api.Test;

class TableFilterTest extends OnDatabase {

    /**
     * Counts the tables made by this test instance, so each call to table() uses a new name: t1,
     * then t2.
     */
    private int tables;

    /** A table with id (INT4, unique index byId) and title (VARCHAR), with a full text index on title; opened and filled. */
    private Table table(Object... idTitle) throws FDBException {
        Table table = db.newTable();
        TableDefinition def = table.getDefinition();
        Field id = def.addField("id", 51, 4);
        Field title = def.addField("title", 146, 64);
        // byId is the table's first index, number 0, and the tests also address it by that number.
        def.addIndex("byId", 0, false, false).getDefinition().addSegment(id, 12);
        def.addFullTextIndex("words").addField(title, 1);
        table.create("t" + (++tables), true);
        for (int i = 0; i < idTitle.length; i += 2) {
            Record record = table.newRecord();
            record.getFields().setFieldAsInt("id", (Integer) idTitle[i]);
            record.getFields().setFieldAsString("title", (String) idTitle[i + 1]);
            table.upsertRecord(record);
        }
        return table;
    }

    @Test
    void conditionalExpressionIsMetByTheCurrentRecordOrNot() throws Exception {
        // Id 1 "one" is at position 0 and id 2 "two" is one step after it; only the second meets
        // both parts of the expression.
        try (Table table = table(1, "one", 2, "two"); TableFilter filter = table.getFilter()) {
            filter.compileCndExpr("id >= 2 && title != \"one\"");
            assertEquals("id >= 2 && title != \"one\"", filter.getCndExpr());
            filter.findRecordAtPosition(0);
            assertFalse(filter.evalCndExpr());
            filter.findNTHRecordAfterCurrent(1);
            assertTrue(filter.evalCndExpr());
            // After clearing, no expression is left, so getCndExpr returns null rather than the
            // old text.
            filter.clearCndExpr();
            assertNull(filter.getCndExpr());
        }
    }

    @Test
    void operatorPrecedenceAndStringVersusNumber() throws Exception {
        // The single record, id 9 with title "10", is made current once, and every case below is
        // evaluated against it.
        try (Table table = table(9, "10"); TableFilter filter = table.getFilter()) {
            filter.findRecordAtPosition(0);
            // Traced against id 9 and title "10": the first case is false || (true && true), the
            // second is (false || true) && false, and the third is !false && !false. "10" < "9"
            // holds as text because '1' sorts before '9'.
            String[][] cases = {
                    {"id == 1 || id == 9 && title == \"10\"", "true"},  // && binds tighter than ||
                    {"(id == 1 || id == 9) && title == \"x\"", "false"},
                    {"!(id == 1) && !(id > 9)", "true"},
                    {"id < 10", "true"},                                // numbers compare as numbers
                    {"title < \"9\"", "true"},                          // text compares as text
                    {"title == 10 && id == 9.0", "true"}};               // a number against text: its text
            // Each compile replaces the previous expression, and the message c[0] names the case
            // that failed.
            for (String[] c : cases) {
                filter.compileCndExpr(c[0]);
                assertEquals(Boolean.parseBoolean(c[1]), filter.evalCndExpr(), c[0]);
            }
        }
    }

    @Test
    void anExpressionThatDoesNotParseOrNamesAnUnknownFieldFails() throws Exception {
        try (Table table = table(1, "one"); TableFilter filter = table.getFilter()) {
            // Each string is malformed: a missing operand, an unclosed parenthesis, an unclosed
            // quote, a single "=", and an empty expression. All of them give 4008.
            for (String bad : new String[] {"id >", "(id == 1", "id == \"one", "id = 1", ""})
                assertEquals(4008, code(() -> filter.compileCndExpr(bad)), bad);
            // A well-formed expression that names the unknown field "size" gives 4017 instead,
            // both for the filter and for the index.
            assertEquals(4017, code(() -> filter.compileCndExpr("size > 1")));
            assertEquals(4017, code(() -> filter.setIndexCndExpr("size > 1")));
            // The failed setIndexCndExpr leaves index 0 without an expression.
            assertNull(filter.getIndexCndExpr(0));
        }
    }

    @Test
    void conditionalIndexHoldsOnlyTheRecordsThatMeetIt() throws Exception {
        try (Table table = table(1, "a", 2, "b", 3, "c", 4, "d", 5, "e");
                TableFilter filter = table.getFilter()) {
            // Of ids 1 to 5, only 3, 4 and 5 pass "id > 2", so byId holds three keys and the
            // cursor walk sees just those.
            filter.setIndexCndExpr("id > 2");
            assertEquals("id > 2", filter.getIndexCndExpr("byId"));
            assertEquals(3, table.getIndexKeyCount(0));
            assertEquals("3,4,5", ids(new Cursor(table.getCursor().getFirstRecord())));
            // The index is addressed by name here and by number below. Each update rebuilds the
            // keys from all five records, so "id != 3" brings back 1, 2, 4 and 5.
            filter.updateIndexCndExpr("byId", "id <= 1 || id == 4");
            assertEquals("1,4", ids(new Cursor(table.getCursor().getFirstRecord())));
            filter.updateIndexCndExpr(0, "id != 3");
            assertEquals("id != 3", filter.getIndexCndExpr(0));
            assertEquals(4, table.getIndexKeyCount(0));
            // Only index 0 exists, so number 1 and the name "none" both fail with 4018.
            assertEquals(4018, code(() -> filter.getIndexCndExpr(1)));
            assertEquals(4018, code(() -> filter.updateIndexCndExpr("none", "id > 1")));
        }
    }

    @Test
    void fullTextSearchSeesOnlyRecordsHoldingEveryWord() throws Exception {
        try (Table table = table(1, "Red apple pie", 2, "green apple", 3, "red grape");
                TableFilter filter = table.getFilter()) {
            // The one full text index, made on title in table(), is number 0 with one field in
            // mode 1.
            FTSIndex index = table.getFullTextIndex("words");
            assertEquals(0, index.getNumber());
            assertEquals("words", table.getFullTextIndex(0).getName());
            assertEquals(1, index.getFieldCount());
            assertEquals(1, index.getFieldMode(0));
            assertNotNull(index.getField(0));
            assertEquals(0, index.getStatus());
            filter.setFTSOptions(index, 1, "simple", 0);
            assertEquals(4008, code(() -> index.setOption(99, null, 0)));

            filter.setFTSIndex(0);
            // "APPLE red" matches only id 1: case is ignored, record 2 lacks "red", and record 3
            // lacks "apple".
            filter.setFTSQuery("APPLE red");
            assertTrue(filter.isFTSSet());
            assertEquals("1", ids(new Cursor(filter.findRecordAtPosition(0))));
            // After a query that parsed, the error detail holds position 0 and code 0.
            FTS_ERROR_DETAIL none = filter.getFTSError();
            assertEquals(0, none.getPosition());
            assertEquals(0, none.getCode());
            filter.unsetFTS();
            assertFalse(filter.isFTSSet());
            // With the query unset, the filter again walks all three records.
            assertEquals("1,2,3", ids(new Cursor(filter.findRecordAtPosition(0))));
            assertEquals(4018, code(() -> filter.setFTSIndex(1)));

            // Once deleted, the index is gone under both its name and its number 0.
            table.getDefinition().deleteFullTextIndex("words");
            assertEquals(4018, code(() -> table.getDefinition().deleteFullTextIndex("words")));
            assertEquals(4018, code(() -> table.getDefinition().deleteFullTextIndex(0)));
        }
    }

    @Test
    void aQueryWordMissingFromARecordLeavesItOutAndABadQueryFails() throws Exception {
        try (Table table = table(1, "red apple", 2, "green apple"); TableFilter filter = table.getFilter()) {
            // "apple green" matches only id 2. "apple banana" matches no record, so even position
            // 0 then fails with 101.
            filter.setFTSQuery("apple green");
            assertEquals("2", ids(new Cursor(filter.findRecordAtPosition(0))));
            filter.setFTSQuery("apple banana");
            assertEquals(101, code(() -> filter.findRecordAtPosition(0)));
            // The unclosed parenthesis fails with 4008 and leaves no query set, although "apple
            // banana" was set before. Error position 6 is the "(" in "apple (pie".
            assertEquals(4008, code(() -> filter.setFTSQuery("apple (pie")));
            assertFalse(filter.isFTSSet());
            FTS_ERROR_DETAIL fault = filter.getFTSError();
            assertEquals(6, fault.getPosition());
            assertEquals(4008, fault.getCode());
        }
    }

    @Test
    void fullTextDictionaryTakesTheOptionsTheStandInKnows() throws Exception {
        // With no arguments, table() gives an empty table, and the dictionary is taken from it
        // without opening a filter.
        try (Table table = table()) {
            FTSDictionary dictionary = table.getFullTextDictionary();
            dictionary.setOption(1, "stop words", 0);
            assertEquals(4008, code(() -> dictionary.setOption(99, null, 0)));
        }
    }

    @Test
    void positionsInTheWalkAndFailuresPastTheEnd() throws Exception {
        // Inserted as 30, 10, 40, 20, the records walk in byId order 10, 20, 30, 40.
        try (Table table = table(30, "c", 10, "a", 40, "d", 20, "b"); TableFilter filter = table.getFilter()) {
            assertEquals(0, filter.getDefaultIndexNumber());
            assertEquals("byId", filter.getDefaultIndexName());
            Record record = filter.findRecordAtPosition(0);
            assertEquals(10, record.getFields().getFieldAsInt("id"));
            // Two steps after id 10 is id 30.
            assertEquals(30, filter.findNTHRecordAfterCurrent(2).getFields().getFieldAsInt("id"));
            // record was read at position 0, yet its offset equals that of position 2. So the
            // Record object follows the filter to the row that findNTHRecordAfterCurrent reached.
            long offset = record.getOffset();
            assertEquals(offset, filter.findOffsetOfRecordAt(2));
            // The int argument spans 0 to 100 over the four records: 25 lands on the second, id
            // 20, and 100 on the last, id 40.
            assertEquals(20, filter.findRecordAtPosition(25).getFields().getFieldAsInt("id"));
            assertEquals(40, filter.findRecordAtPosition(100).getFields().getFieldAsInt("id"));
            // A long argument is taken as a record offset, here the offset of id 30.
            assertEquals(30, filter.findRecordAtPosition(offset).getFields().getFieldAsInt("id"));
            // From id 30, two steps pass id 40, the last record, so the call fails with 101.
            // Position 101, offset 999 and position 4 (records are numbered 0 to 3) fail the same
            // way.
            assertEquals(101, code(() -> filter.findNTHRecordAfterCurrent(2)));
            assertEquals(101, code(() -> filter.findRecordAtPosition(101)));
            assertEquals(101, code(() -> filter.findRecordAtPosition(999L)));
            assertEquals(101, code(() -> filter.findOffsetOfRecordAt(4)));
        }
    }
}
