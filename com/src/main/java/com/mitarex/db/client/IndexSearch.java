/*
 * Manages one native result set for a table. The set is either allocated by name from the table
 * handle or adopted from an existing result set handle, and a cleared Record on the table is kept
 * beside it. Criteria are added as IndexSearchCriteria objects whose handles are parented to the
 * result set, and they can be removed again. The set is switched on or off against the record with
 * ResultSetOnOff. close releases the record and frees the result set at most once.
 */
package com.mitarex.db.client;

import MitaRex.CtreeDb.Types.CTDBRET;
import MitaRex.CtreeDb.ctdbJNI;

    public class IndexSearch implements AutoCloseable {
        private final CommandExecutor executor;
        private final Record record;
        /**
         * Result set handle. close sets it to null, so a repeated close skips FreeResultSet.
         */
        private Handle handle;
        /**
         * Assigned only by the name-based constructor; the adopting constructor leaves it null.
         */
        private Handle tblHandle;
        protected IndexSearch(Handle tableHandle, String name) throws FDBException {
            tblHandle = tableHandle;
            executor = new CommandExecutor(tableHandle);
            // A returned pointer of 0 or below throws with the CommandResult's error code, and in
            // that case no Record is created.
            CommandResult<Long> cr = executor.returnResultLong
                    (
                            false,
                            () -> ctdbJNI.AllocateResultSet
                            (
                                    tableHandle.getPointer(),
                                    name
                            )
                    );
            Long pointer = cr.getResult();
            if (pointer > 0) {
                handle = new Handle(pointer, tableHandle);
                record = new Record(tableHandle);
                record.clear();
            } else
                throw new FDBException(cr.getErrorCode(), "Can't allocate result set handle");
        }

        /**
         * Here the executor is bound to the result set handle rather than the table, and the given
         * handle is adopted without any allocation or check.
         */
        protected IndexSearch(Handle rsHandle, Handle tableHandle) throws FDBException {
            executor = new CommandExecutor(rsHandle);
            handle = rsHandle;
            record = new Record(tableHandle);
            record.clear();
        }

        @Override
        public void close() throws Exception {
            // The record is closed on every call, even when the result set was already freed.
            record.close();
            if (handle != null)
                executor.run(
                        () -> ctdbJNI.FreeResultSet(handle.getPointer())
                );
            handle = null;
        }

        public IndexSearchCriteria addCriteria(Field field, String lowValue, String highValue,
                                               int operator) throws FDBException {
            // An operator of 0 or below is rejected with INVARG before any native call. Positive
            // values go to AddCriteria unchecked.
            if (operator <= 0)
                throw new FDBException(CTDBRET.INVARG.getErrno(), "Invalid result set criteria handle");
            CommandResult<Long> cr = executor.returnResultLong
                    (
                            false,
                            () -> ctdbJNI.AddCriteria
                            (
                                    handle.getPointer(),
                                    field.getHandle().getPointer(),
                                    lowValue,
                                    highValue,
                                    operator
                            )
                    );
            Long pointer = cr.getResult();
            if (pointer > 0) {
                // The criteria handle is parented to this result set's handle.
                Handle rscHandle = new Handle(pointer, handle);
                return new IndexSearchCriteria(rscHandle);
            } else
                throw new FDBException(cr.getErrorCode(), "Can't add criteria to result set");
        }

        /**
         * Passes false both to turn the set off and for autoSort, with a find mode of 0.
         */
        public void disable() throws FDBException {
            Integer responseCode = executor.returnResult
                    (
                            () -> ctdbJNI.ResultSetOnOff
                            (
                                    handle.getPointer(),
                                    record.getHandle().getPointer(),
                                    false,
                                    false,
                                    0
                            )
                    );
            if (responseCode != CTDBRET.OK.getErrno())
                throw new FDBException(responseCode, "Can't disable result set");
        }

        /**
         * Binds the result set to this object's record; autoSort and findMode are passed as given.
         */
        public void enable(boolean autoSort, int findMode) throws FDBException {
            Integer responseCode = executor.returnResult
                    (
                            () -> ctdbJNI.ResultSetOnOff
                            (
                                    handle.getPointer(),
                                    record.getHandle().getPointer(),
                                    true,
                                    autoSort,
                                    findMode
                            )
                    );
            if (responseCode != CTDBRET.OK.getErrno())
                throw new FDBException(responseCode, "Can't enable result set");
        }

        /**
         * Builds a new Cursor over the same record on each call. It does not switch the result set
         * on itself.
         */
        public Cursor getCursor() throws FDBException {
            return new Cursor(record);
        }

        public void removeCriteria(IndexSearchCriteria criteria) throws FDBException {
            Integer responseCode
                    = executor.returnResult
                    (
                            () -> ctdbJNI.RemoveCriteria
                            (
                                    handle.getPointer(),
                                    criteria.getHandle().getPointer()
                            )
                    );
            // The criteria object is freed only after the native removal reports OK. On failure it
            // keeps its handle and FDBException is thrown.
            if (responseCode == CTDBRET.OK.getErrno())
                criteria.free();
            else
                throw new FDBException(responseCode, "Can't remove the result set criteria");
        }



    }
