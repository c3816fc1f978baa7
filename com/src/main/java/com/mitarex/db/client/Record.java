package com.mitarex.db.client;

import MitaRex.CtreeDb.Types.CTDBRET;
import MitaRex.CtreeDb.ctdbJNI;

/**
 * A record of a table, wrapping a native record handle allocated for the
 * table handle it was created from.
 * <p>
 * With this class you can:
 * <p>
 * <code>
 * <ul><li>
 * Clear or reset fields.
 * </li><li>
 * Compare and duplicate records.
 * </li><li>
 * Determine or set that a record is new or dirty.
 * </li><li>
 * Read and set the raw record buffer.
 * </li><li>
 * Access the fields of the record.
 * </li></ul>
 * </code>
 * <p>
 */
public class Record implements AutoCloseable {

    private final CommandExecutor executor;
    private final Handle tblHandle;    
    private Handle handle;
    
    /**
     * The table handle must be non-null before it reaches the CommandExecutor, so a missing table
     * fails with a NOTTABLE error instead of inside the native allocation.
     */
    protected Record(Handle tblHandle) throws FDBException {
        
        if (tblHandle == null)
            throw new FDBException(CTDBRET.NOTTABLE.getErrno(),
                "Invalid table handle");

        CommandExecutor tblExec = new CommandExecutor(tblHandle);
        // AllocRecord signals failure by returning a zero pointer rather than by an error code,
        // which is why the result is tested against 0 below.
        Long recPtr = tblExec.returnResult(() -> 
                ctdbJNI.AllocRecord(tblHandle.getPointer()));        
        
        if (recPtr == 0)
            throw new FDBException(CTDBRET.NOMEMORY.getErrno(),
                "Can't allocate record handle");
        
        // The new record handle is parented to the table handle it was allocated from. The table
        // handle is also kept so fields and result sets can be built from it later.
        Handle recHandle = new Handle(recPtr, tblHandle);
        this.handle = recHandle;
        executor = new CommandExecutor(recHandle);
        this.tblHandle = tblHandle;
    }

    /** Wraps a record handle that is already allocated, such as a duplicate's. */
    private Record(Handle recHandle, Handle tblHandle) {
        this.handle = recHandle;
        this.executor = new CommandExecutor(recHandle);
        this.tblHandle = tblHandle;
    }

    @Override
    public void close() throws Exception {
        if (handle != null)
            executor.run(() ->
                    ctdbJNI.FreeRecord(handle.getPointer()));
        handle = null;
    }
    
    /**
     * Clears all the record fields.
     * 
     * @throws FDBException 
     */
    public void clear() throws FDBException {

        Integer responseCode = executor.returnResult(() ->
                ctdbJNI.ClearRecord(handle.getPointer()));

        if (responseCode != 0)
            throw new FDBException(responseCode, "Can't clear record");
    }

    /**
     * Clones this record and returns the duplicate. 
     * 
     * @return new Record instance, or null if the record couldn't be
     *         duplicated
     * @throws FDBException 
     */
    public Record duplicate() throws FDBException {

        Long pointer = executor.returnResult(() ->
                ctdbJNI.DuplicateRecord(handle.getPointer()));

        // Only a positive pointer counts as a successful duplicate. Zero or a negative value
        // yields null rather than an exception.
        if (pointer > 0) {
            Handle recHandle = new Handle(pointer, this.handle);
            return new Record(recHandle, tblHandle);
        }

        return null;
    }

    @Override
    public boolean equals(Object obj) {
        
        // The identity check returns before any native call is made.
        if (obj == this) 
            return true;
        
        if (!(obj instanceof Record))
            return false;

        Record record = (Record) obj;
        
        try {
            
            // CompareRecords returning 0 means equal. Any other code, or a failed call, is
            // reported as not equal instead of propagating an exception out of equals().
            Integer responseCode = executor.returnResult(() ->
                    ctdbJNI.CompareRecords(this.handle.getPointer(), 
                            record.handle.getPointer()));

            if (responseCode != 0)
                return false;
            
        } catch (FDBException e) {
            return false;
        }

        return true;
    }

    /**
     * Returns the active result set for a record.
     * 
     * @return IndexSearch instance if one was found or null when no result
     *         set is active
     * @throws FDBException 
     */
    public IndexSearch getActiveResultSet() throws FDBException {

        Long pointer = executor.returnResult(() ->
                ctdbJNI.GetActiveResultSet(handle.getPointer()));

        // A non-positive pointer means no result set is active, so null is returned. The result
        // set handle is parented to this record, and the table handle is passed along as well.
        if (pointer > 0) {
            Handle rsHandle = new Handle(pointer, this.handle);
            return new IndexSearch(rsHandle, this.tblHandle);
        }

        return null;
    }

    /**
     * Returns the allocated record memory size.
     * 
     * @return the allocated record memory size
     * @throws FDBException if an exception occurs
     */
    public int getAllocatedSize() throws FDBException {

        return executor.returnResult(() ->
                ctdbJNI.GetRecordSize(handle.getPointer()));
    }

    /**
     * Gets the fields of the Record.
     * 
     * @return fields for this record as a RecordFields instance
     */
    public RecordFields getFields() {
        // No native call is made here. The fields view is built on this record's current handle
        // and its table handle.
        return new RecordFields(handle, tblHandle);
    }

    /**
     * Gets the index key offset of the current record.
     * 
     * @return the index key offset of the current record
     * @throws FDBException if an exception occurs
     */
    public long getIndexPosition() throws FDBException {

        // Success is decided only by the separate error code, never by the returned value, because
        // a position such as 0 cannot by itself signal failure. The same pattern is used for the
        // offset, buffer and row id getters.
        final CommandResult<Long> cr = executor.returnResultAndError(
                () -> ctdbJNI.GetRecordKeyPos(handle.getPointer()));

        final int errorCode = cr.getErrorCode();
        
        if (errorCode == 0)
            return cr.getResult();
        
        throw new FDBException(errorCode, 
                "Can't get record index key offset");
    }

    /**
     * Gets the length of the record.
     * 
     * @return the length of the record
     * @throws FDBException if an exception occurs
     */
    public int getLength() throws FDBException {

        return executor.returnResult(() ->
                ctdbJNI.GetRecordLength(handle.getPointer()));
    }

    /**
     * Returns the current lock state of this record.
     * 
     * @return the current lock state of this record
     * @throws FDBException if an exception occurs
     */
    public int getLockState() throws FDBException {

        return executor.returnResult(() ->
                ctdbJNI.GetRecordLock(handle.getPointer()));
    }

    /**
     * Gets the last known record position in the data file.
     * 
     * @return the last position of the record in the data file
     * @throws FDBException if an exception occurs
     */
    public long getOffset() throws FDBException {

        final CommandResult<Long> cr = executor.returnResultAndError(
                () -> ctdbJNI.GetRecordPos(handle.getPointer()));

        final int errorCode = cr.getErrorCode();
        
        if (errorCode == 0)
            return cr.getResult();
        
        throw new FDBException(errorCode, 
                "Can't get record offset");
    }

    /**
     * Returns a buffer containing a snapshot of the entire data record.
     * 
     * @return buffer with bytes containing a snapshot of data record
     * @throws FDBException if an exception occurs
     */
    public byte[] getRecordBuffer() throws FDBException {

        final CommandResult<byte[]> cr = executor.returnResultAndError(
                () -> ctdbJNI.GetRecordBuffer(handle.getPointer()));

        final int errorCode = cr.getErrorCode();
        
        if (errorCode == 0)
            return cr.getResult();
        
        throw new FDBException(errorCode, 
                "Can't get record buffer");
    }

    /**
     * Gets the row identifier of the record.
     * 
     * @return the unique row identifier of the record.
     * @throws FDBException if an exception occurs
     */
    public long getRowId() throws FDBException {

        final CommandResult<Long> cr = executor.returnResultAndError(
                () -> ctdbJNI.GetRowid(handle.getPointer()));

        final int errorCode = cr.getErrorCode();
        
        if (errorCode == 0)
            return cr.getResult();
        
        throw new FDBException(errorCode, 
                "Can't get record row id");
    }

    /**
     * Returns whether the record has been flagged as modified.
     * 
     * @return true if the record has been flagged as modified.
     * @throws FDBException if an exception occurs
     */
    public boolean isDirty() throws FDBException {

        // The native flag is returned as is, with no separate error check.
        return executor.returnResult(() ->
                ctdbJNI.IsEditedRecord(handle.getPointer()));
    }

    /**
     * Returns whether the record has been flagged as newly added.
     * 
     * @return true if the record has been flagged as newly added.
     * @throws FDBException if an exception occurs
     */
    public boolean isNew() throws FDBException {

        return executor.returnResult(() ->
                ctdbJNI.IsNewRecord(handle.getPointer()));
    }

    /**
     * Re-reads the record contents.
     * 
     * @throws FDBException if an exception occurs
     */
    public void refresh() throws FDBException {

        final Integer responseCode = executor.returnResult(() ->
                ctdbJNI.ReadRecord(handle.getPointer()));

        if (responseCode != 0)
            throw new FDBException(responseCode, "Can't refresh record");
    }

    /**
     * Resets the record.
     * 
     * @throws FDBException if an exception occurs
     */
    public void reset() throws FDBException {

        Integer responseCode = executor.returnResult(() ->
                ctdbJNI.ResetRecord(handle.getPointer()));

        if (responseCode != 0)
            throw new FDBException(responseCode, "Can't reset record");
    }

    /**
     * Marks a record as (not) modified.
     * 
     * @param flag true to flag the record as modified
     * @throws FDBException if an exception occurs
     */
    public void setDirty(boolean flag) throws FDBException {

        Integer responseCode = executor.returnResult(() ->
                ctdbJNI.SetEditedRecord(handle.getPointer(), flag));

        if (responseCode != 0)
            throw new FDBException(responseCode, "Can't set record dirty flag");
    }

    /**
     * Marks a record as (not) new.
     * 
     * @param flag true to flag the record as new
     * 
     * @throws FDBException if an exception occurs
     */
    public void setNew(boolean flag) throws FDBException {

        Integer responseCode = executor.returnResult(() ->
                ctdbJNI.SetNewRecord(handle.getPointer(), flag));

        if (responseCode != 0)
            throw new FDBException(responseCode, "Can't set record new flag");
    }

    /**
     * This function sets the raw record contents to the specified value,
     * specified by the supplied buffer bytes.
     * 
     * @param buffer
     * @throws FDBException if an exception occurs
     */
    public void setRecordBuffer(byte[] buffer) throws FDBException {

        final Integer responseCode = executor.returnResult(() -> 
                ctdbJNI.SetRecordBuffer(handle.getPointer(), buffer));

        if (responseCode != 0)
            throw new FDBException(responseCode, "Can't set record buffer");
    }

    /**
     * Unlocks the record.
     * 
     * @throws FDBException if an exception occurs
     */
    public void unlockRecord() throws FDBException {

        Integer responseCode = executor.returnResult(() ->
                ctdbJNI.UnlockRecord(handle.getPointer()));

        if (responseCode != 0)
            throw new FDBException(responseCode, "Can't unlock record");
    }

    /**
     * Gets the batch operations of this record.
     * 
     * @return a RecordBatch on this record's handle
     */
    public RecordBatch getBatch() {
        return new RecordBatch(handle);
    }

    /**
     * Returns null once close() has run.
     */
    protected Handle getHandle() {
        return handle;
    }
    
}
