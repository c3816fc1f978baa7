/*
 * Walks a table's records through a record set on a private, cleared Record bound to a default
 * index picked by name or position. The constructors store a key length. getCursor switches the
 * native record set on with that length and wraps the same record in a Cursor. isActive reports
 * the record set's state from the native side, and close releases the record.
 */
package com.mitarex.db.client;

import MitaRex.CtreeDb.ctdbJNI;

public class IndexPartialMatch implements AutoCloseable
{
    private final CommandExecutor executor;
    private final Record record;
    /**
     * Length passed to RecordSetOn by getCursor. It stays 0 when only the table-handle constructor
     * is used, and it is assigned only after setIndex succeeds.
     */
    private int keyLen;
    
    protected IndexPartialMatch( Handle tblHandle ) throws FDBException
    {
        record = new Record( tblHandle );
        record.clear();
        executor = new CommandExecutor( tblHandle );
    }

    protected IndexPartialMatch( Handle tblHandle, String indexName, int keyLen )
            throws FDBException {
        this(tblHandle);
        setIndex(indexName);
        this.keyLen = keyLen;
    }

    protected IndexPartialMatch( Handle tblHandle, int indexPos, int keyLen ) throws FDBException
    {
        this( tblHandle );
        setIndex( indexPos );
        this.keyLen = keyLen;
    }
    
    @Override
    public void close() throws Exception
    {
        record.close();
    }

    /**
     * Calls RecordSetOn on every invocation before building the Cursor, so a failed activation
     * throws and no Cursor is created. The Cursor shares this object's record.
     */
    public Cursor getCursor() throws FDBException {
        activate(keyLen);
        return new Cursor(record);
    }

    public RecordFields getFields()
    {
        return record.getFields();
    }

    public boolean isActive() throws FDBException
    {
        return executor.returnResult
        (
                        () -> ctdbJNI.IsRecordSetOn
                        (
                                record.getHandle().getPointer()
                        )
        );
    }

    /**
     * The parameter shadows the field, so the value that getCursor passes in is the one that
     * reaches the native call.
     */
    private void activate( int keyLen ) throws FDBException
    {
        Integer responseCode
                = executor.returnResult
                (
                                () -> ctdbJNI.RecordSetOn
                                (
                                        record.getHandle().getPointer(),
                                        keyLen
                                )
                );
        if( responseCode != 0 )
            throw new FDBException( responseCode, "Can't activate record set" );
    }
    private void deactivate() throws FDBException
    {
        Integer responseCode
                = executor.returnResult
                (
                                () -> ctdbJNI.RecordSetOff
                                (
                                        record.getHandle().getPointer()
                                )
                );
        if( responseCode != 0 )
            throw new FDBException( responseCode, "Can't deactivate record set" );
    }

    /**
     * Any nonzero response throws, so the calling constructor does not finish and keyLen is never
     * assigned.
     */
    private void setIndex( int position ) throws FDBException
    {
        Integer responseCode
                = executor.returnResult
                (
                                () -> ctdbJNI.SetDefaultIndex
                                (
                                        record.getHandle().getPointer(),
                                        position
                                )
                );
        if( responseCode != 0 )
            throw new FDBException( responseCode, "Can't set the default index via number" );
    }

    private void setIndex( String name ) throws FDBException
    {
        Integer responseCode
                = executor.returnResult
                (
                                () -> ctdbJNI.SetDefaultIndexByName
                                (
                                        record.getHandle().getPointer(),
                                        name
                                )
                );
        if( responseCode != 0 )
            throw new FDBException( responseCode, "Can't set the default index via name" );
    }
}
