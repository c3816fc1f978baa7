package com.mitarex.db.client;

import MitaRex.CtreeDb.Engine;

/**
 * Test helper: one started engine for the test JVM, and a logged on session with a fresh
 * database for each test class.
 */
final class StandIn {
    private static int count;

    private StandIn() {
    }

    static void engine() throws FDBException {
        if (!Engine.isValid())
            Engine.StartDatabaseEngine();
    }

    /** A new session logged on to its own engine name, created on first use. */
    static Session session() throws FDBException {
        engine();
        return new Session("engine" + (++count), "admin", "secret", true);
    }

    /** A database made for the caller and connected. */
    static Database database(Session session) throws FDBException {
        String name = "db" + (++count);
        session.getSchema().createDatabase(name, "");
        return session.getSchema().connectToDatabase(name);
    }
}
