package com.mitarex.db.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class IndexLookupTest {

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
        return table("3 Oslo Eva", "1 Bergen Ola", "5 Oslo Anna", "2 Bergen Kari", "4 Oslo Andy");
    }

    /** The ids a cursor walks from its first record on. */
    private static String ids(Cursor cursor) throws FDBException {
        StringBuilder seen = new StringBuilder();
        for (Record r = cursor.getFirstRecord(); r != null; r = cursor.getNextRecord())
            seen.append(seen.length() == 0 ? "" : ",").append(r.getFields().getFieldAsInt("id"));
        return seen.toString();
    }

    private static long code(Executable call) {
        return assertThrows(FDBException.class, call).getErrorCode();
    }

    // ---- result sets ----

    @Test
    void resultSetWalksOnlyTheRecordsThatMeetItsCriteria() throws Exception {
        try (Table table = people(); IndexSearch search = table.newIndexSearch("oslo")) {
            search.addCriteria(table.getDefinition().getField("city"), "Oslo", "Oslo", 193);
            search.enable(true, 0);
            assertEquals("3,4,5", ids(search.getCursor()));
        }
    }

    @Test
    void criteriaOnTwoFieldsAreUpdatedRemovedAndDisabled() throws Exception {
        try (Table table = people(); IndexSearch search = table.newIndexSearch("rs")) {
            IndexSearchCriteria byId = search.addCriteria(table.getDefinition().getField("id"), "2", "4", 193);
            IndexSearchCriteria byCity = search.addCriteria(table.getDefinition().getField("city"), "Oslo", "Oslo", 193);
            search.enable(true, 0);
            Cursor cursor = search.getCursor();
            assertEquals("3,4", ids(cursor));        // both criteria hold
            byId.update("1", "5");
            assertEquals("3,4,5", ids(cursor));
            search.removeCriteria(byCity);
            assertNull(byCity.getHandle());
            assertEquals("1,2,3,4,5", ids(cursor));
            byId.update("5", "9");
            assertEquals("5", ids(cursor));
            search.disable();
            assertEquals("1,2,3,4,5", ids(cursor));
            assertEquals(4008, code(() -> search.addCriteria(table.getDefinition().getField("id"), "1", "2", 0)));
        }
    }

    @Test
    void resultSetIsFoundByNameAndOnTheRecordItIsEnabledOn() throws Exception {
        try (Table table = people(); IndexSearch search = table.newIndexSearch("rs")) {
            search.addCriteria(table.getDefinition().getField("name"), "Anna", "Eva", 193);
            assertNotNull(table.getResultSet("rs"));
            assertEquals(4002, code(() -> table.getResultSet("none")));
            try (Record plain = table.newRecord()) {
                assertNull(plain.getActiveResultSet());
            }
            search.enable(true, 0);
            Record found = search.getCursor().getFirstRecord();
            assertNotNull(found.getActiveResultSet());
            search.disable();
            assertNull(found.getActiveResultSet());
        }
    }
}
