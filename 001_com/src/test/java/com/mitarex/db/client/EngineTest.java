package com.mitarex.db.client;

import static org.junit.jupiter.api.Assertions.*;

import MitaRex.CtreeDb.Engine;
import MitaRex.CtreeDb.Types.CTDBRET;
import org.junit.jupiter.api.Test;

class EngineTest {

    @Test
    void startStopAndRestartOnceSessionsAreClosed() throws Exception {
        StandIn.engine();
        FDBException again = assertThrows(FDBException.class, Engine::StartDatabaseEngine);
        assertEquals(125, again.getErrorCode());
        Session open = StandIn.session();
        Engine.StopDatabaseEngine();
        assertFalse(Engine.isValid());
        FDBException stale = assertThrows(FDBException.class, () -> open.getSchema().getDatabaseCount());
        assertEquals(9999, stale.getErrorCode());
        FDBException none = assertThrows(FDBException.class, () -> new Session(0));
        assertEquals(CTDBRET.NOMEMORY.getErrno(), none.getErrorCode());
        open.close();
        Engine.StartDatabaseEngine();
        assertTrue(Engine.isValid());
        try (Session session = StandIn.session()) {
            assertEquals(0, session.getSchema().getDatabaseCount());
        }
    }
}
