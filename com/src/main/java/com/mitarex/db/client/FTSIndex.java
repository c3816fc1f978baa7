/*
 * Reads and changes a native full-text index through a Handle shared with the fields it hands out.
 * Each method checks Engine.isValid() and handle.pre(), makes one ctdbJNI call, then calls
 * handle.post(), inside a finally block wherever an exception can come between them. When either
 * guard fails, the method does nothing and returns null or 0, so a skipped call looks like a real
 * empty result. Each getter has its own failure signal and then reads the cause with GetError
 * while the handle is still held.
 */
package com.mitarex.db.client;

import MitaRex.CtreeDb.Engine;
import MitaRex.CtreeDb.Types.CTDBRET;
import MitaRex.CtreeDb.ctdbJNI;

public class FTSIndex {

    private final Handle handle;

    public FTSIndex(Handle handle) {
        this.handle = handle;
    }

    /**
     * The field is identified by the native pointer from Field.getHandle(), and post() runs before
     * the response check.
     */
    public void addField(Field field, int mode) throws FDBException {
        if (Engine.isValid()) {
            if (handle.pre()) {
                int responseCode = ctdbJNI.AddFTIField(handle.getPointer(), field.getHandle().getPointer(), mode);
                handle.post();
                if (responseCode != CTDBRET.OK.getErrno()) {
                    throw new FDBException(responseCode, "Can't add field to full text index");
                }
            }
        }
    }

    public Field getField(int fieldNumber) throws FDBException {
        if (Engine.isValid()) {
            if (handle.pre()) {
                try {
                    long pointer = ctdbJNI.GetFTIField(handle.getPointer(), fieldNumber);
                    // A zero pointer is the failure signal; any other value becomes a new Field.
                    if (pointer == 0) {
                        int errorCode = ctdbJNI.GetError(handle.getPointer());
                        throw new FDBException(errorCode, "Can't get field of full text index");
                    } else {
                        // The child handle copies this handle's owner and semaphore, so the
                        // field's native calls lock the same semaphore as the index.
                        Handle fldHdl = new Handle(pointer, handle);
                        return new Field(fldHdl);
                    }
                } finally {
                    handle.post();
                }
            }
        }
        // Reached only when the engine check or pre() fails, so null here means skipped rather
        // than missing.
        return null;
    }

    public int getFieldCount() throws FDBException {
        if (Engine.isValid()) {
            if (handle.pre()) {
                try {
                    int fldCnt = ctdbJNI.GetFTIFieldCount(handle.getPointer());
                    // Only a negative count is a failure; zero is a valid count, but it is also
                    // what a skipped call returns.
                    if (fldCnt < 0) {
                        int errorCode = ctdbJNI.GetError(handle.getPointer());
                        throw new FDBException(errorCode, "Can't get full text index field count");
                    } else {
                        return fldCnt;
                    }
                } finally {
                    handle.post();
                }
            }
        }
        return 0;
    }

    public int getFieldMode(int idx) throws FDBException {
        if (Engine.isValid()) {
            if (handle.pre()) {
                try {
                    int fldMode = ctdbJNI.GetFTIFieldMode(handle.getPointer(), idx);
                    // Unlike the count, a mode of zero or below counts as failure, so a mode
                    // returned from the native call is always positive.
                    if (fldMode <= 0) {
                        int errorCode = ctdbJNI.GetError(handle.getPointer());
                        throw new FDBException(errorCode, "Can't get mode of full text index field");
                    } else {
                        return fldMode;
                    }
                } finally {
                    handle.post();
                }
            }
        }
        return 0;
    }

    public String getName() throws FDBException {
        if (Engine.isValid()) {
            if (handle.pre()) {
                try {
                    String ftiName = ctdbJNI.GetFTIName(handle.getPointer());
                    // A null name from the native side is the failure signal; null is also
                    // returned when the guards fail.
                    if (ftiName == null) {
                        int errorCode = ctdbJNI.GetError(handle.getPointer());
                        throw new FDBException(errorCode, "Can't get the full text index name");
                    } else {
                        return ftiName;
                    }
                } finally {
                    handle.post();
                }
            }
        }
        return null;
    }

    public int getNumber() throws FDBException {
        if (Engine.isValid()) {
            if (handle.pre()) {
                try {
                    int ftiNum = ctdbJNI.GetFTINbr(handle.getPointer());
                    // The returned number has no failure marker, so the error state is read after
                    // every call, and any non-OK code wins over the number.
                    int errorCode = ctdbJNI.GetError(handle.getPointer());
                    if (errorCode != CTDBRET.OK.getErrno()) {
                        throw new FDBException(errorCode, "Can't get position of full text index");
                    } else {
                        return ftiNum;
                    }
                } finally {
                    handle.post();
                }

            }
        }
        return 0;
    }

    /**
     * The native status is returned unchecked and nothing is thrown; 0 may be that status or a
     * skipped call.
     */
    public int getStatus() {
        if (Engine.isValid()) {
            if (handle.pre()) {
                int status = ctdbJNI.GetFTIStatus(handle.getPointer());
                handle.post();
                return status;
            }
        }
        return 0;
    }

    public void setOption(int option, String strValue, int intValue) throws FDBException {
        if (Engine.isValid()) {
            if (handle.pre()) {
                int responseCode = ctdbJNI.SetFTIOption(handle.getPointer(), option, strValue, intValue);
                handle.post();
                if (responseCode != CTDBRET.OK.getErrno()) {
                    throw new FDBException(responseCode, "Can't set the full text index option");
                }
            }
        }
    }

}
