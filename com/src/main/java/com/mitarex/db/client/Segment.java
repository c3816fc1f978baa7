package com.mitarex.db.client;

import MitaRex.CtreeDb.ctdbJNI;

/**
 * Represents a single key segment within an index and provides operations
 * to inspect and configure individual segments.
 *
 * @see Field
 */
public class Segment {
    private final CommandExecutor executor;
    private final Handle handle;

    /**
     * Creates a new segment associated with the given native handle.
     *
     * @param segHandle the native handle representing the index segment
     */
    protected Segment(Handle segHandle) {
        this.handle = segHandle;
        // Every command in this class runs against this segment handle.
        this.executor = new CommandExecutor(segHandle);
    }

    /**
     * Gets the field associated with this segment.
     *
     * @return the {@link Field} backing this segment
     * @throws FDBException if the field cannot be retrieved
     */
    public Field getField() throws FDBException {
        // Both field getters share getField, which throws rather than returning null when no
        // pointer comes back.
        CommandResult<Long> cr = executor.returnResultLong(true, () -> ctdbJNI.GetSegmentField(handle.getPointer()));
        return createField(cr);
    }

    /**
     * Gets the current segment mode.
     *
     * @return an integer mode value
     * @throws FDBException if the mode cannot be retrieved
     */
    public int getMode() throws FDBException {
        // Only a zero error code returns the mode, and any other code throws with that code.
        CommandResult<Integer> cr = executor.returnResultAndError(() -> ctdbJNI.GetSegmentMode(handle.getPointer()));
        int errorCode = cr.getErrorCode();
        if (errorCode == 0) {
            return cr.getResult();
        } else {
            throw new FDBException(errorCode, "Can't get segment mode");
        }
    }

    /**
     * Gets the segment number within the index.
     *
     * @return the segment number
     * @throws FDBException if the segment number cannot be retrieved
     */
    public int getNumber() throws FDBException {
        // Only a zero error code returns the number, and any other code throws with that code.
        CommandResult<Integer> cr = executor.returnResultAndError(() -> ctdbJNI.GetSegmentNbr(handle.getPointer()));
        int errorCode = cr.getErrorCode();
        if (errorCode == 0) {
            return cr.getResult();
        } else {
            throw new FDBException(errorCode, "Can't get segment number");
        }
    }

    /**
     * Gets the partial field associated with this segment.
     *
     * @return the segment's partial {@link Field}
     * @throws FDBException if the partial field cannot be retrieved
     */
    public Field getPartialField() throws FDBException {
        // This follows the same pointer rule as getField: a non-positive pointer throws.
        CommandResult<Long> cr = executor.returnResultLong(true, () -> ctdbJNI.GetSegmentPartialField(handle.getPointer()));
        return createField(cr);
    }

    /**
     * Gets the current status code for this segment.
     *
     * @return an integer status code for this segment
     * @throws FDBException if the status cannot be retrieved
     */
    public int getStatus() throws FDBException {
        // Unlike getMode, no error code is checked, and the native result is returned as given.
        return executor.returnResult(() -> ctdbJNI.GetSegmentStatus(handle.getPointer()));
    }

    /**
     * Moves this segment to the specified position within the index.
     *
     * @param position the new position of the segment
     * @throws FDBException if the move operation fails
     */
    public void moveSegment(int position) throws FDBException {
        // A nonzero return throws with that code.
        Integer responseCode = executor.returnResult(() -> ctdbJNI.MoveSegment(handle.getPointer(), position));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't move index segment");
        }
    }

    /**
     * Sets the field associated with this segment.
     *
     * @param field the {@link Field} to associate with this segment
     * @throws FDBException if the field cannot be set
     */
    public void setField(Field field) throws FDBException {
        // field is dereferenced inside the command, so a null field never reaches SetSegmentField.
        Integer responseCode = executor.returnResult(()->ctdbJNI.SetSegmentField(handle.getPointer(), field.getHandle().getPointer()));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set segment field");
        }
    }

    /**
     * Sets a JSON-based field on this segment.
     *
     * @param field the JSON {@link Field}
     * @param key   the key within the JSON document
     * @param type  the data type of the segment
     * @param size  the size of the segment
     * @throws FDBException if the JSON-bound field cannot be set
     */
    public void setJSONField(Field field, String key, int type, int size) throws FDBException {
        // key, type and size are passed to the native call without any check here.
        Integer responseCode = executor.returnResult(()->ctdbJNI.SetJSONSegmentField(handle.getPointer(), field.getHandle().getPointer(), key, type, size));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set segment JSON field");
        }
    }

    /**
     * Sets the segment mode.
     *
     * @param segmentMode the mode value
     * @throws FDBException if the mode cannot be set
     */
    public void setMode(int segmentMode) throws FDBException {
        Integer responseCode = executor.returnResult(() -> ctdbJNI.SetSegmentMode(handle.getPointer(), segmentMode));
        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set segment mode");
        }
    }

    /**
     * Helper method to convert a command result containing a field pointer
     * into a {@link Field} instance.
     *
     * @param cr the command result wrapping the native segment field pointer
     * @return a {@link Field} instance backed by this segment's handle
     * @throws FDBException if the underlying pointer cannot be resolved
     */
    private Field createField(CommandResult<Long> cr) throws FDBException {
        Long pointer = cr.getResult();
        // A zero or negative pointer throws, carrying the error code from the same result.
        if (pointer > 0) {
            // The field handle is created with the segment handle as its second argument.
            Handle fldHandle = new Handle(pointer, handle);
            return new Field(fldHandle);
        } else {
            throw new FDBException(cr.getErrorCode(), "Can't get segment field");
        }
    }
}
