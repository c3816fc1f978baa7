/*
 * Wraps one native field handle and sends every ctdbJNI getter and setter through a
 * CommandExecutor built on that same handle. Most getters return the executor's result as it is,
 * with no error check. getPosition and getStringEncoding turn failure into FDBException. Setters
 * treat any nonzero response as a native error code and throw FDBException carrying it. The
 * constructor is protected, and instances come from callers such as FTSIndex.getField, which give
 * each field a child handle that shares the index's semaphore.
 */
package com.mitarex.db.client;

import MitaRex.CtreeDb.Types.CTDBRET;
import MitaRex.CtreeDb.ctdbJNI;

public class Field {

    /**
     * Built once from the same handle the field stores, so every lambda below runs through an
     * executor tied to this field's pointer.
     */
    private final CommandExecutor executor;
    private final Handle handle;

    protected Field(Handle fldHandle) {
        this.handle = fldHandle;
        executor = new CommandExecutor(fldHandle);
    }

    public void clearDefaultValue() throws FDBException {
        Integer responseCode = executor.returnResult(()
                -> ctdbJNI.ClearFieldDefaultValue(handle.getPointer()));
        if (responseCode != 0) {
            // The nonzero response itself becomes the exception's error code; all the setters
            // below follow this pattern.
            throw new FDBException(responseCode, "[Field] Can't clear default value");
        }
    }

    public int getBinaryFlag() throws FDBException {
        // No error check is made here or in the plain getters that follow, unlike getPosition and
        // getStringEncoding.
        return executor.returnResult(() -> ctdbJNI.GetFieldBinaryFlag(handle.getPointer()));
    }

    public int getDefaultDateType() throws FDBException {
        return executor.returnResult(()
                -> ctdbJNI.GetFieldDefaultDateType(handle.getPointer()));
    }

    public int getDefaultTimeType() throws FDBException {
        return executor.returnResult(()
                -> ctdbJNI.GetFieldDefaultTimeType(handle.getPointer()));
    }

    public String getDefaultValue() throws FDBException {
        return executor.returnResult(()
                -> ctdbJNI.GetFieldDefaultValue(handle.getPointer(), 0));
    }

    public int getLength() throws FDBException {
        return executor.returnResult(()
                -> ctdbJNI.GetFieldLength(handle.getPointer()));
    }

    public String getName() throws FDBException {
        return executor.returnResult(()
                -> ctdbJNI.GetFieldName(handle.getPointer()));
    }

    public int getPosition() throws FDBException {
        Integer fldNum = executor.returnResult(()
                -> ctdbJNI.GetFieldNbr(handle.getPointer()));
        // A negative field number counts as failure and is reported as NOSUCHFIELD rather than a
        // native error code, since GetError is not consulted.
        if (fldNum >= 0) {
            return fldNum;
        } else {
            throw new FDBException(CTDBRET.NOSUCHFIELD.getErrno(), "[Field] Can't get position");
        }
    }

    public int getPrecision() throws FDBException {
        return executor.returnResult(()
                -> ctdbJNI.GetFieldPrecision(handle.getPointer()));
    }

    public int getScale() throws FDBException {
        return executor.returnResult(()
                -> ctdbJNI.GetFieldScale(handle.getPointer()));
    }

    public int getStatus() throws FDBException {
        return executor.returnResult(()
                -> ctdbJNI.GetFieldStatus(handle.getPointer()));
    }

    public String getStringEncoding() throws FDBException {
        // returnResultAndError brings the error code back with the result; only error code 0 lets
        // the encoding through, whatever the result value is.
        CommandResult<String> cr = executor.returnResultAndError(()
                -> ctdbJNI.GetFieldStringEncoding(handle.getPointer()));
        int errorCode = cr.getErrorCode();
        if (errorCode == 0) {
            return cr.getResult();
        } else {
            throw new FDBException(errorCode, "[Field] Can't get string encoding");
        }
    }

    public int getType() throws FDBException {
        return executor.returnResult(() -> ctdbJNI.GetFieldType(handle.getPointer()));
    }

    public boolean isDefaultValueSet() throws FDBException {
        return executor.returnResult(() -> ctdbJNI.IsFieldDefaultValueSet(handle.getPointer()));
    }

    public boolean isNull() throws FDBException {
        return executor.returnResult(() -> ctdbJNI.GetFieldNullFlag(handle.getPointer()));
    }

    public boolean isNumber() throws FDBException {
        return executor.returnResult(() -> ctdbJNI.IsFieldNumeric(handle.getPointer()));
    }

    public void setBinaryFlag(int binary) throws FDBException {
        Integer responseCode = executor.returnResult(()
                -> ctdbJNI.SetFieldBinaryFlag(handle.getPointer(), binary));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "[Field] Can't set binary flag");
        }
    }

    public void setDefaultDateTimeType() throws FDBException {
        // Forwards the fixed pair 3, 3 to the two-argument overload.
        setDefaultDateTimeType(3, 3);
    }

    public void setDefaultDateTimeType(int dateFmt, int timeFmt) throws FDBException {
        Integer responseCode = executor.returnResult(() -> ctdbJNI.SetFieldDefaultDateTimeType(handle.getPointer(),
                dateFmt, timeFmt));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "[Field] Can't set default date/time type");
        }
    }

    public void setDefaultValue(String Value) throws FDBException {
        // Value.length() is read inside the lambda, so a null Value raises NullPointerException if
        // the executor runs it.
        Integer responseCode = executor.returnResult(() -> ctdbJNI.SetFieldDefaultValue(handle.getPointer(),
                Value, Value.length()));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "[Field] Can't set default value");
        }
    }

    public void setLength(int length) throws FDBException {
        Integer responseCode = executor.returnResult(() -> ctdbJNI.SetFieldLength(handle.getPointer(), length));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "[Field] Can't set length");
        }
    }

    public void setName(String name) throws FDBException {
        Integer responseCode = executor.returnResult(() -> ctdbJNI.SetFieldName(handle.getPointer(), name));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "[Field] Can't set name");
        }
    }

    public void setNullFlag(boolean nullFlag) throws FDBException {
        Integer responseCode = executor.returnResult(()
                -> ctdbJNI.SetFieldNullFlag(handle.getPointer(), nullFlag));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "[Field] Can't set null flag");
        }
    }

    public void setPrecision(int precision) throws FDBException {
        Integer responseCode = executor.returnResult(()
                -> ctdbJNI.SetFieldPrecision(handle.getPointer(), precision));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "[Field] Can't set precision");
        }
    }

    public void setScale(int scale) throws FDBException {
        Integer responseCode = executor.returnResult(() -> ctdbJNI.SetFieldScale(handle.getPointer(), scale));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "[Field] Can't set scale");
        }
    }

    public void setStringEncoding(String encoding) throws FDBException {
        Integer responseCode = executor.returnResult(()
                -> ctdbJNI.SetFieldStringEncoding(handle.getPointer(), encoding));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "[Field] Can't set string encoding");
        }
    }

    /**
     * The type is set first, and a failure throws before the length is touched, so the length is
     * left as it was; a length of zero or less also keeps the current length.
     */
    public void setType(int type, int length) throws FDBException {
        Integer responseCode = executor.returnResult(() -> ctdbJNI.SetFieldType(handle.getPointer(), type));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set type");
        }
        if (length > 0) {
            this.setLength(length);
        }
    }

    /**
     * Lets FTSIndex.addField pass this field's native pointer; being protected, it stays within
     * the package and subclasses.
     */
    protected Handle getHandle() {
        return this.handle;
    }

}
