package com.mitarex.db.client;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Test base: a logged on session with a fresh connected database for each test, closed after it.
 */
abstract class OnDatabase {
    Session session;
    Database db;

    @BeforeEach
    void open() throws FDBException {
        session = StandIn.session();
        db = StandIn.database(session);
    }

    @AfterEach
    void close() throws Exception {
        session.close();
    }
}
