package com.mitarex.db.client;

import MitaRex.CtreeDb.Types.CTDBRET;
import MitaRex.CtreeDb.ctdbJNI;

/**
 * Provides database management operations on a session.
 *
 * <p>Supplies methods for listing, adding, creating, connecting to, deleting and dropping
 * databases. All commands are routed through {@link CommandExecutor} and throw
 * {@link FDBException} on failure.
 *
 * @see Database
 * @see CommandExecutor
 */
public class Schema {

    private final CommandExecutor executor;
    private final Handle sessionHandle;

    /**
     * Creates a Schema bound to the given session handle.
     *
     * @param sessionHandle the session handle owning this schema
     */
    protected Schema(Handle sessionHandle) {
        this.sessionHandle = sessionHandle;
        // Every command in this class runs through an executor bound to the session handle.
        this.executor = new CommandExecutor(sessionHandle);
    }

    /**
     * Adds an existing database to the session.
     *
     * @param name the database name
     * @param path the path to the database
     * @throws FDBException if the database can't be added
     * @see #createDatabase(String, String)
     * @see #deleteDatabase(String)
     */
    public void addDatabase(String name, String path) throws FDBException {
        // A nonzero return means failure, and the code is passed through in the exception.
        Integer responseCode = executor.returnResult(()->ctdbJNI.AddDatabase(sessionHandle.getPointer(), name, path));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't add existing database");
        }
    }

    /**
     * Connects to a database by name.
     *
     * <p>A new database handle is allocated for each call.
     *
     * @param name the database name
     * @return a Database wrapper for the connected database
     * @throws FDBException if the database handle can't be allocated or the database can't be connected to
     * @see Database
     * @see #addDatabase(String, String)
     */
    public Database connectToDatabase(String name) throws FDBException {
        // A non-positive pointer is reported as NOMEMORY whatever the native cause was.
        Long pointer = executor.returnResult(()->ctdbJNI.AllocDatabase(sessionHandle.getPointer()));
        if (pointer > 0L) {
            // The database handle is created with the session handle as its second argument.
            Handle dbHandle = new Handle(pointer, sessionHandle);

            // Connect runs on the new database handle, not the session handle. Only a zero return
            // yields a Database.
            Integer responseCode = executor.returnResult(()->ctdbJNI.Connect(dbHandle.getPointer(), name));
            if (responseCode == 0) {
                return new Database(dbHandle);
            } else {
                throw new FDBException(responseCode, "Can't connect to database");
            }
        } else {
            throw new FDBException(CTDBRET.NOMEMORY.getErrno(), "Can't allocate database handle");
        }
    }

    /**
     * Creates a new database at the specified path.
     *
     * @param name the database name
     * @param path the path where the database will be created
     * @throws FDBException if the database can't be created
     * @see #addDatabase(String, String)
     * @see #dropDatabase(String)
     * @see #deleteDatabase(String)
     */
    public void createDatabase(String name, String path) throws FDBException {
        Integer responseCode = executor.returnResult(()->ctdbJNI.CreateDatabase(sessionHandle.getPointer(), name, path));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't create database");
        }
    }

    /**
     * Deletes a database.
     *
     * @param name the database name
     * @throws FDBException if the database can't be deleted
     * @see #dropDatabase(String)
     * @see #addDatabase(String, String)
     */
    public void deleteDatabase(String name) throws FDBException {
        Integer responseCode = executor.returnResult(() -> ctdbJNI.DeleteDatabase(sessionHandle.getPointer(), name));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't delete database");
        }
    }

    /**
     * Drops a database from the session.
     *
     * @param name the database name
     * @throws FDBException if the database can't be dropped
     * @see #deleteDatabase(String)
     * @see #addDatabase(String, String)
     */
    public void dropDatabase(String name) throws FDBException {
        Integer responseCode = executor.returnResult(() -> ctdbJNI.DropDatabase(sessionHandle.getPointer(), name));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't drop database");
        }
    }

    /**
     * Returns the number of databases in the session.
     *
     * @return the count of databases
     * @throws FDBException if the count can't be retrieved
     * @see #getFirstDatabaseName()
     * @see #getNextDatabaseName()
     * @see #getDatabasePath(String)
     */
    public int getDatabaseCount() throws FDBException {
        return executor.returnResult(() -> ctdbJNI.GetDatabaseCount(sessionHandle.getPointer()));
    }

    /**
     * Returns the path of a database by name.
     *
     * @param name the database name
     * @return the path of the database
     * @throws FDBException if the path can't be retrieved
     * @see #getFirstDatabaseName()
     * @see #getNextDatabaseName()
     * @see #addDatabase(String, String)
     */
    public String getDatabasePath(String name) throws FDBException {
        CommandResult<String> cr = executor.returnResultStr(true, () -> ctdbJNI.FindDatabase(sessionHandle.getPointer(), name));
        // error code 101 is not treated as a failure
        if ((cr.getErrorCode() != 0) && (cr.getErrorCode() != 101)) {
            // Any nonzero code other than 101 throws with that code.
            throw new FDBException(cr.getErrorCode(), "Can't find database");
        } else {
            return cr.getResult();
        }
    }

    /**
     * Returns the name of the first database in the session.
     * Use with {@link #getNextDatabaseName()} to iterate through the databases.
     *
     * @return the name of the first database
     * @throws FDBException if the name can't be retrieved
     * @see #getNextDatabaseName()
     * @see #getDatabaseCount()
     * @see #getDatabasePath(String)
     */
    public String getFirstDatabaseName() throws FDBException {
        // As in getDatabasePath, error 101 does not throw, and the result is handed back as
        // received.
        CommandResult<String> cr = executor.returnResultStr(true, () -> ctdbJNI.FirstDatabase(sessionHandle.getPointer()));
        if ((cr.getErrorCode() != 0) && (cr.getErrorCode() != 101)) {
            throw new FDBException(cr.getErrorCode(), "Can't get first database name");
        } else {
            return cr.getResult();
        }
    }

    /**
     * Returns the name of the next database in the session.
     * Called after {@link #getFirstDatabaseName()} or a previous call to this method.
     *
     * @return the name of the next database
     * @throws FDBException if the name can't be retrieved
     * @see #getFirstDatabaseName()
     * @see #getDatabaseCount()
     * @see #getDatabasePath(String)
     */
    public String getNextDatabaseName() throws FDBException {
        // This object keeps no position of its own, since the native call works only through the
        // session handle. Error 101 does not throw, as in getFirstDatabaseName.
        CommandResult<String> cr = executor.returnResultStr(true, () -> ctdbJNI.NextDatabase(sessionHandle.getPointer()));
        if ((cr.getErrorCode() != 0) && (cr.getErrorCode() != 101)) {
            throw new FDBException(cr.getErrorCode(), "Can't get next database name");
        } else {
            return cr.getResult();
        }
    }
}
