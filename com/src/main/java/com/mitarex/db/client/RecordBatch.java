package com.mitarex.db.client;

import MitaRex.CtreeDb.Engine;
import MitaRex.CtreeDb.Types.CTDBRET;

/**
 * A thin wrapper over the Engine batch calls for one handle. Every call goes straight to Engine
 * with that handle, and no null check is made here.
 */
public class RecordBatch {

    private final Handle handle;

    public RecordBatch(Handle handle) {
        this.handle = handle;
    }

    /**
     * Returns the count of records loaded in the current batch.
     * 
     * @return int containing the count of records loaded in the current batch
     */
    public int BatchLoaded() {
        // Counter and state queries return the Engine value unchanged, with no error check.
        return Engine.BatchLoaded(handle);
    }

    /**
     * Returns the count of records locked by the current batch.
     * 
     * @return int containing the count of records locked by the current batch
     */
    public int BatchLocked() {
        return Engine.BatchLocked(handle);
    }

    /**
     * Returns the total count of records of the current batch.
     * 
     * @return int containing the total count of records of the current batch
     */
    public int BatchTotal() {
        return Engine.BatchTotal(handle);
    }
    
    /**
     * Returns the batch mode. 
     * 
     * @return int containing batch mode value
     */
    public int BatchMode() {
        return Engine.BatchMode(handle);
    }

    /**
     * Returns the state of batch activity. 
     * 
     * @return true if batch operation is active; otherwise false
     */
    public boolean IsBatchActive() {
        return Engine.IsBatchActive(handle);
    }

    /**
     * Ends the current batch operation.
     * 
     * @throws FDBException
     */
    public void EndBatch() throws FDBException {
        // Any code other than OK is turned into an FDBException that carries the native error
        // code.
        int eRet = Engine.EndBatch(handle);
        if( eRet != CTDBRET.OK.getErrno() ) {
            throw new FDBException(eRet,"CTRecord.EndBatch failed");
        }
    }

    /**
     * Inserts the current record as part of the batch.
     * 
     * @throws FDBException
     */
    public void InsertBatch() throws FDBException {
        int eRet = Engine.InsertBatch(handle);
        if( eRet != CTDBRET.OK.getErrno() ) {
            throw new FDBException(eRet,"CTRecord.InsertBatch failed");
        }
    }

    /**
     * Moves to the next record of the batch.
     * 
     * @throws FDBException
     */
    public void NextBatch() throws FDBException {
        // This method throws on every non-OK code, including the one that only marks the end of
        // the batch. Use NextInBatch to loop until the batch is exhausted.
        int eRet = Engine.NextBatch(handle);
        if( eRet != CTDBRET.OK.getErrno() ) {
            throw new FDBException(eRet,"CTRecord.NextBatch failed");
        }
    }

    /**
     * Moves to the next record of the batch.
     * <p>
     * Returns true if okay, and false if no more records were found
     * 
     * @return boolean: true on success, false if no more records
     * @throws FDBException
     */
    public boolean NextInBatch() throws FDBException {
        // This is the same native call as NextBatch, but reaching the end of the batch yields
        // false instead of an exception, so callers can loop while this returns true.
        int eRet = Engine.NextBatch(handle);
        boolean Retval = false;
        if( eRet == CTDBRET.OK.getErrno() ) {
            Retval = true;
        } else if( eRet != 428 ) { // 428 ends the batch without an error
            throw new FDBException(eRet,"CTRecord.NextInBatch failed"); 
        }
        return Retval;
    }

    /**
     * Enables batch mode with the given mode, using 0 for the target and
     * buffer lengths.
     * 
     * @param mode - batch mode to use
     * @throws FDBException
     */
    public void SetBatch(int mode) throws FDBException {
        // Delegates with 0 for both the target length and the buffer length.
        SetBatch(mode, 0, 0);
    }
    
    /**
     * Enables batch mode with the given mode and lengths.
     * 
     * @param mode - batch mode to use
     * @param targetLen - target length of the batch
     * @param bufferLen - buffer length of the batch
     * @throws FDBException
     */
    public void SetBatch(int mode, int targetLen, int bufferLen) throws FDBException {
        int eRet = Engine.SetBatch(handle, mode, targetLen, bufferLen);
        if( eRet != CTDBRET.OK.getErrno() ) {
            throw new FDBException(eRet,"CTRecord.SetBatch failed");
        }
    }

}
