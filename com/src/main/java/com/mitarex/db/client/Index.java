/*
 * Wraps one native index handle and exposes its properties as getters and setters, each passing
 * the handle's pointer to a single ctdbJNI call through a CommandExecutor bound to that same
 * handle. Plain getters return whatever the executor yields. Getters that read a CommandResult
 * throw FDBException whenever its error code is nonzero and otherwise return its value. Setters
 * treat any nonzero native response as failure and throw with that code. Nothing is cached, so
 * every call reads or writes the native index directly.
 */
package com.mitarex.db.client;

import MitaRex.CtreeDb.ctdbJNI;

public class Index
{
    /**
     * Built once over the index handle, so every native call in this class goes through the same
     * executor.
     */
    private final CommandExecutor executor;
    /**
     * Its pointer is passed to every native call here, and it is shared with each IndexDefinition
     * made by getDefinition.
     */
    private final Handle handle;

    /**
     * Creates an index wrapper for the given handle
     *
     * @param idxHandle Index object pointer
     */
    protected Index( Handle idxHandle )
    {
        handle = idxHandle;
        executor = new CommandExecutor( idxHandle );
    }

    /**
     * Returns a fresh IndexDefinition on every call. All of them share this index's handle, so
     * segment changes made through any of them act on the same native index.
     */
    public IndexDefinition getDefinition()
    {
        return new IndexDefinition( handle );
    }

    /**
     * Passes the executor's result straight through. Unlike getFileNumber, this method examines no
     * error code itself.
     */
    public boolean getDuplicateFlag() throws FDBException
    {
        return executor.returnResult(
                () -> ctdbJNI.GetIndexDuplicateFlag
                (
                        handle.getPointer()
                ) );
    }

    public char getEmptyChar() throws FDBException
    {
        return executor.returnResult(
                () -> ctdbJNI.GetIndexEmptyChar
                (
                        handle.getPointer()
                ) );
    }

    /**
     * Calls returnResultInt with false and then checks the error code here. An error code of 0
     * returns the number. Any other code, say 5, raises FDBException carrying 5, and the returned
     * number is never looked at.
     */
    public int getFileNumber() throws FDBException
    {
        CommandResult < Integer > cr = executor.returnResultInt
        (
                false,
                                () -> ctdbJNI.GetIdxno
                                (
                                        handle.getPointer()
                                )
        );
        int errorCode = cr.getErrorCode();
        if( errorCode == 0 )
            return cr.getResult();
        throw new FDBException( errorCode, "Can't get index file number" );
    }

    public String getFilename() throws FDBException
    {
        return executor.returnResult(
                                () -> ctdbJNI.GetIndexFilename
                                (
                                        handle.getPointer()
                                ) );
    }

    public int getKeyLength() throws FDBException
    {
        return executor.returnResult(
                                () -> ctdbJNI.GetIndexKeyLength
                                (
                                        handle.getPointer()
                                ) );
    }

    /**
     * Any key type, 0 included, is returned as it is; a native error raises FDBException carrying
     * its code.
     */
    public int getKeyType() throws FDBException
    {
        CommandResult< Integer > cr
                = executor.returnResultAndError(
                                () -> ctdbJNI.GetIndexKeyType
                                (
                                        handle.getPointer()
                                ) );
        if( cr.getErrorCode() == 0 )
            return cr.getResult();
        throw new FDBException( cr.getErrorCode(), "Can't get index key type" );
    }

    public String getName() throws FDBException
    {
        return executor.returnResult(
                                () -> ctdbJNI.GetIndexName
                                (
                                        handle.getPointer()
                                ) );
    }

    public boolean getNullFlag() throws FDBException
    {
        return executor.returnResult(
                                () -> ctdbJNI.GetIndexNullFlag
                                (
                                        handle.getPointer()
                                ) );
    }

    /**
     * Success is decided by the CommandResult's error code alone, not by the index number it
     * holds.
     */
    public int getNumber() throws FDBException
    {
        CommandResult < Integer > cr = executor.returnResultAndError(
                                () -> ctdbJNI.GetIndexNbr(
                                        handle.getPointer()
                                ) );
        int errorCode = cr.getErrorCode();
        if( errorCode == 0 )
            return cr.getResult();
        throw new FDBException( errorCode, "Can't get index number" );
    }

    public int getSegmentCount() throws FDBException
    {
        return executor.returnResult(
                                () -> ctdbJNI.GetIndexSegmentCount
                                (
                                        handle.getPointer()
                                ) );
    }

    public int getStatus() throws FDBException
    {
        return executor.returnResult(
                                () -> ctdbJNI.GetIndexStatus
                                (
                                        handle.getPointer()
                                ) );
    }

    public boolean getTemporaryFlag() throws FDBException
    {
        return executor.returnResult(
                                () -> ctdbJNI.GetIndexTemporaryFlag
                                (
                                        handle.getPointer()
                                ) );
    }

    /**
     * Takes two native calls. The index name is read first and handed to GetIndexUID, so if
     * reading the name fails, its FDBException is raised before any UID lookup is tried.
     */
    public long getUID() throws FDBException
    {
        String name = getName();
        CommandResult < Long > cr = executor.returnResultAndError
        (
                                () -> ctdbJNI.GetIndexUID
                                (
                                        handle.getPointer(),
                                        name
                                )
        );
        int errorCode = cr.getErrorCode();
        if( errorCode == 0 )
            return cr.getResult();
        throw new FDBException( errorCode, "Can't get index UID" );
    }

    public void setDuplicateFlag( boolean allowDuplicates ) throws FDBException
    {
        // The Integer from the executor is unboxed and only 0 counts as success. Any other value,
        // positive or negative, becomes the code of the thrown FDBException. The setters below
        // follow the same rule.
        Integer responseCode = executor.returnResult
                (
                                () -> ctdbJNI.SetIndexDuplicateFlag
                                (
                                        handle.getPointer(),
                                        allowDuplicates
                                )
                );
        if( responseCode != 0 )
            throw new FDBException( responseCode, "Can't set index duplicate flag" );
    }

    public void setEmptyChar( char emptyChar ) throws FDBException
    {
        Integer responseCode = executor.returnResult
                (
                                () ->
                                ctdbJNI.SetIndexEmptyChar( handle.getPointer(), emptyChar )
                );
        if( responseCode != 0 )
            throw new FDBException( responseCode, "Can't set index empty character" );
    }

    /**
     * The path and the name are passed as given in one native call; nothing here joins or checks
     * them.
     */
    public void setFilename( String path, String name ) throws FDBException
    {
        Integer responseCode = executor.returnResult
                (
                                () ->
                                ctdbJNI.SetIndexFilename( handle.getPointer(), path, name )
                );
        if( responseCode != 0 )
            throw new FDBException( responseCode, "Can't set index file name" );
    }

    /**
     * The type goes to the native call without any check here.
     */
    public void setKeyType( int type ) throws FDBException
    {
        Integer responseCode = executor.returnResult
                (
                                () ->
                                ctdbJNI.SetIndexKeyType( handle.getPointer(), type )
                );
        if( responseCode != 0 )
            throw new FDBException( responseCode, "Can't set index key type" );
    }

    public void setName( String name ) throws FDBException
    {
        Integer responseCode = executor.returnResult
                (
                                () -> ctdbJNI.SetIndexName( handle.getPointer(), name )
                );
        if( responseCode != 0 )
            throw new FDBException( responseCode, "Can't set index name" );
    }

    public void setNullFlag( boolean allowNull ) throws FDBException
    {
        Integer responseCode = executor.returnResult
                (
                                () ->
                                ctdbJNI.SetIndexNullFlag( handle.getPointer(), allowNull )
                );
        if( responseCode != 0 )
            throw new FDBException( responseCode, "Can't set index null flag" );
    }

    public void setTemporaryFlag( boolean temp ) throws FDBException
    {
        Integer responseCode = executor.returnResult
                (
                                () -> ctdbJNI.SetIndexTemporaryFlag( handle.getPointer(), temp )
                );
        if( responseCode != 0 )
            throw new FDBException( responseCode, "Can't set index temporary flag" );
    }
}
