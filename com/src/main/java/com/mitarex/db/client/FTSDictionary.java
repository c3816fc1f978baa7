/*
 * Sets options on a native full-text index dictionary; it does nothing when the engine is invalid
 * or pre() fails, and a non-OK response raises FDBException.
 */
package com.mitarex.db.client;

import MitaRex.CtreeDb.Engine;
import MitaRex.CtreeDb.Types.CTDBRET;
import MitaRex.CtreeDb.ctdbJNI;

public class FTSDictionary {

    private final Handle handle;

    public FTSDictionary(Handle handle) {
        this.handle = handle;
    }

    public void setOption(int option, String strValue, int intValue) throws FDBException {
        if (Engine.isValid()) {
            if (handle.pre()) {
                int responseCode = ctdbJNI.SetFTIDictOption(handle.getPointer(), option, strValue, intValue);
                // The handle is released before the response is checked, so it is freed even when
                // the exception follows.
                handle.post();
                if (responseCode != CTDBRET.OK.getErrno()) {
                    throw new FDBException(responseCode, "Can't set full text index dictionary option");
                }
            }
        }
    }

}
