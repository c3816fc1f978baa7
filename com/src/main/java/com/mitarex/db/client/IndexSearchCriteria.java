/*
 * Wraps one native result set criteria handle so that its low and high values can be replaced
 * through UpdateCriteria. free drops the handle, after which getHandle returns null.
 */
package com.mitarex.db.client;

import MitaRex.CtreeDb.ctdbJNI;

public class IndexSearchCriteria
{
    private final CommandExecutor executor;
    private Handle handle;
    
    protected IndexSearchCriteria( Handle rscHandle )
    {
        handle = rscHandle;
        executor = new CommandExecutor( rscHandle );
    }
    public void free()
    {
        handle = null;
    }
    public void update( String lowValue, String highValue )
    {
        executor.run
        (
                () -> ctdbJNI.UpdateCriteria
                (
                        handle.getPointer(),
                        lowValue,
                        highValue
                )
        );
    }
    
    public Handle getHandle()
    {
        return handle;
    }
}
