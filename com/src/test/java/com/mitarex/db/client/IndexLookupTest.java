/*
 * Tests index lookups on a people table that table() builds with three indexes: byId (number 0),
 * byCityName on city then name (1), and byName with duplicates (2). Result sets filter a cursor by
 * criteria on fields, exact matches pick one record in one of five modes, partial matches walk the
 * records sharing leading key bytes, and key counts give an index's entry count. Results are read
 * as comma-separated ids through the base's ids().
 */
package com.mitarex.db.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IndexLookupTest extends OnDatabase {

    /**
     * Makes table names unique within one test's database ("people1", "people2", and so on).
     */
    private int tables;

    /**
     * A table of people: id (INT4, index 0 "byId"), city and name (VARCHAR 16, index 1 "byCityName"
     * on city then name, index 2 "byName" with duplicates); one record per "id city name" string.
     */
    private Table table(String... rows) throws FDBException {
        Table table = db.newTable();
        TableDefinition def = table.getDefinition();
        Field id = def.addField("id", 51, 4);
        Field city = def.addField("city", 146, 16);
        Field name = def.addField("name", 146, 16);
        // Index numbers follow the order of addIndex calls; later lookups by number 1 and 2 rely
        // on this.
        def.addIndex("byId", 0, false, false).getDefinition().addSegment(id, 12);
        IndexDefinition cityName = def.addIndex("byCityName", 0, false, false).getDefinition();
        cityName.addSegment(city, 12);
        cityName.addSegment(name, 12);
        def.addIndex("byName", 0, true, false).getDefinition().addSegment(name, 12);
        table.create("people" + (++tables), true);
        for (String row : rows) {
            String[] v = row.split(" ");
            Record record = table.newRecord();
            record.getFields().setFieldAsInt("id", Integer.parseInt(v[0]));
            record.getFields().setFieldAsString("city", v[1]);
            record.getFields().setFieldAsString("name", v[2]);
            table.upsertRecord(record);
        }
        return table;
    }

    private Table people() throws FDBException {
        // Rows are inserted out of id order, so results show index order rather than insertion
        // order.
        return table("3 Oslo Eva", "1 Bergen Ola", "5 Oslo Anna", "2 Bergen Kari", "4 Oslo Andy");
    }

    // ---- result sets ----

    @Test
    void resultSetWalksOnlyTheRecordsThatMeetItsCriteria() throws Exception {
        try (Table table = people(); IndexSearch search = table.newIndexSearch("oslo")) {
            search.addCriteria(table.getDefinition().getField("city"), "Oslo", "Oslo", 193);
            search.enable(true, 0);
            // Oslo holds ids 3, 5 and 4; the cursor lists them in id order.
            assertEquals("3,4,5", ids(search.getCursor()));
        }
    }

    @Test
    void criteriaOnTwoFieldsAreUpdatedRemovedAndDisabled() throws Exception {
        try (Table table = people(); IndexSearch search = table.newIndexSearch("rs")) {
            // With id in 2..4 and city Oslo (3, 4, 5), only 3 and 4 satisfy both criteria.
            IndexSearchCriteria byId = search.addCriteria(table.getDefinition().getField("id"), "2", "4", 193);
            IndexSearchCriteria byCity = search.addCriteria(table.getDefinition().getField("city"), "Oslo", "Oslo", 193);
            search.enable(true, 0);
            Cursor cursor = search.getCursor();
            assertEquals("3,4", ids(cursor));        // both criteria hold
            // The same cursor sees each update, removal and disable without being fetched again.
            byId.update("1", "5");
            assertEquals("3,4,5", ids(cursor));
            search.removeCriteria(byCity);
            // A removed criterion loses its handle.
            assertNull(byCity.getHandle());
            assertEquals("1,2,3,4,5", ids(cursor));
            byId.update("5", "9");
            assertEquals("5", ids(cursor));
            search.disable();
            assertEquals("1,2,3,4,5", ids(cursor));
            // The same field and range with 0 instead of 193 as the last argument is refused with
            // 4008.
            assertEquals(4008, code(() -> search.addCriteria(table.getDefinition().getField("id"), "1", "2", 0)));
        }
    }

    @Test
    void resultSetIsFoundByNameAndOnTheRecordItIsEnabledOn() throws Exception {
        try (Table table = people(); IndexSearch search = table.newIndexSearch("rs")) {
            search.addCriteria(table.getDefinition().getField("name"), "Anna", "Eva", 193);
            // A result set can be found by name as soon as it has a criterion, before it is
            // enabled; an unknown name gives 4002.
            assertNotNull(table.getResultSet("rs"));
            assertEquals(4002, code(() -> table.getResultSet("none")));
            try (Record plain = table.newRecord()) {
                assertNull(plain.getActiveResultSet());
            }
            search.enable(true, 0);
            Record found = search.getCursor().getFirstRecord();
            // A record read through an enabled search reports it as active, and loses it once the
            // search is disabled.
            assertNotNull(found.getActiveResultSet());
            search.disable();
            assertNull(found.getActiveResultSet());
        }
    }

    // ---- exact match ----

    /** The id of the record that find(mode) picks with the key field(s) set, or null. */
    private static Integer find(IndexExactMatch match, int mode, String... fieldValue) throws FDBException {
        // Arguments alternate field name and value; every value is set as a string, even for id.
        for (int i = 0; i < fieldValue.length; i += 2)
            match.getFields().setFieldAsString(fieldValue[i], fieldValue[i + 1]);
        Record found = match.find(mode);
        return found == null ? null : found.getFields().getFieldAsInt("id");
    }

    @Test
    void exactMatchFindsByTheKeyFieldsOrATargetKey() throws Exception {
        try (Table table = people(); IndexExactMatch match = table.newIndexExactMatch("byId")) {
            // find() also loads the whole matching record into the match's fields, so name reads
            // "Eva".
            assertEquals(3, find(match, 0, "id", "3"));
            assertEquals("Eva", match.getFields().getFieldAsString("name"));
            match.getFields().setFieldAsInt("id", 2);
            // A target key built from the INT4 id is 4 bytes; a 3-byte key is refused with 4022.
            byte[] key = match.createTargetKey(0);
            assertEquals(4, key.length);
            assertEquals("Kari", match.find(key, 0).getFields().getFieldAsString("name"));
            assertEquals(4022, code(() -> match.find(new byte[3], 0)));
            // An unknown index, whether by name or by number, gives 4018.
            assertEquals(4018, code(() -> table.newIndexExactMatch("none")));
            assertEquals(4018, code(() -> table.newIndexExactMatch(7)));
        }
        try (Table bare = db.newTable()) {
            bare.getDefinition().addField("x", 51, 4);
            bare.create("bare", true);
            // On a table without indexes the exact match still exists, but builds no key and finds
            // nothing.
            IndexExactMatch none = bare.newIndexExactMatch();
            assertNull(none.createTargetKey(0));
            assertNull(none.find(new byte[4], 0));
            assertEquals(0, bare.getRecordCount());
        }
    }

    @Test
    void eachFindModeAtTheEndsOfTheKeyRange() throws Exception {
        try (Table table = people(); IndexExactMatch match = table.newIndexExactMatch()) {
            // key, then what modes 0 equal, 1 less, 2 less or equal, 3 greater, 4 greater or equal pick
            Integer[][] cases = {
                    {1, 1, null, 1, 2, 1},
                    {5, 5, 4, 5, null, 5},
                    {0, null, null, null, 1, 1},
                    {9, null, 5, 5, null, null}};
            for (Integer[] c : cases)
                for (int mode = 0; mode <= 4; mode++)
                    assertEquals(c[mode + 1], find(match, mode, "id", c[0].toString()), "id " + c[0] + " mode " + mode);
        }
    }

    @Test
    void keysOfTwoSegmentsOrderByTheFirstThenTheNext() throws Exception {
        try (Table table = people(); IndexExactMatch match = table.newIndexExactMatch(1)) {
            // Two 16-byte segments make a 32-byte key.
            assertEquals(32, match.createTargetKey(0).length);
            // Oslo + "B" sorts between Anna and Eva: greater-or-equal gives Eva, less gives Anna.
            assertEquals(3, find(match, 4, "city", "Oslo", "name", "B"));    // Oslo Eva
            assertEquals(5, find(match, 1, "city", "Oslo", "name", "B"));    // Oslo Anna
            // Bergen + "Z" is past every Bergen entry, so greater crosses into Oslo's first entry.
            assertEquals(4, find(match, 3, "city", "Bergen", "name", "Z"));  // Oslo Andy: the next city
            // Oslo + "" is before every Oslo name, so less returns the last Bergen entry.
            assertEquals(1, find(match, 1, "city", "Oslo", "name", ""));     // Bergen Ola: the last of the city before
        }
    }

    // ---- partial match ----

    @Test
    void partialMatchWalksTheRecordsSharingTheLeadingKeyBytes() throws Exception {
        // 16 bytes covers just the city segment, so every Oslo record matches whatever its name.
        try (Table table = people(); IndexPartialMatch match = table.newIndexPartialMatch("byCityName", 16)) {
            match.getFields().setFieldAsString("city", "Oslo");
            // The match becomes active only once its cursor is requested.
            assertFalse(match.isActive());
            Cursor cursor = match.getCursor();
            assertTrue(match.isActive());
            // Order follows byCityName within Oslo: Andy, Anna, Eva.
            assertEquals("4,5,3", ids(cursor));   // Andy, Anna, Eva
        }
    }

    @Test
    void partialMatchComparesPrefixBytesOfAStringKey() throws Exception {
        // Partial matches here use index 2 (byName), where two records share "Anna"; they come
        // back as ids 1 then 5.
        try (Table table = table("1 Oslo Anna", "2 Oslo Andy", "3 Oslo Ann", "4 Oslo Bo", "5 Rome Anna")) {
            // "Ann" in 3 bytes skips Andy but keeps both Annas; in 4 bytes the fourth key byte
            // must match too, leaving only the record named exactly "Ann". A prefix that matches
            // nothing ("C") gives "".
            String[][] cases = {{"A", "1", "2,3,1,5"}, {"An", "2", "2,3,1,5"}, {"Ann", "3", "3,1,5"},
                    {"Anna", "4", "1,5"}, {"Ann", "4", "3"}, {"Bo", "2", "4"}, {"C", "1", ""}};
            for (String[] c : cases)
                try (IndexPartialMatch match = table.newIndexPartialMatch(2, Integer.parseInt(c[1]))) {
                    match.getFields().setFieldAsString("name", c[0]);
                    assertEquals(c[2], ids(match.getCursor()), c[0] + " in " + c[1] + " bytes");
                }
            assertEquals(4018, code(() -> table.newIndexPartialMatch("none", 1)));
        }
    }

    // ---- key counts ----

    @Test
    void keyCountIsTheNumberOfEntriesOfAnIndex() throws Exception {
        try (Table table = people()) {
            // byName allows duplicates and holds one entry per record, 5 in all.
            assertEquals(5, table.getIndexKeyCount(2));
            assertEquals(4018, code(() -> table.getIndexKeyCount(3)));
        }
    }
}
