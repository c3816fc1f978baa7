package com.mitarex.db.client;

import MitaRex.CtreeDb.Engine;
import MitaRex.CtreeDb.ctdbJNI;

/**
 * The transaction manager is responsible for direct database transaction
 * management commands.
 */
public class TransactionManager {
    /**
     * Both fields share one session handle. The keep-lock methods use the handle directly, and
     * everything else goes through the executor.
     */
    private final CommandExecutor executor;
    private final Handle sessionHandle;

    /**
     * Construct a new Transaction Manager with the specified session
     * 
     * @param sessionHandle The session handle
     */
    protected TransactionManager(Handle sessionHandle) {
        // Protected, so instances are created from this package or a subclass.
        this.sessionHandle = sessionHandle;
        this.executor = new CommandExecutor(sessionHandle);
    }

    /**
     * Get the session keep lock mode
     * 
     * @return The keep lock mode
     */
    public int getKeepLockMode() {
        int keepLockMode = 0;

        // Returns 0 without an error when the engine is invalid or pre() fails, so 0 also stands
        // for "unavailable".
        if (Engine.isValid()) {
            if (this.sessionHandle.pre()) {
                keepLockMode = ctdbJNI.GetKeepLock(this.sessionHandle.getPointer());
                this.sessionHandle.post();
            }
        }
        return keepLockMode;
    }

    /**
     * Set the keep lock mode for the session
     * 
     * @param lockMode The keep lock mode
     * @throws FDBException Thrown on error
     */
    public void setKeepLockMode(int lockMode) throws FDBException {
        // Does nothing, and throws nothing, when the engine or handle is unavailable.
        if (Engine.isValid()) {
            if (this.sessionHandle.pre()) {
                int responseCode = ctdbJNI.SetKeepLock(this.sessionHandle.getPointer(), lockMode);

                // post() precedes the check so the handle is released before any exception is
                // thrown.
                this.sessionHandle.post();
                if (responseCode != 0) {
                    throw new FDBException(responseCode, "Can't set keep lock mode");
                }
            }
        }
    }

    /**
     * Abort an ongoing transaction.
     * 
     * @throws FDBException Thrown on error
     */
    public void abort() throws FDBException {
        // Status-code rule for the transaction commands: 0 means success, and any other code is
        // thrown as FDBException carrying that code.
        int responseCode = this.executor.returnResult(() -> ctdbJNI.Abort(this.sessionHandle.getPointer()));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't abort transaction");
        }
    }

    /**
     * Begin the session transaction.
     * 
     * @throws FDBException Thrown on error
     */
    public void begin() throws FDBException {
        int responseCode = this.executor.returnResult(() -> ctdbJNI.Begin(this.sessionHandle.getPointer()));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't begin transaction");
        }
    }

    /**
     * Clear any previous save point that may have been set.
     * 
     * @throws FDBException Thrown on error
     */
    public void clearSavePoint() throws FDBException {
        int responseCode = this.executor.returnResult(() -> ctdbJNI.ClearSavePoint(this.sessionHandle.getPointer()));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't clear save point");
        }
    }

    /**
     * Commit the ongoing transaction.
     * 
     * @throws FDBException Thrown on error
     */
    public void commit() throws FDBException {
        int responseCode = this.executor.returnResult(() -> ctdbJNI.Commit(this.sessionHandle.getPointer()));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't commit transaction");
        }
    }

    /**
     * Upsert a record inside a transaction and commit.
     * 
     * @param table  The table to upsert
     * @param record The record to upsert
     * @throws FDBException Thrown on error
     */
    public void upsertRecord(Table table, Record record) throws FDBException {
        // Order matters: begin, upsert, then commit. If upsertRecord or commit throws, no abort is
        // issued here, so the transaction stays open and the caller has to abort it.
        begin();
        table.upsertRecord(record);
        commit();
    }

    /**
     * Get the Transaction mode of the session.
     * 
     * @return The Transaction mode
     * @throws FDBException Thrown on error
     */
    public int getTransactionMode() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.GetTransactionMode(this.sessionHandle.getPointer()));
    }

    /**
     * Check if auto commit is set.
     * 
     * @return True if auto commit is set
     * @throws FDBException Thrown on error
     */
    public boolean isAutoCommit() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.GetAutoCommit(this.sessionHandle.getPointer()));
    }

    /**
     * Check if a transaction is active in the session.
     * 
     * @return True if a transaction is active
     * @throws FDBException Thrown on error
     */
    public boolean isTransActive() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.IsTransActive(this.sessionHandle.getPointer()));
    }

    /**
     * Prepare the transaction for commit.
     * 
     * @throws FDBException Thrown on error
     */
    public void prepare() throws FDBException {
        int responseCode = this.executor.returnResult(() -> ctdbJNI.PrepareCommit(this.sessionHandle.getPointer()));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't prepare transaction");
        }
    }

    /**
     * Restore a previous save point.
     * 
     * @param savePoint The save point to restore
     * @throws FDBException Thrown on error
     */
    public void restoreSavePoint(int savePoint) throws FDBException {
        // savePoint is meant to be a value returned earlier by setSavePoint.
        int responseCode = this.executor.returnResult(() -> ctdbJNI.RestoreSavePoint(this.sessionHandle.getPointer(), savePoint));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't restore save point");
        }
    }

    /**
     * Set auto commit mode.
     * 
     * @param enabled Sets whether auto commit is enabled
     * @throws FDBException Thrown on error
     */
    public void setAutoCommit(boolean enabled) throws FDBException {
        int responseCode = this.executor.returnResult(() -> ctdbJNI.SetAutoCommit(this.sessionHandle.getPointer(), enabled));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set auto commit");
        }
    }

    /**
     * Set a save point in the session.
     * 
     * @return The save point value
     * @throws FDBException Thrown on error
     */
    public int setSavePoint() throws FDBException {
        CommandResult<Integer> cr = this.executor.returnResultInt(true, () -> ctdbJNI.SetSavePoint(this.sessionHandle.getPointer()));
        // A save point of 0 is treated as failure, and the exception carries the error code the
        // executor captured. Any nonzero value is returned for later use with restoreSavePoint.
        int savePoint = cr.getResult();

        if (savePoint != 0) {
            return savePoint;
        } else {
            throw new FDBException(cr.getErrorCode(), "Can't set save point");
        }
    }

    /**
     * Set the transaction mode of the session.
     * 
     * @param mode The transaction mode
     * @throws FDBException Thrown on error
     */
    public void setTransactionMode(int mode) throws FDBException {
        int responseCode = this.executor.returnResult(() -> ctdbJNI.SetTransactionMode(this.sessionHandle.getPointer(), mode));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set transaction mode");
        }
    }
}
