package com.mitarex.db.client;

import MitaRex.CtreeDb.Engine;
import MitaRex.CtreeDb.Types.CTDBRET;
import MitaRex.CtreeDb.ctdbJNI;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Provides field-level operations on a record handle.
 *
 * <p>Supplies the complete set of field get/set operations for the record, including typed
 * accessors, metadata queries, and JSON field support.
 *
 * @see Field
 */
public class RecordFields {

    /**
     * recHandle serves every field read and write. tblHandle is used only to read the table
     * definition when choosing a date or time getter.
     */
    private final Handle recHandle;
    private final Handle tblHandle;

    /**
     * All ctdbJNI calls in this class go through this executor, which is built on the record
     * handle. The calendar setter is the exception and calls Engine directly.
     */
    private final CommandExecutor executor;

    protected RecordFields(Handle recHandle, Handle tblHandle) {
        this.recHandle = recHandle;
        this.tblHandle = tblHandle;
        this.executor = new CommandExecutor(recHandle);
    }

    /**
     * Clears the field which is specified by passing in a field name.
     *
     * @param fieldName the name of the field.
     * @throws FDBException if the field can't be cleared.
     */
    public void clearField(String fieldName) throws FDBException {
        // The name is resolved to a number first, so an unknown name fails with NOSUCHFIELD before
        // anything is cleared.
        int fieldNum = getFieldNumber(fieldName);
        clearField(fieldNum);
    }

    /**
     * Clears the field which is specified by passing in a field number.
     *
     * @param fieldNumber the number of the field.
     * @throws FDBException if the field can't be cleared.
     */
    public void clearField(int fieldNumber) throws FDBException {
        // Any nonzero return is an error, and that code is passed on unchanged in the exception.
        Integer responseCode = executor.returnResult(() -> ctdbJNI.ClearField(recHandle.getPointer(), fieldNumber));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't clear field");
        }
    }

    /**
     * Returns the value of the field which is specified by passing in a field name.
     *
     * @param fieldName the name of the field.
     * @return the value of the field as a {@link java.math.BigDecimal} value.
     * @throws FDBException if the field value can't be retrieved.
     */
    public BigDecimal getFieldAsBigDecimal(String fieldName) throws FDBException {
        int fieldNum = getFieldNumber(fieldName);
        return getFieldAsBigDecimal(fieldNum);
    }

    /**
     * Returns the value of the field which is specified by passing in a field number.
     *
     * @param fieldNumber the number of the field.
     * @return the value of the field as a {@link java.math.BigDecimal} value.
     * @throws FDBException if the field value can't be retrieved.
     */
    public BigDecimal getFieldAsBigDecimal(int fieldNumber) throws FDBException {
        // The value is read as text rather than as a double, so the stored digits never pass
        // through binary floating point. For example, "0.10" parses to 0.10 with scale 2.
        CommandResult<String> cr = executor.returnResultAndError(() -> ctdbJNI.GetFieldAsString(recHandle.getPointer(), fieldNumber));
        String result = getFieldValue(cr);
        // Null means the field is null (FLDISNULL). Text that is not a decimal number throws
        // NumberFormatException, which is not wrapped in FDBException.
        if (result != null) {
            return new BigDecimal(result);
        } else {
            return null;
        }
    }

    /**
     * Returns the value of the field which is specified by passing in a field name.
     *
     * @param fieldName the name of the field.
     * @return the value of the field as a Boolean.
     * @throws FDBException if the field value can't be retrieved.
     */
    public Boolean getFieldAsBoolean(String fieldName) throws FDBException {
        int fieldNum = getFieldNumber(fieldName);
        return getFieldAsBoolean(fieldNum);
    }

    /**
     * Returns the value of the field which is specified by passing in a field number.
     *
     * @param fieldNumber the number of the field.
     * @return the value of the field as a Boolean.
     * @throws FDBException if the field value can't be retrieved.
     */
    public Boolean getFieldAsBoolean(int fieldNumber) throws FDBException {
        // The result is a boxed Boolean because a null field comes back as null. Unboxing it
        // without a check throws NullPointerException.
        CommandResult<Boolean> cr = executor.returnResultAndError(() -> ctdbJNI.GetFieldAsBoolean(recHandle.getPointer(), fieldNumber));
        return getFieldValue(cr);
    }

    /**
     * Returns the value of the field which is specified by passing in a field name.
     *
     * @param fieldName the name of the field.
     * @return the value of the field as an array of bytes.
     * @throws FDBException if the field value can't be retrieved.
     */
    public byte[] getFieldAsBytes(String fieldName) throws FDBException {
        int fieldNum = getFieldNumber(fieldName);
        return getFieldAsBytes(fieldNum);
    }

    /**
     * Returns the value of the field which is specified by passing in a field number.
     *
     * @param fieldNumber the number of the field.
     * @return the value of the field as an array of bytes.
     * @throws FDBException if the field value can't be retrieved.
     */
    public byte[] getFieldAsBytes(int fieldNumber) throws FDBException {
        // Any error other than FLDISNULL throws. A null field gives null, not an empty array.
        CommandResult<byte[]> cr = executor.returnResultAndError(() -> ctdbJNI.GetFieldAsBytes(recHandle.getPointer(), fieldNumber));
        return getFieldValue(cr);
    }

    /**
     * Returns the value of the field which is specified by passing in a field name.
     *
     * @param FieldName the name of the field.
     * @return the value of the field as a {@link java.util.Calendar}.
     * @throws FDBException if the field value can't be retrieved.
     */
    public Calendar getFieldAsCalendar(String FieldName) throws FDBException {
        // The name is resolved first, so an unknown name throws NOSUCHFIELD.
        return getFieldAsCalendar(getFieldNumber(FieldName));
    }

    /**
     * Returns the value of the field which is specified by passing in a field number.
     *
     * @param FieldNumber the number of the field.
     * @return the value of the field as a {@link java.util.Calendar}.
     * @throws FDBException if the field value can't be retrieved.
     */
    public Calendar getFieldAsCalendar(int FieldNumber) throws FDBException {
        // A Table is built over the table handle on every call to read the field's declared type.
        // That type, not the caller, chooses which native getter and unpacker run.
        Table tbl = new Table(tblHandle);
        final Field fld = tbl.getDefinition().getField(FieldNumber);

        // If the definition has no field at this number, the FLDISNULL code is thrown here, unlike
        // the name lookup, which uses NOSUCHFIELD.
        if (fld == null) {
            throw new FDBException(CTDBRET.FLDISNULL.getErrno(), "Can't get field");
        }

        Calendar calendar;

        // Only the five date and time types below are read. Any other type falls to default and
        // yields null without an error.
        switch (fld.getType()) {
            case 75: // Date
                // dt and errorCode are declared in this case and reused by the later cases through
                // the shared switch scope. Putting this case in braces or removing it breaks the
                // cases after it.
                CommandResult<Double> cr = executor.returnResultAndError(() -> ctdbJNI.GetFieldAsDate(recHandle.getPointer(), FieldNumber));
                double dt = cr.getResult();
                int errorCode = cr.getErrorCode();

                // A zero value with no error is null, as is FLDISNULL; any other error throws.
                if (dt == 0 && errorCode == 0) {
                    calendar = null;
                } else {
                    if (errorCode == (CTDBRET.FLDISNULL.getErrno())) {
                        calendar = null;
                    } else if (errorCode != 0) {
                        throw new FDBException(errorCode, "Can't get field value");
                    } else {
                        // The double is cast to long, which drops any fraction: 2.9 becomes 2.
                        calendar = DateTimeUtils.unpackDate((long)dt);
                    }
                }
                break;
            case 83: // Time
                // 0 is midnight here, so only FLDISNULL reads as null; any other error throws.
                CommandResult<Double> crt = executor.returnResultAndError(() -> ctdbJNI.GetFieldAsTime(recHandle.getPointer(), FieldNumber));
                dt = crt.getResult();
                errorCode = crt.getErrorCode();

                if (errorCode == (CTDBRET.FLDISNULL.getErrno())) {
                    calendar = null;
                } else if (errorCode != 0) {
                    throw new FDBException(errorCode, "Can't get field value");
                } else {
                    // The value is truncated to long, as in the date case.
                    calendar = DateTimeUtils.unpackTime((long)dt);
                }
                break;
            case 124: // Timestamp
                // Timestamps pass the full double to the unpacker, so any fraction is kept, unlike
                // the date and time cases.
                CommandResult<Double> crts = executor.returnResultAndError(() -> ctdbJNI.GetFieldAsCalendar(recHandle.getPointer(), FieldNumber));
                dt = crts.getResult();
                errorCode = crts.getErrorCode();

                if (dt == 0 && errorCode == 0) {
                    calendar = null;
                } else {
                    if (errorCode == (CTDBRET.FLDISNULL.getErrno())) {
                        calendar = null;
                    } else if (errorCode != 0) {
                        throw new FDBException(errorCode, "Can't get field value");
                    } else {
                        calendar = DateTimeUtils.unpackDateTime(dt);
                    }
                }
                break;
            case 257: // Timestamp with milliseconds
                // Millisecond timestamps also keep the double untruncated.
                CommandResult<Double> crtsMsec = executor.returnResultAndError(() -> ctdbJNI.GetFieldAsCalendarMsec(recHandle.getPointer(), FieldNumber));
                dt = crtsMsec.getResult();
                errorCode = crtsMsec.getErrorCode();

                if (dt == 0 && errorCode == 0) {
                    calendar = null;
                } else {
                    if (errorCode == (CTDBRET.FLDISNULL.getErrno())) {
                        calendar = null;
                    } else if (errorCode != 0) {
                        throw new FDBException(errorCode, "Can't get field value");
                    } else {
                        calendar = DateTimeUtils.unpackDateTimeMs(dt);
                    }
                }
                break;
            case 258: // Time with milliseconds
                CommandResult<Double> crtMsec = executor.returnResultAndError(() -> ctdbJNI.GetFieldAsTimeMsec(recHandle.getPointer(), FieldNumber));
                dt = crtMsec.getResult();
                errorCode = crtMsec.getErrorCode();

                if (errorCode == (CTDBRET.FLDISNULL.getErrno())) {
                    calendar = null;
                } else if (errorCode != 0) {
                    throw new FDBException(errorCode, "Can't get field value");
                } else {
                    // Millisecond times are truncated to long, like plain times.
                    calendar = DateTimeUtils.unpackTimeMs((long)dt);
                }
                break;
            default:
                calendar = null;
                break;
        }
        return calendar;
    }

    /**
     * Returns the value of the field which is specified by passing in a field name.
     *
     * @param name the name of the field.
     * @return the value of the field as a Double.
     * @throws FDBException if the field value can't be retrieved.
     */
    public Double getFieldAsDouble(String name) throws FDBException {
        int fieldNum = getFieldNumber(name);
        return getFieldAsDouble(fieldNum);
    }

    /**
     * Returns the value of the field which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @return the value of the field as a Double.
     * @throws FDBException if the field value can't be retrieved.
     */
    public Double getFieldAsDouble(int position) throws FDBException {
        // The result is boxed, and a null field gives null, so callers must not unbox it without a
        // check.
        CommandResult<Double> cr = executor.returnResultAndError(() -> ctdbJNI.GetFieldAsDouble(recHandle.getPointer(), position));
        return getFieldValue(cr);
    }

    /**
     * Returns the value of the field which is specified by passing in a field name.
     *
     * @param name the name of the field.
     * @return the value of the field as a Float.
     * @throws FDBException if the field value can't be retrieved.
     */
    public Float getFieldAsFloat(String name) throws FDBException {
        int fieldNum = getFieldNumber(name);
        return getFieldAsFloat(fieldNum);
    }

    /**
     * Returns the value of the field which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @return the value of the field as a Float.
     * @throws FDBException if the field value can't be retrieved.
     */
    public Float getFieldAsFloat(int position) throws FDBException {
        // A null field gives null, and any other nonzero error code throws.
        CommandResult<Float> cr = executor.returnResultAndError(() -> ctdbJNI.GetFieldAsFloat(recHandle.getPointer(), position));
        return getFieldValue(cr);
    }

    /**
     * Returns the value of the field which is specified by passing in a field name.
     *
     * @param name the name of the field.
     * @return the value of the field as an Integer.
     * @throws FDBException if the field value can't be retrieved.
     */
    public Integer getFieldAsInt(String name) throws FDBException {
        int fieldNum = getFieldNumber(name);
        return getFieldAsInt(fieldNum);
    }

    /**
     * Returns the value of the field which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @return the value of the field as an Integer.
     * @throws FDBException if the field value can't be retrieved.
     */
    public Integer getFieldAsInt(int position) throws FDBException {
        // The result is boxed, and a null field gives null rather than 0.
        CommandResult<Integer> cr = executor.returnResultAndError(() -> ctdbJNI.GetFieldAsInt(recHandle.getPointer(), position));
        return getFieldValue(cr);
    }

    /**
     * Returns the value of the field which is specified by passing in a field name.
     *
     * @param name the name of the field.
     * @return the value of the field as a {@link String}.
     * @throws FDBException if the field value can't be retrieved.
     */
    public String getFieldAsJSON(String name) throws FDBException {
        int fieldNum = getFieldNumber(name);
        return getFieldAsJSON(fieldNum);
    }

    /**
     * Returns the value of the field which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @return the value of the field as a {@link String}.
     * @throws FDBException if the field value can't be retrieved.
     */
    public String getFieldAsJSON(int position) throws FDBException {
        // A null field gives a Java null, not an empty string or JSON text.
        CommandResult<String> cr = executor.returnResultAndError(() -> ctdbJNI.GetFieldAsJSON(recHandle.getPointer(), position));
        return getFieldValue(cr);
    }

    /**
     * Returns the value of the field which is specified by passing in a field name.
     *
     * @param name the name of the field.
     * @return the value of the field as a Long.
     * @throws FDBException if the field value can't be retrieved.
     */
    public Long getFieldAsLong(String name) throws FDBException {
        int fieldNum = getFieldNumber(name);
        return getFieldAsLong(fieldNum);
    }

    /**
     * Returns the value of the field which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @return the value of the field as a Long.
     * @throws FDBException if the field value can't be retrieved.
     */
    public Long getFieldAsLong(int position) throws FDBException {
        // The result is boxed, and a null field gives null rather than 0.
        CommandResult<Long> cr = executor.returnResultAndError(() -> ctdbJNI.GetFieldAsLong(recHandle.getPointer(), position));
        return getFieldValue(cr);
    }

    /**
     * Returns the value of the field which is specified by passing in a field name.
     *
     * @param name the name of the field.
     * @return the value of the field as a {@link String}.
     * @throws FDBException if the field value can't be retrieved.
     */
    public String getFieldAsString(String name) throws FDBException {
        int fieldNum = getFieldNumber(name);
        return getFieldAsString(fieldNum);
    }

    /**
     * Returns the value of the field which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @return the value of the field as a {@link String}.
     * @throws FDBException if the field value can't be retrieved.
     */
    public String getFieldAsString(int position) throws FDBException {
        // This is the same native read as getFieldAsBigDecimal, returned without parsing.
        CommandResult<String> cr = executor.returnResultAndError(() -> ctdbJNI.GetFieldAsString(recHandle.getPointer(), position));
        return getFieldValue(cr);
    }

    /**
     * Returns the number of bytes in the field which is specified by passing in a field name.
     *
     * @param name the name of the field.
     * @return the number of bytes in the field as an int.
     * @throws FDBException if the field value can't be retrieved.
     */
    public int getFieldLength(String name) throws FDBException {
        int fieldNumber = getFieldNumber(name);
        return getFieldLength(fieldNumber);
    }

    /**
     * Returns the number of bytes in the field which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @return the number of bytes in the field as an int.
     * @throws FDBException if the field value can't be retrieved.
     */
    public int getFieldLength(int position) throws FDBException {
        // This is the data length of the current value, unlike getFieldSize, which reports the
        // defined size.
        return executor.returnResult(() -> ctdbJNI.GetFieldDataLength(recHandle.getPointer(), position));
    }

    /**
     * Returns the field number of the field which is specified by passing in a field name.
     *
     * @param name the name of the field.
     * @return the field number as an int.
     * @throws FDBException if the field value can't be retrieved.
     */
    public int getFieldNumber(String name) throws FDBException {
        // Every name-based method in this class goes through this lookup, so each one costs an
        // extra native call.
        Integer fldNum = executor.returnResult(() -> ctdbJNI.GetFieldNumberByName(recHandle.getPointer(), name));
        // Any negative number is reported as NOSUCHFIELD, and the native value itself is not
        // passed on.
        if (fldNum >= 0) {
            return fldNum;
        } else {
            throw new FDBException(CTDBRET.NOSUCHFIELD.getErrno(), "No such field");
        }
    }

    /**
     * Returns the number of bytes by which the field data is offset from the beginning of the record
     * which is specified by passing in a field name.
     *
     * @param name the name of the field.
     * @return the field offset as an int.
     * @throws FDBException if the field value can't be retrieved.
     */
    public int getFieldOffset(String name) throws FDBException {
        int fieldNumber = getFieldNumber(name);
        return getFieldOffset(fieldNumber);
    }

    /**
     * Returns the number of bytes by which the field data is offset from the beginning of the record
     * which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @return the field offset as an int.
     * @throws FDBException if the field value can't be retrieved.
     */
    public int getFieldOffset(int position) throws FDBException {
        return executor.returnResult(() -> ctdbJNI.GetFieldOffset(recHandle.getPointer(), position));
    }

    /**
     * Returns the field size according to the definition, irrespective of the actual record data stored for the field
     * which is specified by passing in a field name.
     *
     * @param name the name of the field.
     * @return the field size as an int.
     * @throws FDBException if the field size can't be retrieved.
     */
    public int getFieldSize(String name) throws FDBException {
        int fieldNumber = getFieldNumber(name);
        return getFieldSize(fieldNumber);
    }

    /**
     * Returns the field size according to the definition, irrespective of the actual record data stored for the field
     * which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @return the field size as an int.
     * @throws FDBException if the field size can't be retrieved.
     */
    public int getFieldSize(int position) throws FDBException {
        // This is the defined size from the table definition, independent of the stored data.
        // Compare getFieldLength.
        return executor.returnResult(() -> ctdbJNI.GetFieldSize(recHandle.getPointer(), position));
    }

    /**
     * Returns the {@link Field} object which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @return the field object.
     * @throws FDBException if the field object can't be retrieved.
     */
    public Field getFieldValue(int position) throws FDBException {
        // A non-positive pointer returns null rather than throwing, unlike Segment.getField.
        Long pointer = executor.returnResult(() -> ctdbJNI.GetField(recHandle.getPointer(), position));
        if (pointer > 0L) {
            // The field handle is created with the record handle, not the table handle, as its
            // second argument.
            Handle fldHandle = new Handle(pointer, recHandle);
            return new Field(fldHandle);
        } else {
            return null;
        }
    }

    /**
     * Returns the {@link Field} object which is specified by passing in a field name.
     *
     * @param name the name of the field.
     * @return the field object.
     * @throws FDBException if the field object can't be retrieved.
     */
    public Field getFieldValue(String name) throws FDBException {
        // The lookup is done by name natively, without getFieldNumber, so an unknown name returns
        // null instead of throwing NOSUCHFIELD.
        Long pointer = executor.returnResult(() -> ctdbJNI.GetFieldByName(recHandle.getPointer(), name));
        if (pointer > 0L) {
            Handle fldHandle = new Handle(pointer, recHandle);
            return new Field(fldHandle);
        } else {
            return null;
        }
    }

    /**
     * Returns an indication of whether the field which is specified by passing in a field name has a null value.
     *
     * @param name the name of the field.
     * @return true if the field is null
     * @throws FDBException if the field can't be accessed.
     */
    public boolean isNullField(String name) throws FDBException {
        int fieldNumber = getFieldNumber(name);
        return isNullField(fieldNumber);
    }

    /**
     * Returns an indication of whether the field which is specified by passing in a field number has a null value.
     *
     * @param position the number of the field.
     * @return true if the field is null
     * @throws FDBException if the field can't be accessed.
     */
    public boolean isNullField(int position) throws FDBException {
        return executor.returnResult(() -> ctdbJNI.IsNullField(recHandle.getPointer(), position));
    }

    /**
     * Returns an indication of whether the field which is specified by passing in a field name has a variable length.
     *
     * @param name the name of the field.
     * @return true if the field is variable length
     * @throws FDBException if the field can't be accessed.
     */
    public boolean isVariableField(String name) throws FDBException {
        int fieldNumber = getFieldNumber(name);
        return isVariableField(fieldNumber);
    }

    /**
     * Returns an indication of whether the field which is specified by passing in a field number has a variable length.
     *
     * @param position the number of the field.
     * @return true if the field is variable length
     * @throws FDBException if the field can't be accessed.
     */
    public boolean isVariableField(int position) throws FDBException {
        return executor.returnResult(() -> ctdbJNI.IsVariableField(recHandle.getPointer(), position));
    }

    /**
     * Sets the value of the field which is specified by passing in a field name.
     *
     * @param name  the name of the field.
     * @param value the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsBigDecimal(String name, BigDecimal value) throws FDBException {
        int fieldNumber = getFieldNumber(name);
        setFieldAsBigDecimal(fieldNumber, value);
    }

    /**
     * Sets the value of the field which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @param value    the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsBigDecimal(int position, BigDecimal value) throws FDBException {
        // value is dereferenced inside the command, so null never reaches SetFieldValue. toString
        // may use exponent form: an unscaled value of 1 with scale -3 gives "1E+3".
        Integer responseCode = executor.returnResult(() -> ctdbJNI.SetFieldValue(recHandle.getPointer(), position, value.toString()));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set field value");
        }
    }

    /**
     * Sets the value of the field which is specified by passing in a field name.
     *
     * @param name  the name of the field.
     * @param value the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsBoolean(String name, Boolean value) throws FDBException {
        int fieldNumber = getFieldNumber(name);
        setFieldAsBoolean(fieldNumber, value);
    }

    /**
     * Sets the value of the field which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @param value    the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsBoolean(int position, Boolean value) throws FDBException {
        // The Boolean is unboxed inside the command, so a null value fails with
        // NullPointerException and does not set a null field.
        Integer responseCode = executor.returnResult(() -> ctdbJNI.SetFieldValue(recHandle.getPointer(), position, value.booleanValue()));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set field value");
        }
    }

    /**
     * Sets the value of the field which is specified by passing in a field name.
     *
     * @param name  the name of the field.
     * @param value the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsBytes(String name, byte[] value) throws FDBException {
        int fieldNumber = getFieldNumber(name);
        setFieldAsBytes(fieldNumber, value);
    }

    /**
     * Sets the value of the field which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @param value    the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsBytes(int position, byte[] value) throws FDBException {
        Integer responseCode = executor.returnResult(() -> ctdbJNI.SetFieldValue(recHandle.getPointer(), position, value));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set field value");
        }
    }

    /**
     * Sets the value of the field which is specified by passing in a field name.
     *
     * @param name  the name of the field.
     * @param value the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsCalendar(String name, Calendar value) throws FDBException {
        setFieldAsCalendar(getFieldNumber(name), value);
    }

    /**
     * Sets the value of the field which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @param value    the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsCalendar(int position, Calendar value) throws FDBException {
        int eRet;

        // Unlike the other setters, this calls Engine directly with the Handle object, bypassing
        // the executor. It compares the result against CTDBRET.OK instead of 0.
        eRet = Engine.SetFieldAsCalendar(recHandle, position, value);
        if (eRet != CTDBRET.OK.getErrno()) {
            throw new FDBException(eRet, "Can't set field data");
        }
    }

    /**
     * Sets the value of the field which is specified by passing in a field name.
     *
     * @param name  the name of the field.
     * @param value the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsDouble(String name, Double value) throws FDBException {
        int fieldNumber = getFieldNumber(name);
        setFieldAsDouble(fieldNumber, value);
    }

    /**
     * Sets the value of the field which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @param value    the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsDouble(int position, Double value) throws FDBException {
        // The value is unboxed inside the command, so a null value throws NullPointerException
        // instead of setting a null field.
        Integer responseCode = executor.returnResult(() -> ctdbJNI.SetFieldValue(recHandle.getPointer(), position, value.doubleValue()));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set field value");
        }
    }

    /**
     * Sets the value of the field which is specified by passing in a field name.
     *
     * @param name  the name of the field.
     * @param value the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsFloat(String name, Float value) throws FDBException {
        int fieldNumber = getFieldNumber(name);
        setFieldAsFloat(fieldNumber, value);
    }

    /**
     * Sets the value of the field which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @param value    the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsFloat(int position, Float value) throws FDBException {
        // floatValue() selects the float overload of SetFieldValue, and a null Float throws
        // NullPointerException.
        Integer responseCode = executor.returnResult(() -> ctdbJNI.SetFieldValue(recHandle.getPointer(), position, value.floatValue()));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set field value");
        }
    }

    /**
     * Sets the value of the field which is specified by passing in a field name.
     *
     * @param name  the name of the field.
     * @param value the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsInt(String name, Integer value) throws FDBException {
        int fieldNumber = getFieldNumber(name);
        setFieldAsInt(fieldNumber, value);
    }

    /**
     * Sets the value of the field which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @param value    the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsInt(int position, Integer value) throws FDBException {
        // intValue() selects the int overload of SetFieldValue, and a null Integer throws
        // NullPointerException.
        Integer responseCode = executor.returnResult(() -> ctdbJNI.SetFieldValue(recHandle.getPointer(), position, value.intValue()));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set field value");
        }
    }

    /**
     * Sets the value of the field which is specified by passing in a field name.
     *
     * @param name  the name of the field.
     * @param value the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsJSON(String name, String value) throws FDBException {
        int fieldNumber = getFieldNumber(name);
        setFieldAsJSON(fieldNumber, value);
    }

    /**
     * Sets the value of the field which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @param value    the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsJSON(int position, String value) throws FDBException {
        // JSON text goes through SetFieldAsJSON, not the plain string SetFieldValue used by
        // setFieldAsString.
        Integer responseCode = executor.returnResult(() -> ctdbJNI.SetFieldAsJSON(recHandle.getPointer(), position, value));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set field value");
        }
    }

    /**
     * Sets the value of the field which is specified by passing in a field name.
     *
     * @param name  the name of the field.
     * @param value the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsLong(String name, Long value) throws FDBException {
        int fieldNumber = getFieldNumber(name);
        setFieldAsLong(fieldNumber, value);
    }

    /**
     * Sets the value of the field which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @param value    the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsLong(int position, Long value) throws FDBException {
        // longValue() selects the long overload of SetFieldValue, and a null Long throws
        // NullPointerException.
        Integer responseCode = executor.returnResult(() -> ctdbJNI.SetFieldValue(recHandle.getPointer(), position, value.longValue()));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set field value");
        }
    }

    /**
     * Sets the value of the field which is specified by passing in a field name.
     *
     * @param name  the name of the field.
     * @param value the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsString(String name, String value) throws FDBException {
        int fieldNumber = getFieldNumber(name);
        setFieldAsString(fieldNumber, value);
    }

    /**
     * Sets the value of the field which is specified by passing in a field number.
     *
     * @param position the number of the field.
     * @param value    the field value.
     * @throws FDBException if the field value can't be set.
     */
    public void setFieldAsString(int position, String value) throws FDBException {
        // This uses the String overload of SetFieldValue, the same one setFieldAsBigDecimal uses.
        Integer responseCode = executor.returnResult(() -> ctdbJNI.SetFieldValue(recHandle.getPointer(), position, value));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set field value");
        }
    }

    /**
     * This is the shared decoding for typed reads. Error 0 returns the result, FLDISNULL returns
     * null, and any other code throws with that code.
     */
    private <T> T getFieldValue(CommandResult<T> cr) throws FDBException {
        int errorCode = cr.getErrorCode();

        if (errorCode == 0) {
            return cr.getResult();
        } else if (errorCode == (CTDBRET.FLDISNULL.getErrno())) {
            return null;
        } else {
            throw new FDBException(errorCode, "Can't get field value");
        }
    }
}
