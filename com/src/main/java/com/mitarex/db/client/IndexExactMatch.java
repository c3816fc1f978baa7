/*
 * Runs exact-match lookups on a table through a private Record. The record is cleared on
 * construction, and two of the constructors bind it to a default index chosen by name or by
 * position. find(mode) searches with the record's current contents, find(key, mode) searches with
 * a given key, and createTargetKey builds such a key from the record. The key-based methods call
 * ctdbJNI directly inside a pre()/post() pair on the record's handle and size keys by the default
 * index's key length. close releases the record.
 */
package com.mitarex.db.client;

import MitaRex.CtreeDb.Engine;
import MitaRex.CtreeDb.Types.CTDBRET;
import MitaRex.CtreeDb.ctdbJNI;

public class IndexExactMatch implements AutoCloseable
{
    private final CommandExecutor executor;
    private final Record record;

    /**
     * The table handle drives both the executor and the record, so index selection and lookups act
     * on the same native record.
     */
    protected IndexExactMatch( Handle tblHandle ) throws FDBException
    {
        executor = new CommandExecutor( tblHandle );
        record = new Record( tblHandle );
        // The record is cleared before any default index is set.
        record.clear();
    }
    protected IndexExactMatch( Handle tblHandle, String indexName )
            throws FDBException
    {
        this( tblHandle );
        setIndex( indexName );
    }
    protected IndexExactMatch( Handle tblHandle, int indexPos )
            throws FDBException
    {
        this( tblHandle );
        setIndex( indexPos );
    }

    @Override
    public void close() throws Exception
    {
        record.close();
    }

    /**
     * These fields belong to the same record that the find methods search with and return.
     */
    public RecordFields getFields()
    {
        return record.getFields();
    }

    /**
     * Returns null without calling any native function when the engine is invalid or pre() fails,
     * and returns null after post() when the default index pointer is 0. Otherwise the target
     * array is sized to the index key length, say 12 bytes, and filled by BuildTargetKey. post()
     * runs before the response is checked, so even a failed build releases the handle before
     * FDBException is thrown.
     */
    public byte[] createTargetKey( int mode ) throws FDBException
    {
        if( Engine.isValid() && record.getHandle().pre())
        {
            int idxNum = ctdbJNI.GetDefaultIndex( record.getHandle().getPointer() );
            long pointer = ctdbJNI.GetIndex
                    (
                            record.getHandle().getPointer(),
                            idxNum
                    );
            if( pointer != 0 )
            {
                Handle idxHandle = new Handle( pointer, record.getHandle() );
                int keyLen = ctdbJNI.GetIndexKeyLength( idxHandle.getPointer() );
                byte[] target = new byte[keyLen];
                int responseCode
                        = ctdbJNI.BuildTargetKey
                        (
                                record.getHandle().getPointer(),
                                target,
                                mode
                        );
                record.getHandle().post();
                if( responseCode == CTDBRET.OK.getErrno() )
                    return target;
                throw new FDBException( responseCode, "Can't build target key" );
            }
            // Reached only when the index pointer is 0; it balances the pre() that succeeded
            // above.
            record.getHandle().post();
        }
        return null;
    }

    /**
     * Searches with the record's current contents. A response of 0 returns this object's own
     * record, the same instance on every call, 101 returns null, and any other response throws.
     */
    public Record find( int mode ) throws FDBException
    {
        Integer responseCode = executor.returnResult
                (
                        () -> ctdbJNI.FindRecord
                        (
                                record.getHandle().getPointer(),
                                mode
                        )
                );
        switch( responseCode )
        {
            case 0:
                return record;
            case 101:
                return null;
            default:
                throw new FDBException( responseCode, "Can't get previous table record" );
        }
    }
    /**
     * Null is returned both when the search answers 101 and when the engine, the handle or the
     * default index is unavailable, so the return value alone cannot tell these cases apart.
     */
    public Record find( byte[] key, int mode ) throws FDBException
    {
        if( Engine.isValid() && record.getHandle().pre() )
        {
            int idxNum = ctdbJNI.GetDefaultIndex( record.getHandle().getPointer() );
            long pointer = ctdbJNI.GetIndex
            (
                    record.getHandle().getPointer(),
                    idxNum
            );
            if( pointer != 0 )
            {
                try
                {
                    Handle idxHandle = new Handle( pointer, record.getHandle() );
                    int keyLen = ctdbJNI.GetIndexKeyLength( idxHandle.getPointer() );
                    // A key shorter than the index key length, say 8 bytes against 12, is rejected
                    // with ARGSMALL before any native search. Longer keys are passed through.
                    if( key.length < keyLen )
                        throw new FDBException( CTDBRET.ARGSMALL.getErrno(), "Can't find record" );
                    int responseCode
                            = ctdbJNI.FindTarget
                            (
                                    record.getHandle().getPointer(),
                                    key,
                                    mode
                            );
                    switch( responseCode )
                    {
                        case 0:
                            return record;
                        case 101:
                            return null;
                        default:
                            throw new FDBException( responseCode, "Can't find record" );
                    }
                }
                finally
                {
                    // Runs post() on every exit from the try, including both returns and both
                    // throws.
                    record.getHandle().post();
                }
            }
            // Reached only when the index pointer is 0; the finally block covers every other path.
            record.getHandle().post();
        }
        return null;
    }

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
    /**
     * Selects the default index by name. Any response other than CTDBRET.OK's errno throws. Later
     * key building and searches use the index chosen here.
     */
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
        if( responseCode == CTDBRET.OK.getErrno() )
            return;
        throw new FDBException( responseCode, "Can't set the default index via name" );
    }
}
