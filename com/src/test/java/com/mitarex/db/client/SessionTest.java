/*
 * Covers session life cycles: construction, logon and logoff, attaching to another session and
 * detaching, disconnecting all databases, session properties, the server reached by a logon, and
 * loading callback libraries. Engine names built with System.nanoTime() give each test a name that
 * no earlier logon has used. Most tests hold their sessions in try-with-resources, which closes
 * them in reverse order of opening.
 */
package com.mitarex.db.client;

import static org.junit.jupiter.api.Assertions.*;

import MitaRex.CtreeDb.Types.AttachMode;
import MitaRex.CtreeDb.Types.LibType;
import MitaRex.CtreeDb.Types.SessionType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionTest {

    @Test
    void openAndClose() throws Exception {
        StandIn.engine();
        // A session can be built from a type code or from a name, and the name form is expected to
        // report the CTDB type code. Neither session has logged on, so byType is inactive.
        Session byType = new Session(SessionType.CTDB.getCode());
        Session byName = new Session("anywhere");
        assertEquals(SessionType.CTDB.getCode(), byName.getProperties().getType());
        assertFalse(byType.getProperties().isActive());
        byType.close();
        // Closing the same session a second time is expected to pass without throwing.
        byType.close();
        byName.close();
    }

    @Test
    void logonCreatesTheDictionaryOnlyWhenAsked() throws Exception {
        StandIn.engine();
        String engine = "logon" + System.nanoTime();
        try (Session session = new Session(0)) {
            // With the create flag false, logon to an unused name fails with code 12. The same
            // call with true succeeds and makes the session active.
            FDBException none = assertThrows(FDBException.class, () -> session.logon(engine, "ann", "pw", false));
            assertEquals(12, none.getErrorCode());
            session.logon(engine, "ann", "pw", true);
            assertTrue(session.getProperties().isActive());
            session.logoff();
            assertFalse(session.getProperties().isActive());
            // Once the name exists, it keeps its first user and password. A wrong password fails
            // with 11 without the create flag, and another user fails with 11 even with it.
            assertEquals(11, assertThrows(FDBException.class, () -> session.logon(engine, "ann", "bad", false)).getErrorCode());
            assertEquals(11, assertThrows(FDBException.class, () -> session.logon(engine, "bob", "pw", true)).getErrorCode());
        }
        // This constructor logs on in one step. The first session has already closed, yet the name
        // from that logon is expected to still exist, so false is enough here.
        try (Session again = new Session(0, engine, "ann", "pw", false)) {
            assertTrue(again.getProperties().isActive());
        }
    }

    @Test
    void attachDetachAndDisconnectAll() throws Exception {
        // Only owner is logged on, through StandIn.session(). The other two sessions start without
        // a logon.
        try (Session owner = StandIn.session(); Session other = new Session(0); Session latest = new Session(0)) {
            Database db = StandIn.database(owner);
            // Attaching to owner lets other see owner's one database and report the SESSION attach
            // mode.
            other.attach(owner);
            assertEquals(AttachMode.SESSION.getCode(), other.getProperties().getAttachMode());
            assertEquals(1, other.getSchema().getDatabaseCount());
            // Detaching makes other inactive, and detaching a second time throws.
            other.detach();
            assertFalse(other.getProperties().isActive());
            assertThrows(FDBException.class, other::detach);
            latest.attach(false); // to the session that logged on last
            assertEquals(owner.getServer().getName(), latest.getServer().getName());
            assertEquals(AttachMode.CURRENT.getCode(), latest.getProperties().getAttachMode());
            // Disconnecting all databases through owner makes db inactive even though db itself
            // was never disconnected. db still gets closed afterwards.
            owner.disconnectAllDatabases();
            assertFalse(db.getProperties().isActive());
            db.close();
        }
    }

    @Test
    void propertiesGiveWhatWasSetOrWhatTheSessionHolds() throws Exception {
        try (Session session = StandIn.session()) {
            SessionProperties props = session.getProperties();
            props.setPath("/data");
            props.setPathPrefix("/prefix");
            props.setParam(3, 42);
            props.setId(7);
            props.setType(SessionType.CTDB.getCode());
            props.setExclusive(true);
            props.setLogonOnly(true);
            // After setOperationState(4, 1) the state reads 4, and after setOperationState(4, 0)
            // it reads 0.
            props.setOperationState(4, 1);
            assertEquals("/data", props.getPath());
            assertEquals("/prefix", props.getPathPrefix());
            // After clearPathPrefix the prefix reads back as the empty string, not null.
            props.clearPathPrefix();
            assertEquals("", props.getPathPrefix());
            assertEquals(42, props.getParam(3));
            assertEquals(7, props.getId());
            assertEquals(SessionType.CTDB.getCode(), props.getType());
            // The user name and password are the ones StandIn.session() logged on with, not values
            // set in this test.
            assertEquals("admin", props.getUserName());
            assertEquals("secret", props.getPassword());
            assertTrue(props.isExclusive());
            assertTrue(props.isLogonOnly());
            assertEquals(4, props.getOperationState());
            props.setOperationState(4, 0);
            assertEquals(0, props.getOperationState());
            // these have setters only
            props.setLogPath("/log");
            props.setStatusLogPath("/status");
            props.setTempPath("/tmp");
            props.setName("node1");
            // The failover state reads as not set both before and after resetFailoverState.
            assertFalse(props.isFailoverStateSet());
            props.resetFailoverState();
            assertFalse(props.isFailoverStateSet());
            // A session that logged on by itself reports the NONE attach mode and the SERVER lib
            // type.
            assertEquals(AttachMode.NONE.getCode(), props.getAttachMode());
            assertEquals(LibType.SERVER.getCode(), props.getLibType());
        }
    }

    @Test
    void serverOfTheLogon() throws Exception {
        StandIn.engine();
        String engine = "server" + System.nanoTime();
        // session logs on with the create flag to a fresh engine name. loggedOff never logs on, so
        // asking its server for a product name throws.
        try (Session session = new Session(engine, "ann", "pw", true); Session loggedOff = new Session(0)) {
            Server server = session.getServer();
            assertEquals(engine, server.getName());
            assertFalse(server.getProductName().isEmpty());
            assertFalse(server.getProductVersion().isEmpty());
            Calendar now = Calendar.getInstance();
            // The server clock must be within 60 000 ms of the local clock in either direction,
            // since Math.abs drops the sign.
            assertTrue(Math.abs(server.getDateTime().getTimeInMillis() - now.getTimeInMillis()) < 60_000);
            assertTrue(server.getMaxConnections() > 0);
            assertTrue(server.isPrimary());
            assertFalse(server.isSQL());
            assertFalse(server.isUnicode());
            assertThrows(FDBException.class, () -> loggedOff.getServer().getProductName());
        }
    }

    @Test
    void callbackLibraryIsRecordedWhenItExists(@TempDir Path dir) throws Exception {
        // Only this library file is created in the temp directory; missing.so is never created.
        Path lib = Files.createFile(dir.resolve("libcallbacks.so"));
        try (Session session = StandIn.session()) {
            String missing = dir.resolve("missing.so").toString();
            // Loading a path that does not exist fails with 12, and an unload with nothing loaded
            // throws.
            assertEquals(12, assertThrows(FDBException.class, () -> session.loadCallbackLib(missing, null, true)).getErrorCode());
            assertThrows(FDBException.class, () -> session.unloadCallbackLib(false));
            // Once a library is loaded, unloading with true and then with false both pass, and a
            // further unload with true throws.
            session.loadCallbackLib(lib.toString(), null, true);
            session.unloadCallbackLib(true);
            session.unloadCallbackLib(false);
            assertThrows(FDBException.class, () -> session.unloadCallbackLib(true));
            // Both callback setters return 0 when given this test object and a method name.
            assertEquals(0, session.setSqlImportCallback(this, "imported"));
            assertEquals(0, session.setRebuildCallback(this, "rebuilt", 100));
        }
    }
}
