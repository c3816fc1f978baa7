package com.mitarex.db.client.rio;

import MitaRex.CtreeDb.ctdbJNI;
import MitaRex.CtreeDb.Types.SessionType;
import com.mitarex.db.client.FDBException;
import com.mitarex.db.client.Session;

import com.mitarex.db.client.rio.annotations.AnnotatedSession;
import com.mitarex.db.client.rio.direct.DirectSession;
import com.google.common.flogger.FluentLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The entry point into the MitaRex database.
 *
 */
public class Engine {
    /**
     * Class logger.
     */
    private static final FluentLogger logger = FluentLogger.forEnclosingClass();
    /**
     * A properties resource with the engine settings.
     */
    private static final String PROPS_FILE = "fc.properties";
    /**
     * A database license file property name.
     */
    private static final String PROP_LICENSE_FILE = "license.file";
    /**
     * A database configuration file property name.
     */
    private static final String PROP_CONFIG_FILE = "config.file";
    /**
     * An empty parameter string.
     */
    private static final String EMPTY = "";
    /**
     * CTree database session.
     */
    private static Session ctSession;
    
    /**
     * Private constructor that sets the database model and the main configuration and license file paths.
     */
    private Engine() {
        // fc.properties must be on the classpath. If it is missing, the stream is null and
        // props.load throws NullPointerException, which neither catch clause handles. The try
        // closes the stream on every path.
        final InputStream input = this.getClass().getClassLoader().getResourceAsStream(PROPS_FILE);
        final Properties props = new Properties();

        try (input) {
            props.load(input);
            
            // These static settings run once, when the holder class first loads, so they always
            // precede any call to start() on the instance.
            MitaRex.CtreeDb.Engine.loadCtreeLib();
            // A missing property makes getProperty return null, and that null is passed on as is.
            ctdbJNI.SetConfigurationFile(props.getProperty(PROP_CONFIG_FILE));
            ctdbJNI.SetLicenseFile(props.getProperty(PROP_LICENSE_FILE));
        } catch (final IOException ex) {
            // Failures are only logged. The instance is still created, with whatever settings were
            // applied before the failure.
            logger.atSevere().withCause(ex).log(ex.getMessage());
        } catch (final FDBException ex) {
            logger.atSevere().withCause(ex).log(String.valueOf(ex.getErrorCode()));
            logger.atSevere().withCause(ex).log(ex.getMessage());
        }
    }

    /**
     * An engine singleton holder class.
     */
    private static class EngineS {

        /**
         * Engine singleton instance.
         */
        private static final Engine INSTANCE = new Engine();
    }

    /**
     * Get an instance of the engine.
     *
     * @return The singleton instance of the engine.
     */
    public static Engine getInstance() {
        return EngineS.INSTANCE;
    }

    /**
     * Start the database engine and create the CTree session.
     *
     * @throws FDBException Thrown if anything goes wrong.
     */
    public void start() throws FDBException {
        try {
            MitaRex.CtreeDb.Engine.StartDatabaseEngine();
            // ctSession is static. Calling start again replaces it, while sessions already handed
            // out keep the old one.
            ctSession = new Session(SessionType.CTDB.getCode());
            logger.atFine().log("Started database engine");
        } catch (final FDBException ex) {
            logger.atSevere().log(String.valueOf(ex.getErrorCode()));
            throw ex;
        }
    }

    /**
     * Stop the database engine.
     *
     * @throws FDBException Thrown if anything goes wrong.
     */
    public void stop() throws FDBException {        
        MitaRex.CtreeDb.Engine.StopDatabaseEngine();
        logger.atFine().log("Stopped database engine");
    }

    /**
     * Log on and create a session based on the annotations in the object model.
     *
     * @return An AnnotatedSession instance.
     * @throws FDBException Thrown if anything goes wrong.
     */
    public AnnotatedSession getAnnotatedSession() throws FDBException {
        try {
            // start() must run first, otherwise ctSession is null. Every session returned wraps
            // the same Session.
            ctSession.logon(EMPTY, EMPTY, EMPTY, false);
            return new AnnotatedSession(ctSession);
        } catch (final FDBException ex) {
            // On error 12 the session is created first, then logged on again
            if (ex.getErrorCode() == 12L) {
                ctSession.create(EMPTY, EMPTY, EMPTY);
                ctSession.logon(EMPTY, EMPTY, EMPTY, false);
                return new AnnotatedSession(ctSession);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Log on and create a direct session.
     *
     * @return A DirectSession instance.
     * @throws FDBException Thrown if anything goes wrong.
     */
    public DirectSession getDirectSession() throws FDBException {
        try {
            ctSession.logon(EMPTY, EMPTY, EMPTY, false);
            return new DirectSession(ctSession);
        } catch (final FDBException ex) {
            // On error 12 the session is created first, then logged on again
            if (ex.getErrorCode() == 12L) {
                ctSession.create(EMPTY, EMPTY, EMPTY);
                ctSession.logon(EMPTY, EMPTY, EMPTY, false);
                return new DirectSession(ctSession);
            } else {
                throw ex;
            }
        }
    }
}
