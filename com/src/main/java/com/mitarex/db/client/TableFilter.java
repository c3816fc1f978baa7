package com.mitarex.db.client;

import MitaRex.CtreeDb.Engine;
import MitaRex.CtreeDb.Types.CTDBRET;
import MitaRex.CtreeDb.Types.FTS_ERROR_DETAIL;
import MitaRex.CtreeDb.ctdbJNI;

/**
 * Represents a filter for a table on the server. The filter uses a Record
 * object internally with a handle.
 * 
 */
public class TableFilter implements AutoCloseable {
    /**
     * The filter's only state. Every native call below goes through this record's handle, and
     * close() releases it, so the filter must not be used after close.
     */
    private final Record record;

    /**
     * Create a new filter with the specified table handle.
     * 
     * @param handle The table handle
     * @throws FDBException May be thrown if resources can't be allocated
     */
    public TableFilter(Handle handle) throws FDBException {
        this.record = new Record(handle);
        // Starts the filter from an empty record so that no field values carry over into later
        // searches or jumps.
        this.record.clear();
    }

    /**
     * Close the table filter.
     * 
     * @throws Exception Thrown if an error has occurred performing close
     */
    @Override
    public void close() throws Exception {
        // Closing the filter closes the shared record. The find methods return this same object,
        // so any Record they returned is closed too.
        this.record.close();
    }

    /**
     * Clear the table filter.
     * 
     * @throws FDBException Thrown if an error has occurred performing clear
     */
    public void clear() throws FDBException {
        this.record.clear();
    }

    /**
     * Get the default index number used for the table.
     * 
     * @return The index number of the table, or 0 if not available
     */
    public int getDefaultIndexNumber() {
        int indexNum = 0;

        // Pattern used throughout: native calls run only while the engine is valid and pre()
        // succeeds on the handle, and each successful pre() is paired with post(). If either check
        // fails, this getter returns 0 without an error, and the caller cannot tell that from a
        // native result of 0.
        if (Engine.isValid() && this.record.getHandle().pre()) {
            indexNum = ctdbJNI.GetDefaultIndex(this.record.getHandle().getPointer());
            this.record.getHandle().post();
        }
        return indexNum;
    }

    /**
     * Get the default index name used for the table.
     * 
     * @return The index name of the table, or null if not available
     */
    public String getDefaultIndexName() {
        String indexName = null;

        // Returns null rather than throwing when the engine or handle is unavailable.
        if (Engine.isValid() && this.record.getHandle().pre()) {
            indexName = ctdbJNI.GetDefaultIndexName(this.record.getHandle().getPointer());
            this.record.getHandle().post();
        }
        return indexName;
    }

    /**
     * Get any error details related to full text search.
     * 
     * @return The error details or null if not available
     * @throws FDBException On invalid resources or other resource error
     */
    public FTS_ERROR_DETAIL getFTSError() throws FDBException {
        FTS_ERROR_DETAIL details = null;

        if (Engine.isValid() && this.record.getHandle().pre()) {
            // The error code is read while the handle is still held, right after the details call
            // it reports on.
            int[] ftsErrorDetails = ctdbJNI.GetFTSErrorDetails(this.record.getHandle().getPointer());
            int responseCode = ctdbJNI.GetError(this.record.getHandle().getPointer());

            this.record.getHandle().post();
            if (responseCode == CTDBRET.OK.getErrno()) {
                // On success the native array must hold at least two entries. A shorter array
                // would throw ArrayIndexOutOfBoundsException here.
                details = new FTS_ERROR_DETAIL(ftsErrorDetails[0], ftsErrorDetails[1]);
            } else {
                throw new FDBException(responseCode, "Can't retrieve full text search error details");
            }
        }
        // Null only when the engine or handle was unavailable; a native failure throws instead.
        return details;
    }

    /**
     * Check to see if full text search is currently set.
     * 
     * @return True if full text search is currently set, otherwise false
     */
    public boolean isFTSSet() {
        boolean ftsEnabled = false;

        if (Engine.isValid() && this.record.getHandle().pre()) {
            // False both when the search is off and when the engine or handle is unavailable.
            ftsEnabled = ctdbJNI.IsFTSearchOn(this.record.getHandle().getPointer());
            this.record.getHandle().post();
        }
        return ftsEnabled;
    }

    /**
     * Set the default index number used for full text searches.
     * 
     * @param number The index number
     * @throws FDBException Thrown if error occurred setting default index
     */
    public void setFTSIndex(int number) throws FDBException {
        if (Engine.isValid() && this.record.getHandle().pre()) {
            int responseCode = ctdbJNI.SetDefaultFTI(this.record.getHandle().getPointer(), number);

            // post() runs before the response check so the handle is released even when the
            // exception below is thrown. The other methods follow the same order.
            this.record.getHandle().post();
            if (responseCode != CTDBRET.OK.getErrno()) {
                throw new FDBException(responseCode, "Can't set the default full text search index");
            }
        }
    }

    /**
     * Set full text search options associated with a full text search index.
     * 
     * @param index    The full text search index
     * @param option   The option to set
     * @param strValue The string value of the option
     * @param intValue The int value of the option
     * @throws FDBException Thrown if error occurred setting full text search
     *                      options
     */
    public void setFTSOptions(FTSIndex index, int option, String strValue, int intValue) throws FDBException {
        // Delegates entirely to the given FTSIndex. This filter's record and handle are not used,
        // and the engine and handle checks of the other methods are skipped.
        index.setOption(option, strValue, intValue);
    }

    /**
     * Set the full text search query.
     * 
     * @param query The query
     * @throws FDBException Thrown if error occurred setting full text search query
     */
    public void setFTSQuery(String query) throws FDBException {
        if (Engine.isValid() && this.record.getHandle().pre()) {
            // Setting a query turns full text search on for the handle; unsetFTS() turns it off
            // again.
            int responseCode = ctdbJNI.FTSearchOn(this.record.getHandle().getPointer(), query, 0);

            this.record.getHandle().post();
            if (responseCode != CTDBRET.OK.getErrno()) {
                throw new FDBException(responseCode, "Can't set enable text search");
            }
        }
    }

    /**
     * Unset the current full text search query.
     * 
     * @throws FDBException Thrown if error occurred unsetting full text search
     *                      query
     */
    public void unsetFTS() throws FDBException {
        if (Engine.isValid() && this.record.getHandle().pre()) {
            int responseCode = ctdbJNI.FTSearchOff(this.record.getHandle().getPointer());

            this.record.getHandle().post();
            if (responseCode != CTDBRET.OK.getErrno()) {
                throw new FDBException(responseCode, "Can't disable full text search");
            }
        }
    }

    /**
     * Find the nth record after the current filter record.
     * 
     * @param nth The nth record after
     * @return The nth record after
     * @throws FDBException Thrown if error occurred finding the record
     */
    public Record findNTHRecordAfterCurrent(int nth) throws FDBException {
        Record record = null;

        if (Engine.isValid() && this.record.getHandle().pre()) {
            int responseCode = ctdbJNI.JumpToRecord(this.record.getHandle().getPointer(), nth);

            this.record.getHandle().post();
            if (responseCode == 0) {
                // The returned Record is this filter's own record after the jump, not a copy.
                // Later calls on the filter move it again, and close() closes it.
                record = this.record;
            } else {
                throw new FDBException(responseCode, "Can't get previous table record");
            }
        }
        // Null only when the engine or handle was unavailable.
        return record;
    }

    /**
     * Find the record at the specified position in the filter.
     * 
     * @param position The position of the record
     * @return The record at the specified position
     * @throws FDBException Thrown if error occurred finding the record
     */
    public Record findRecordAtPosition(long position) throws FDBException {
        // Overload rule: a call with an int argument such as findRecordAtPosition(5) binds to the
        // percentile overload. Pass a long such as 5L to seek by position.
        Record record = null;

        if (Engine.isValid() && this.record.getHandle().pre()) {
            int responseCode = ctdbJNI.SeekRecord(this.record.getHandle().getPointer(), position);

            this.record.getHandle().post();
            if (responseCode == 0) {
                record = this.record;
            } else {
                throw new FDBException(responseCode, "Can't find record at position");
            }
        }
        return record;
    }

    /**
     * Find the record at the specified percentage of the filter.
     * 
     * @param percentile The percentage of the filter count
     * @return The record at the specified percentage
     * @throws FDBException Thrown if error occurred finding the record
     */
    public Record findRecordAtPosition(int percentile) throws FDBException {
        Record record = null;

        if (Engine.isValid() && this.record.getHandle().pre()) {
            // The native result is a long, and any nonzero value is treated as an error.
            long responseCode = ctdbJNI.GetRecordPosAtPercentile(this.record.getHandle().getPointer(), percentile);

            this.record.getHandle().post();
            if (responseCode == 0) {
                record = this.record;
            } else {
                // The cast keeps only the low 32 bits of the code, so 4294967297L becomes 1.
                throw new FDBException((int) responseCode,
                        "Can't find record at percentile offset");
            }
        }
        return record;
    }

    /**
     * Get the offset of the record at the specified position in the filter.
     * 
     * @param position The position in the filter
     * @return The offset of the record at the specified position
     * @throws FDBException Thrown if error occurred finding the record
     */
    public long findOffsetOfRecordAt(long position) throws FDBException {
        long offset = 0;

        if (Engine.isValid() && this.record.getHandle().pre()) {
            // The returned offset carries no status of its own, so the handle's error code is read
            // right afterwards to decide whether the offset is valid.
            offset = ctdbJNI.GetRecordPosAtOffset(this.record.getHandle().getPointer(), position);
            int responseCode = ctdbJNI.GetError(this.record.getHandle().getPointer());

            this.record.getHandle().post();
            if (responseCode != CTDBRET.OK.getErrno()) {
                throw new FDBException(responseCode, "Can't get offset of record at specified position");
            }
        }
        return offset;
    }

    /**
     * Clear a conditional expression on the filter.
     */
    public void clearCndExpr() {
        if (Engine.isValid() && this.record.getHandle().pre()) {
            // No status is checked. Nothing is thrown here, and nothing happens when the engine or
            // handle is unavailable.
            ctdbJNI.CndxFree(this.record.getHandle().getPointer());
            this.record.getHandle().post();
        }
    }

    /**
     * Compile a conditional expression on the filter.
     * 
     * @param expression The conditional expression
     * @throws FDBException Thrown if the conditional expression could not be
     *                      compiled
     */
    public void compileCndExpr(String expression) throws FDBException {
        if (Engine.isValid() && this.record.getHandle().pre()) {
            int responseCode = ctdbJNI.CndxCompile(this.record.getHandle().getPointer(), expression);

            this.record.getHandle().post();
            if (responseCode != CTDBRET.OK.getErrno()) {
                throw new FDBException(responseCode, "Can't compile conditional expression");
            }
        }
    }

    /**
     * Evaluate a conditional expression on the filter.
     * 
     * @return True if the filter record meets the conditions, otherwise false
     * @throws FDBException Thrown if the conditional could not be evaluated
     */
    public boolean evalCndExpr() throws FDBException {
        if (Engine.isValid() && this.record.getHandle().pre()) {
            // Evaluates against the current contents of the filter record.
            int responseCode = ctdbJNI.CndxEval(this.record.getHandle().getPointer());

            this.record.getHandle().post();
            // Two codes are outcomes rather than errors: OK means the record matches and CNDXFALSE
            // means it does not. Every other code throws.
            if (responseCode == CTDBRET.OK.getErrno()) {
                return true;
            } else if (responseCode == CTDBRET.CNDXFALSE.getErrno()) {
                return false;
            } else {
                throw new FDBException(responseCode, "Can't evaluate conditional expression");
            }
        }
        // Reached only when the engine or handle is unavailable, which callers see as a non-match.
        return false;
    }

    /**
     * Get a conditional expression currently set on the filter.
     * 
     * @return The conditional expression
     * @throws FDBException Thrown if conditional could not be retrieved
     */
    public String getCndExpr() throws FDBException {
        String cndExpr = null;

        if (Engine.isValid() && this.record.getHandle().pre()) {
            // A null string alone does not signal failure. Success is decided by the handle's
            // error code read next.
            cndExpr = ctdbJNI.CndxGetExpression(this.record.getHandle().getPointer());
            int responseCode = ctdbJNI.GetError(this.record.getHandle().getPointer());

            this.record.getHandle().post();
            if (responseCode != CTDBRET.OK.getErrno()) {
                throw new FDBException(responseCode, "Can't get conditional expression");
            }
        }
        return cndExpr;
    }

    /**
     * Get an index conditional expression on the filter.
     * 
     * @param number The index number
     * @return The conditional expression
     * @throws FDBException Thrown if conditional could not be retrieved
     */
    public String getIndexCndExpr(int number) throws FDBException {
        String indexCndExpr = null;

        if (Engine.isValid() && this.record.getHandle().pre()) {
            // The number and name overloads look up the same kind of expression, and both report
            // failure through the handle's error code.
            indexCndExpr = ctdbJNI.GetCndxIndex(this.record.getHandle().getPointer(), number);
            int responseCode = ctdbJNI.GetError(this.record.getHandle().getPointer());

            this.record.getHandle().post();
            if (responseCode != CTDBRET.OK.getErrno()) {
                throw new FDBException(responseCode, "Can't get conditional index expression via index number");
            }
        }
        return indexCndExpr;
    }

    /**
     * Get an index conditional expression on the filter.
     * 
     * @param name The index name
     * @return The conditional expression
     * @throws FDBException Thrown if conditional could not be retrieved
     */
    public String getIndexCndExpr(String name) throws FDBException {
        String indexCndExpr = null;

        if (Engine.isValid() && this.record.getHandle().pre()) {
            indexCndExpr = ctdbJNI.GetCndxIndexByName(this.record.getHandle().getPointer(), name);
            int responseCode = ctdbJNI.GetError(this.record.getHandle().getPointer());

            this.record.getHandle().post();
            if (responseCode != CTDBRET.OK.getErrno()) {
                throw new FDBException(responseCode, "Can't get conditional index expression via index name");
            }
        }
        return indexCndExpr;
    }

    /**
     * Set a conditional expression on the filter to be used on the index.
     * 
     * @param expression The expression
     * @throws FDBException Thrown if conditional could not be set
     */
    public void setIndexCndExpr(String expression) throws FDBException {
        if (Engine.isValid() && this.record.getHandle().pre()) {
            int responseCode = ctdbJNI.SetIndexCndxExpression(this.record.getHandle().getPointer(), expression);

            this.record.getHandle().post();
            if (responseCode != CTDBRET.OK.getErrno()) {
                throw new FDBException(responseCode, "Can't set conditional index expression");
            }
        }
    }

    /**
     * Update an index conditional expression on the filter.
     * 
     * @param number     The index number
     * @param expression The expression
     * @throws FDBException Thrown if conditional could not be set
     */
    public void updateIndexCndExpr(int number, String expression) throws FDBException {
        if (Engine.isValid() && this.record.getHandle().pre()) {
            int responseCode = ctdbJNI.UpdateCndxIndex(this.record.getHandle().getPointer(), number, expression);

            this.record.getHandle().post();
            if (responseCode != CTDBRET.OK.getErrno()) {
                throw new FDBException(responseCode, "Can't update conditional index expression via index number");
            }
        }
    }

    /**
     * Update an index conditional expression on the filter.
     * 
     * @param name       The index name
     * @param expression The expression
     * @throws FDBException Thrown if conditional could not be set
     */
    public void updateIndexCndExpr(String name, String expression) throws FDBException {
        if (Engine.isValid() && this.record.getHandle().pre()) {
            int responseCode = ctdbJNI.UpdateCndxIndexByName(this.record.getHandle().getPointer(), name, expression);

            this.record.getHandle().post();
            if (responseCode != CTDBRET.OK.getErrno()) {
                throw new FDBException(responseCode, "Can't update conditional index expression via index name");
            }
        }
    }
}
