/*
 * Exercises the schema of a session logged on by StandIn.session(). The first test creates, lists,
 * drops, re-adds and deletes databases; the second reads the properties of a connected database
 * and checks how disconnect changes them. The steps inside each test must run in order, because
 * each assertion depends on the databases that the earlier calls left behind.
 */
package com.mitarex.db.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SchemaTest {

    @Test
    void createListDropAddAndDeleteDatabases() throws Exception {
        try (Session session = StandIn.session()) {
            Schema schema = session.getSchema();
            schema.createDatabase("shop", "/schema-test");
            schema.createDatabase("stock", "/schema-test");
            assertEquals(2, schema.getDatabaseCount());
            // Names come back in creation order through a first/next walk, and the walk ends with
            // null once both names have been read.
            assertEquals("shop", schema.getFirstDatabaseName());
            assertEquals("stock", schema.getNextDatabaseName());
            assertNull(schema.getNextDatabaseName());
            assertEquals("/schema-test", schema.getDatabasePath("shop"));
            assertNull(schema.getDatabasePath("nowhere"));
            // After dropDatabase, addDatabase can bring shop back from the same path. After
            // deleteDatabase, adding stock again throws and connecting to it fails with code 101,
            // so only shop is counted.
            schema.dropDatabase("shop");
            assertEquals("stock", schema.getFirstDatabaseName());
            schema.addDatabase("shop", "/schema-test");
            schema.deleteDatabase("stock");
            assertThrows(FDBException.class, () -> schema.addDatabase("stock", "/schema-test"));
            assertEquals(101, assertThrows(FDBException.class, () -> schema.connectToDatabase("stock")).getErrorCode());
            assertEquals(1, schema.getDatabaseCount());
            schema.connectToDatabase("shop").close();
        }
    }

    @Test
    void databasePropertiesAndDisconnect() throws Exception {
        try (Session session = StandIn.session()) {
            session.getSchema().createDatabase("sales", "/schema-test");
            Database db = session.getSchema().connectToDatabase("sales");
            DatabaseProperties props = db.getProperties();
            // The setters act on the same props object that the getters below read, and no
            // reconnect is done in between.
            props.setExclusive(true);
            props.setDefaultSqlTableOwner("ann");
            assertEquals("sales", props.getName());
            assertEquals("/schema-test", props.getPath());
            assertTrue(props.getUID() > 0);
            assertEquals(0, props.getTableCount());
            assertTrue(props.isActive());
            assertTrue(props.isExclusive());
            assertFalse(props.isSQL());
            assertEquals("ann", props.getDefaultSqlTableOwner());
            // After disconnect, the props object it already holds reports inactive and a second
            // disconnect throws. close is still called after that.
            db.disconnect();
            assertFalse(props.isActive());
            assertThrows(FDBException.class, db::disconnect);
            db.close();
        }
    }
}
