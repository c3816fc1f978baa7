/*
 * Checks the lifecycle of the static Engine: a second start fails with 125, and stopping makes
 * isValid false. After a stop, calls through a still-open session fail with 9999 and new sessions
 * fail with NOMEMORY. Once that session is closed, the engine starts again. The second test loads
 * Engine in a separate class loader, where linking the library fails but the class still loads.
 */
package com.mitarex.db.client;

import static org.junit.jupiter.api.Assertions.*;

import MitaRex.CtreeDb.Engine;
import MitaRex.CtreeDb.Types.CTDBRET;
import com.google.common.flogger.FluentLogger;
import java.net.URL;
import java.net.URLClassLoader;
import org.junit.jupiter.api.Test;

class EngineTest {

    @Test
    void startStopAndRestartOnceSessionsAreClosed() throws Exception {
        StandIn.engine();
        // The engine is already running here, so starting it again fails with 125.
        FDBException again = assertThrows(FDBException.class, Engine::StartDatabaseEngine);
        assertEquals(125, again.getErrorCode());
        Session open = StandIn.session();
        Engine.StopDatabaseEngine();
        assertFalse(Engine.isValid());
        FDBException stale = assertThrows(FDBException.class, () -> open.getSchema().getDatabaseCount());
        assertEquals(9999, stale.getErrorCode());
        FDBException none = assertThrows(FDBException.class, () -> new Session(0));
        assertEquals(CTDBRET.NOMEMORY.getErrno(), none.getErrorCode());
        // The stale session is closed before the restart, which the test's name says the restart
        // needs.
        open.close();
        Engine.StartDatabaseEngine();
        assertTrue(Engine.isValid());
        try (Session session = StandIn.session()) {
            assertEquals(0, session.getSchema().getDatabaseCount());
        }
        Engine.StopDatabaseEngine(true);
        assertFalse(Engine.isValid());
        // The test ends with the engine running for any test that follows.
        Engine.StartDatabaseEngine();
    }

    /** A library that can't be linked (here: already linked by another class loader) is logged, not fatal. */
    @Test
    void classLoadsWhenTheLibraryCantBeLinked() throws Exception {
        StandIn.engine();
        // Only Engine's, Flogger's and Flogger's default backend's code locations go on the path,
        // with the platform loader as parent, so the new loader defines its own copy of Engine.
        URL[] path = {Engine.class.getProtectionDomain().getCodeSource().getLocation(),
                FluentLogger.class.getProtectionDomain().getCodeSource().getLocation(),
                Class.forName("com.google.common.flogger.backend.system.DefaultPlatform").getProtectionDomain().getCodeSource().getLocation()};
        try (URLClassLoader other = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
            Class<?> engine = Class.forName(Engine.class.getName(), true, other);
            // isValid is called reflectively on the second copy of Engine, which reports false.
            assertEquals(false, engine.getMethod("isValid").invoke(null));
        }
    }
}
