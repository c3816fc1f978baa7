package com.mitarex.db.client;

import MitaRex.CtreeDb.Engine;
import MitaRex.CtreeDb.Types.AttachMode;
import MitaRex.CtreeDb.Types.CTDBRET;
import MitaRex.CtreeDb.Types.SessionType;
import MitaRex.CtreeDb.ctdbJNI;

/**
 * This class encapsulates all the elements of sessions handling.
 *
 * @see MitaRex.CtreeDb.ctdbJNI
 */
public class Session implements AutoCloseable {
  private final CommandExecutor executor;
  private Handle handle;

  /**
   * Creates a session without opening a table or a connection.
   *
   * @param engine The address of the physical database engine (not used)
   * @throws FDBException
   */
  public Session(String engine) throws FDBException {
    // The engine argument is ignored; this constructor always allocates a CTDB session.
    this(SessionType.CTDB.getCode());
  }

  /**
   * Initializes a session without opening a table or a connection.
   *
   * @param type Type of the session to be allocated. See {@link SessionType}
   * @throws FDBException
   */
  public Session(int type) throws FDBException {
    // The native library must be loaded before a handle can be allocated. A null handle is
    // reported as NOMEMORY.
    Engine.loadCtreeLib();
    Handle sessionHandle = Engine.AllocSession(type);
    if (sessionHandle == null) {
      throw new FDBException(
          CTDBRET.NOMEMORY.getErrno(), "Not enough memory to allocate a session handle.");
    }
    handle = sessionHandle;
    executor = new CommandExecutor(sessionHandle);
  }

  /**
   * Initializes a session: allocates a session and logons.
   *
   * @param engine The address of the physical database engine
   * @param user User name to logon to
   * @param password Password to logon with
   * @param create If true, creates the session in case the logon fails
   * @throws FDBException
   */
  public Session(String engine, String user, String password, boolean create)
      throws FDBException {
    this(SessionType.CTDB.getCode(), engine, user, password, create);
  }

  /**
   * Initializes a session: allocates a session and logons.
   *
   * @param type Type of the session to be allocated. See {@link SessionType}
   * @param engine The address of the physical database engine
   * @param user User name to logon to
   * @param password Password to logon with
   * @param create If true, creates the session in case the logon fails
   * @throws FDBException
   */
  public Session(int type, String engine, String user, String password, boolean create)
      throws FDBException {
    this(type);
    logon(engine, user, password, create);
  }

  /**
   * Frees the session. Stops the database engine if it is shutting down and no sessions remain.
   *
   * @throws Exception
   */
  @Override
  public void close() throws Exception {
    // The handle is freed only if it is non-null, the engine is valid or a stop is pending, and
    // pre() succeeds. Otherwise the handle is dropped without a native free.
    if (handle != null && (Engine.isValid() || Engine.isShutdown()) && handle.pre()) {
      // The owner is read before FreeSession so that the semaphore for that thread can be removed
      // afterwards.
      int ownerThread = handle.getOwner();
      ctdbJNI.FreeSession(handle.getPointer());
      handle.post();
      Engine.removeSema(ownerThread);
      // When a shutdown is pending and this was the last semaphore, the engine is stopped here and
      // the shutdown flag is cleared, so the engine stops only once.
      if (Engine.isShutdown() && Engine.getSemaCount() == 0) {
        ctdbJNI.StopDatabaseEngine();
        Engine.setShutdown(false);
      }
    }
    // The handle is cleared in every case, so a second close does nothing.
    handle = null;
  }

  /**
   * Returns the session properties instance.
   *
   * @return Session properties
   */
  public SessionProperties getProperties() {
    // Each call builds a new wrapper around the handle as it is now. A wrapper made before close
    // keeps the old handle.
    return new SessionProperties(handle);
  }

  /**
   * Returns the current schema of the session.
   *
   * @return The schema
   */
  public Schema getSchema() {
    return new Schema(handle);
  }

  /**
   * Returns the server of the session.
   *
   * @return The server
   */
  public Server getServer() {
    return new Server(handle);
  }

  /**
   * Returns the transaction manager of the session.
   *
   * @return The transaction manager
   */
  public TransactionManager getTransactionManager() {
    return new TransactionManager(handle);
  }

  /**
   * Get the lock manager of the session.
   *
   * @return The lock manager
   */
  public LockManager getLockManager() {
    return new LockManager(handle);
  }

  /**
   * Attaches the session to the current session.
   *
   * @param txActive Transaction flag
   * @throws FDBException
   */
  public void attach(boolean txActive) throws FDBException {
    // The other-session pointer is 0 because CURRENT mode attaches to the current session rather
    // than to a given one.
    Integer responseCode =
        executor.returnResult(
            () ->
                ctdbJNI.AttachSession(
                    handle.getPointer(), 0L, AttachMode.CURRENT.getCode(), txActive));
    if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't attach to current session");
    }
  }

  /**
   * Attaches another session to the session handle.
   *
   * @param session Session to attach
   * @throws FDBException
   */
  public void attach(Session session) throws FDBException {
    // The other session must still be open, because its handle field is read directly and becomes
    // null after close.
    Integer responseCode =
        executor.returnResult(
            () ->
                ctdbJNI.AttachSession(
                    handle.getPointer(), session.handle.getPointer(), AttachMode.SESSION.getCode(), false));

    if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't attach to session");
    }
  }

  /**
   * Creates the session on the engine.
   *
   * @param engine The address of the physical database engine
   * @param user User name to logon to
   * @param password Password to logon with
   * @throws FDBException
   */
  public void create(String engine, String user, String password) throws FDBException {
    Integer responseCode =
        executor.returnResult(
            () -> ctdbJNI.CreateSession(handle.getPointer(), engine, user, password));
    if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't create session");
    }
  }

  /**
   * Detaches the session.
   *
   * @throws FDBException
   */
  public void detach() throws FDBException {
    Integer responseCode = executor.returnResult(() -> ctdbJNI.DetachSession(handle.getPointer()));
    if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't detach session");
    }
  }

  /**
   * Disconnects the session from all databases.
   *
   * @throws FDBException
   */
  public void disconnectAllDatabases() throws FDBException {
    Integer responseCode = executor.returnResult(() -> ctdbJNI.DisconnectAll(handle.getPointer()));
    if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't disconnect from all databases");
    }
  }

  /**
   * Loads the callback library into the database engine.
   *
   * @param libName The name of the library
   * @param iniFile The address of the .ini file that contains the list of callbacks
   * @param registerCallbacks Flag to enable/disable the registration of callbacks
   * @throws FDBException
   */
  public void loadCallbackLib(String libName, String iniFile, boolean registerCallbacks)
      throws FDBException {
    Integer responseCode =
        executor.returnResult(
            () ->
                ctdbJNI.LoadCallbackLib(handle.getPointer(), libName, iniFile, registerCallbacks));
    if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't load callback library");
    }
  }

  /**
   * Logs off the session from the engine.
   *
   * @throws FDBException
   */
  public void logoff() throws FDBException {
    Integer responseCode = executor.returnResult(() -> ctdbJNI.Logoff(handle.getPointer()));
    if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't logoff");
    }
  }

  /**
   * Logs on to the engine, and will create the session if it's not created, if the option "create"
   * is true.
   *
   * @param engine The address of the physical database engine
   * @param user User name to logon to
   * @param password Password to logon with
   * @param create If true, creates the session in case the logon fails
   * @throws FDBException
   */
  public void logon(String engine, String user, String password, boolean create)
      throws FDBException {
    Integer responseCode =
        executor.returnResult(() -> ctdbJNI.Logon(handle.getPointer(), engine, user, password));
    // error 12: the session does not exist yet
    if (responseCode == 12 && create) {
      create(engine, user, password);
      logon(engine, user, password, false);
    } else if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't logon");
    }
  }

  /**
   * Establishes the function you will use to handle the callback.
   *
   * @param cls A reference to an object
   * @param functionName The name of the method in the object
   * @param step maxrecords for status processing
   * @return The result code
   */
  public int setRebuildCallback(Object cls, String functionName, int step) {
    // This goes straight to the native call without the executor or this session's handle. The
    // result code is returned, not thrown.
    return ctdbJNI.SetCallbackOnRebuild(cls, functionName, step);
  }

  /**
   * Establishes the function you will use to handle the callback.
   *
   * @param cls A reference to an object
   * @param functionName The name of the method in the object
   * @return The result code
   */
  public int setSqlImportCallback(Object cls, String functionName) {
    // The result code is returned to the caller rather than turned into an exception.
    return ctdbJNI.SetSqlCallback(handle.getPointer(), cls, functionName);
  }

  /**
   * Unloads the callback library from the database engine.
   *
   * @param unregisterOnly Callbacks are unregistered if true. The library is unloaded from memory if false
   * @throws FDBException
   */
  public void unloadCallbackLib(boolean unregisterOnly) throws FDBException {
    Integer responseCode =
        executor.returnResult(
            () -> ctdbJNI.UnLoadCallbackLib(handle.getPointer(), unregisterOnly));
    if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't unload callback library");
    }
  }
}
