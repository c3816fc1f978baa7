/*
 * Edits the segment list of one index. Segments can be appended or inserted either by field or by
 * raw offset and length, and read or deleted by position, each through one ctdbJNI call on the
 * index handle. Every call that yields a segment goes through createSegment. That method turns the
 * returned native pointer into a Segment whose Handle is parented to this index handle, or throws
 * FDBException.
 */
package com.mitarex.db.client;

import MitaRex.CtreeDb.ctdbJNI;

public class IndexDefinition
{
    private final Handle handle;
    private final CommandExecutor executor;
    
    protected IndexDefinition( Handle idxHandle )
    {
        handle = idxHandle;
        executor = new CommandExecutor( idxHandle );
    }
    
    /**
     * The JSON key, type and size are passed unchanged, alongside the pointer read from the
     * field's own handle.
     */
    public Segment addJSONSegment( Field field, String key, int type, int size )
            throws FDBException
    {
        CommandResult < Long > cr = executor.returnResultLong
        (
                true,
                        () -> ctdbJNI.AddJSONSegment
                        (
                                handle.getPointer(),
                                field.getHandle().getPointer(),
                                key,
                                type,
                                size
                        )
        );
        return createSegment( cr, "Can't add index segment" );

    }
    /**
     * Describes the segment by byte offset and length rather than by a field.
     */
    public Segment addSegment( int offset, int length, int mode ) throws FDBException
    {
        CommandResult< Long > cr = executor.returnResultLong
        (
                true,
                        () -> ctdbJNI.AddSegmentEx
                        (
                                handle.getPointer(),
                                offset,
                                length,
                                mode
                        )
        );
        return createSegment( cr, "Can't add index segment" );
    }
    public Segment addSegment( Field field, int mode ) throws FDBException
    {
        CommandResult < Long > cr = executor.returnResultLong
        (
                true,
                        () -> ctdbJNI.AddSegment
                        (
                                handle.getPointer(),
                                field.getHandle().getPointer(),
                                mode
                        )
        );
        return createSegment( cr, "Can't add index segment" );
    }
    /**
     * Unlike the methods that return a segment, success here is a response code of exactly 0
     * rather than a positive pointer.
     */
    public void deleteSegment( int position ) throws FDBException
    {
        Integer responseCode = executor.returnResult
        (
                        () -> ctdbJNI.DelSegment
                        (
                                handle.getPointer(),
                                position
                        )
        );
        if( responseCode != 0 )
            throw new FDBException( responseCode, "Can't delete index segment" );
    }
    public Segment getSegment( int position ) throws FDBException
    {
        CommandResult < Long > cr = executor.returnResultLong
        (
                true,
                        () -> ctdbJNI.GetSegment
                        (
                                handle.getPointer(),
                                position
                        )
        );
        return createSegment( cr, "Can't get index segment" );
    }
    /**
     * Position selects where the new segment goes in the existing list. This overload and the
     * offset-based one below differ only in how the segment's bytes are described.
     */
    public Segment insertSegment( int position, Field field, int mode )
            throws FDBException
    {
        CommandResult< Long > cr = executor.returnResultLong
        (
                true,
                        () -> ctdbJNI.InsSegment
                        (
                                handle.getPointer(),
                                position,
                                field.getHandle().getPointer(),
                                mode
                        )
        );
        return createSegment( cr, "Can't insert index segment" );
    }
    public Segment insertSegment( int position, int offset, int length, int mode )
            throws FDBException
    {
        CommandResult< Long > cr = executor.returnResultLong
        (
                true,
                        () -> ctdbJNI.InsSegmentEx
                        (
                                handle.getPointer(),
                                position,
                                offset,
                                length,
                                mode
                        )
        );
        return createSegment( cr, "Can't insert index segment" );
    }
    
    /**
     * A pointer greater than 0 counts as success. A pointer of 0 or below throws with the
     * CommandResult's error code, so a result of 0 with error code 0 still throws, carrying code
     * 0. The new Handle names this index handle as its parent.
     */
    private Segment createSegment( CommandResult< Long > cr, String errorMsg ) throws FDBException {
        Long segPtr = cr.getResult();
        if( segPtr > 0 ) {
            Handle segHandle = new Handle( segPtr, handle );
            return new Segment( segHandle );
        }
        throw new FDBException( cr.getErrorCode(), errorMsg );
    }
}
