/*
 * Issues lock calls on a native handle, each inside a pre()/post() pair and only while the engine
 * is valid.
 */
package com.mitarex.db.client;

import MitaRex.CtreeDb.Engine;
import MitaRex.CtreeDb.ctdbJNI;

public class LockManager
{
    private final Handle handle;
    
    public LockManager( Handle handle )
    {
            this.handle = handle;
    }
    
    /**
     * When the engine is invalid or pre() fails, the lock is skipped without any error. Otherwise
     * post() runs before a nonzero response is thrown.
     */
    public void lock( int mode )
            throws FDBException
    {
            if( Engine.isValid() && handle.pre() )
            {	
                    int responseCode = ctdbJNI.Lock( handle.getPointer(), mode );
                    handle.post();
                    if( responseCode != 0 )
                            throw new FDBException( responseCode, "Lock failed" );
            }
    }
    
    /**
     * Unlocks by requesting lock mode 0.
     */
    public void unlock()
            throws FDBException
    {
            lock( 0 );
    }

    public boolean isLockActive()
    {
            if( Engine.isValid() && handle.pre() )
            {
                    boolean lockActive = ctdbJNI.IsLockActive( handle.getPointer() );
                    handle.post();
                    return lockActive;
            }
            // Both this false and the 0 in getLockMode stand in when the handle is unavailable, so
            // they cannot be told apart from real native answers.
            return false;		
    }

    public int getLockMode()
    {
            if( Engine.isValid() && handle.pre() )
            {
                    int lockMode = ctdbJNI.GetLockMode( handle.getPointer() );
                    handle.post();
                    return lockMode;
            }
            return 0;		
    }
}
