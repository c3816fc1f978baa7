/*
 * Wraps one native table handle. Each operation runs a ctdbJNI call through a CommandExecutor
 * bound to that handle and turns a non-zero result or error code into an FDBException. Definition,
 * filter, property and match helpers receive the same handle. Index and result-set objects get a
 * new Handle whose parent is the table handle. A single Record created in the constructor is
 * shared by getCursor and getRecordCount. close frees the native table and nulls the handle, so
 * every other method that dereferences it must run before close.
 */
package com.mitarex.db.client;

import MitaRex.CtreeDb.Engine;
import MitaRex.CtreeDb.Types.CTDBRET;
import MitaRex.CtreeDb.ctdbJNI;

public class Table implements AutoCloseable {
	/**
	 * Bound to the table handle at construction, so every native call below reports success or
	 * failure through this one executor.
	 */
	private final CommandExecutor executor;
	/**
	 * Shared record buffer for the table. Every cursor from getCursor wraps this same instance,
	 * and getRecordCount queries through its handle.
	 */
	private final Record record;
	/**
	 * Not final because close sets it to null.
	 */
	private Handle handle;

	public Table(Handle tblHandle) throws FDBException {
	    // A null handle is rejected up front with the NULARG errno, so the executor and record are
	    // never built around null.
	    if (tblHandle == null) {
			throw new FDBException(CTDBRET.NULARG.getErrno(), "Invalid table handle");
		}
		this.handle = tblHandle;
		this.executor = new CommandExecutor(tblHandle);
		this.record = new Record(tblHandle);
	}
	
	@Override
	public void close() throws Exception {
		// FreeTable runs only when a handle remains, the engine is still valid and handle.pre()
		// agrees. post() is called only after a successful pre(), keeping the two paired.
		if (this.handle != null && Engine.isValid() && this.handle.pre()) {
			ctdbJNI.FreeTable(this.handle.getPointer());
			this.handle.post();
		}
		// Cleared even when freeing was skipped, so a second close does nothing.
		this.handle = null;
	}
	
	/**
	 * Each call builds a new view over the same handle. Nothing is cached here.
	 */
	public TableDefinition getDefinition() {
		return new TableDefinition(this.handle);
	}
	
	public TableFilter getFilter() throws FDBException {
		return new TableFilter(this.handle);
	}
	
	public TableProperties getProperties() {
		return new TableProperties(this.handle);
	}
	
	public void attach(final int dataFileNumber) throws FDBException {
		int responseCode = this.executor.returnResult(() -> {
			return ctdbJNI.AttachTable(this.handle.getPointer(), dataFileNumber);
		});
		if (responseCode != 0) {
			throw new FDBException(responseCode, "Can't attach table");
		}
	}

	public void clearAllDefaultFieldValues() throws FDBException {
		int responseCode = this.executor.returnResult(() -> {
			return ctdbJNI.ClearAllFieldDefaultValue(this.handle.getPointer());
		});
		if (responseCode != 0) {
			throw new FDBException(responseCode, "Can't clear all default field values");
		}
	}
	
	/**
	 * The target's handle is passed first and this table's handle last, so this table is the
	 * source of the copy into target under targetName.
	 */
	public void clone(final Table target, final String targetName) throws FDBException {
		int responseCode = this.executor.returnResult(() -> {
			return ctdbJNI.CloneTable(target.handle.getPointer(), targetName, this.handle.getPointer());
		});
		if (responseCode != 0) {
			throw new FDBException(responseCode, "Can't clone table");
		}		
	}
	
	/**
	 * Unlike close, this calls CloseTable and leaves the handle field and native table object in
	 * place.
	 */
	public void release() throws FDBException {
		int responseCode = this.executor.returnResult(() -> {
			return ctdbJNI.CloseTable(this.handle.getPointer());
		});
		if (responseCode != 0) {
			throw new FDBException(responseCode, "Can't close table");
		}		
	}

	/**
	 * Compact table.
	 * 
	 * @throws FDBException
	 */
	public void compact() throws FDBException {
		// Failures surface with the rebuild message, not a compact-specific one.
		this.rebuild(8);
	}
	
	public void create(final String name, final boolean open) throws FDBException {
		// Mode 0 is the default creation mode.
		this.create(name, open, 0);
	}
	
	public void create(final String name, final boolean open, final int mode) throws FDBException {
		int responseCode = this.executor.returnResult(() -> {
			return ctdbJNI.CreateTable(this.handle.getPointer(), name, mode);
		});
		if (responseCode != 0) {
			throw new FDBException(responseCode, "Can't create table");
		}
		// Opening happens only after creation succeeded. If open then fails, the table already
		// exists and the exception comes from open.
		if (open) {
			this.open(name);
		}
	}
	
	public void deleteRecord(final Record record) throws FDBException {
		int responseCode = this.executor.returnResult(() -> {
			// The record's own handle is passed, not this table's, so the record decides which
			// native table is affected.
			return ctdbJNI.DeleteRecord(record.getHandle().getPointer());
		});
		if (responseCode != 0) {
			throw new FDBException(responseCode, "Can't delete record");
		}		
	}

	public void detach() throws FDBException {
		int responseCode = this.executor.returnResult(() -> {
			return ctdbJNI.DetachTable(this.handle.getPointer());
		});
		if (responseCode != 0) {
			throw new FDBException(responseCode, "Can't detach table");
		}		
	}
	
	/**
	 * Get a cursor for a table.
	 * 
	 * @throws FDBException
	 */
	public Cursor getCursor() throws FDBException {
		// All cursors share this.record, so moving one cursor changes the buffer that the others
		// and getRecordCount also use.
		return new Cursor(this.record);
	}

	public Record findRecordByRowId(final long rowId) throws FDBException {
		return this.findRecordByRowId(rowId, 0);
	}
	
	public Record findRecordByRowId(final long rowId, final int mode) throws FDBException {
		// A fresh record per lookup keeps the shared record's position untouched.
		Record record = new Record(this.handle);
		int responseCode = this.executor.returnResult(() -> {
			return ctdbJNI.FindRowid(record.getHandle().getPointer(), rowId, mode);
		});
		if (responseCode == 0) {
			return record;
		}
		// A failed lookup's record is closed before returning null or throwing, so the caller
		// never receives it. Any close error is swallowed so the original response code is what
		// gets reported.
		try {
			record.close();
		} catch (Exception ignore) { }
		// 101: no record with that row id
		if (responseCode == 101) {
			return null;
		}
		throw new FDBException(responseCode, "Can't find record by row id");		
	}
	
	public FTSDictionary getFullTextDictionary() {
		// The dictionary is allocated directly through Engine, with no error check here.
		return new FTSDictionary(Engine.AllocFTIDict(this.handle));
	}

	public FTSIndex getFullTextIndex(final int indexNumber) throws FDBException {
		CommandResult<Long> cr = this.executor.returnResultLong(true, () -> {
			return ctdbJNI.GetFTI(this.handle.getPointer(), indexNumber);
		});
		if (cr.getErrorCode() == 0) {
			// The native result is a pointer. It is wrapped with the table handle as parent.
			Handle indexHandle = new Handle(cr.getResult(), this.handle);
			return new FTSIndex(indexHandle);
		}
		throw new FDBException(cr.getErrorCode(), "Can't get FTS index");
	}

	public FTSIndex getFullTextIndex(final String name) throws FDBException {
		CommandResult<Long> cr = this.executor.returnResultLong(true, () -> { 
			return ctdbJNI.GetFTIByName(this.handle.getPointer(), name);
		});
		if (cr.getErrorCode() == 0) {
			Handle indexHandle = new Handle(cr.getResult(), this.handle);
			return new FTSIndex(indexHandle);
		}
		throw new FDBException(cr.getErrorCode(), "Can't get FTS index");
	}
	
	public Index getIndex(final int indexNumber) throws FDBException {
		CommandResult<Long> cr = this.executor.returnResultLong(true, () -> {
			return ctdbJNI.GetIndex(this.handle.getPointer(), indexNumber);
		});
		if (cr.getErrorCode() == 0) {
			Handle indexHandle = new Handle(cr.getResult(), this.handle);
			return new Index(indexHandle);
		}
		throw new FDBException(cr.getErrorCode(), "Can't get index");
	}

	public Index getIndex(final String name) throws FDBException {
		CommandResult<Long> cr = this.executor.returnResultLong(true, () -> {
			return ctdbJNI.GetIndexByName(this.handle.getPointer(), name);
		});
		if (cr.getErrorCode() == 0) {
			Handle indexHandle = new Handle(cr.getResult(), this.handle);
			return new Index(indexHandle);
		}
		throw new FDBException(cr.getErrorCode(), "Can't get index");
	}
	

	public Index getIndexByUID(final int uid) throws FDBException {
		CommandResult<Long> cr = this.executor.returnResultLong(true, () -> {
			return ctdbJNI.GetIndexByUID(this.handle.getPointer(), uid);
		});
		int errorCode = cr.getErrorCode();
		if (errorCode == 0) {
			Handle indexHandle = new Handle(cr.getResult(), this.handle);
			return new Index(indexHandle);
		}
		throw new FDBException(errorCode, "Can't get index");
	}
	
	public int getIndexFileNumber(final int indexNumber) throws FDBException {
		// Here the result itself signals failure. A non-negative value is the file number, and a
		// negative one triggers a separate GetError on the table handle to obtain the code.
		CommandResult<Integer> cr = this.executor.returnResultInt(false, () -> {
			return ctdbJNI.GetIdxnoByNumber(this.handle.getPointer(), indexNumber);
		});
		int idxFileNum = cr.getResult();
		if (idxFileNum >= 0) {
			return idxFileNum;
		}
		// Example: a result of -1 leads here, and whatever GetError returns becomes the
		// exception's code.
		int errorCode = ctdbJNI.GetError(this.handle.getPointer());
		throw new FDBException(errorCode, "Can't get index file number");
	}

	public int getIndexFileNumber(final String indexName) throws FDBException {
		CommandResult<Integer> cr = this.executor.returnResultInt(false, () -> {
			return ctdbJNI.GetIdxnoByName(this.handle.getPointer(), indexName);
		});
		int idxFileNum = cr.getResult();
		if (idxFileNum >= 0) {
			return idxFileNum;
		}
		int errorCode = ctdbJNI.GetError(this.handle.getPointer());
		throw new FDBException(errorCode, "Can't get index file number");
	}

	public long getIndexKeyCount(final int index) throws FDBException {
		CommandResult<Long> cr = this.executor.returnResultLong(false, () -> {
			return ctdbJNI.NumberOfKeyEntries(this.handle.getPointer(), index);
		});
		// Zero keys is a valid answer. Only a negative count is treated as failure.
		long numKeys = cr.getResult();
		if (numKeys >= 0) {
			return numKeys;
		}
		int errorCode = ctdbJNI.GetError(this.handle.getPointer());
		throw new FDBException(errorCode, "Can't get number of key entries");
	}
	
	public long getRecordCount() throws FDBException {
		CommandResult<Long> cr = this.executor.returnResultLong(false, () -> {
			// Counted through the shared record's handle rather than the table handle.
			return ctdbJNI.GetRecordCount(this.record.getHandle().getPointer());
		});
		if (cr.getErrorCode() == 0) {
			return cr.getResult();
		}
		throw new FDBException(cr.getErrorCode(), "Can't get record count");
	}
	
	public IndexSearch getResultSet(final String Name) throws FDBException {
		// The generic result is taken as a raw pointer value.
		long pointer = this.executor.returnResult(() -> {
			return ctdbJNI.GetResultSetByName(this.handle.getPointer(), Name);
		});
		// Any pointer of zero or below gives the NULHANDLE errno. The engine's own error code is
		// not queried.
		if (pointer > 0) {
			Handle rsHandle = new Handle(pointer, this.handle);
			// The search receives both the result-set handle and the table handle it belongs to.
			return new IndexSearch(rsHandle, this.handle);
		}
		throw new FDBException(CTDBRET.NULHANDLE.getErrno(), "Can't get result set");
	}

	/**
	 * Create a new exact index match.
	 * 
	 * @return Exact index match
	 * @throws FDBException
	 */
	public IndexExactMatch newIndexExactMatch() throws FDBException {
		// Each overload only forwards the table handle, plus an optional index name or position,
		// to the constructor.
		return new IndexExactMatch(this.handle);
	}
	
	/**
	 * Create a new exact index match.
	 * 
	 * @param indexName Index name
	 * @return Exact index match
	 * @throws FDBException
	 */
	public IndexExactMatch newIndexExactMatch(final String indexName) throws FDBException {
		return new IndexExactMatch(this.handle, indexName);
	}

	/**
	 * Create a new exact index match.
	 * 
	 * @param indexPos  Index position
	 * @return Exact index match
	 * @throws FDBException
	 */
	public IndexExactMatch newIndexExactMatch(final int indexPos) throws FDBException {
		return new IndexExactMatch(this.handle, indexPos);
	}
	
	/**
	 * The keyLen overloads also pass the key length to the constructor.
	 */
	public IndexPartialMatch newIndexPartialMatch() throws FDBException {
		return new IndexPartialMatch(this.handle);
	}
	
	public IndexPartialMatch newIndexPartialMatch(final String indexName, final int keyLen) throws FDBException {
		return new IndexPartialMatch(this.handle, indexName, keyLen);
	}
	
	public IndexPartialMatch newIndexPartialMatch(final int indexPos, final int keyLen) throws FDBException {
		return new IndexPartialMatch(this.handle, indexPos, keyLen);
	}
	
	public IndexSearch newIndexSearch(final String Name) throws FDBException {
		return new IndexSearch(this.handle, Name);
	}
	
	public Record newRecord() throws FDBException {
		// The returned record is separate from the shared one, and Record supports close as shown
		// in findRecordByRowId.
		Record record = new Record(this.handle);
		// Cleared before return so the caller starts from an empty buffer.
		record.clear();
		return record;
	}

	public void open(String name) throws FDBException {
		// Mode 0 is the default open mode.
		this.open(name, 0);
	}

	public void open(final String name, final int mode) throws FDBException {
		int responseCode = this.executor.returnResult(() -> {
			return ctdbJNI.OpenTable(this.handle.getPointer(), name, mode);
		});
		if (responseCode != 0) {
			throw new FDBException(responseCode, "Can't open table");
		}		
	}
	
	public void rebuild(final int mode) throws FDBException {
		int responseCode = this.executor.returnResult(() -> {
			return ctdbJNI.RebuildTable(this.handle.getPointer(), mode);
		});
		if (responseCode != 0) {
			throw new FDBException(responseCode, "Can't rebuild table");
		}
	}
	
	public void removeVTableResource(final Table parent, final int number) throws FDBException {
		int responseCode = this.executor.returnResult(() -> {
			// The parent table's handle is what the native call acts on. This table only supplies
			// the executor that runs it.
			return ctdbJNI.RemoveVTableResource(parent.handle.getPointer(), number);
		});
		if (responseCode != 0) {
			throw new FDBException(responseCode, "Can't remove virtual table resource");
		}		
	}
	
	public void resetAll() throws FDBException {
		int responseCode = this.executor.returnResult(() -> {
			return ctdbJNI.ResetAll(this.handle.getPointer());
		});
		if (responseCode != 0) {
			throw new FDBException(responseCode, "Can't reset all table record buffers");
		}		
	}
	
	public void unlockTable() throws FDBException {
		int responseCode = this.executor.returnResult(() -> {
			return ctdbJNI.UnlockTable(this.handle.getPointer());
		});
		if (responseCode != 0) {
			throw new FDBException(responseCode, "Can't unlock table");
		}		
	}
	
	public void upsertRecord(final Record record) throws FDBException {
		int responseCode = this.executor.returnResult(() -> {
			// The write goes through the record's own handle, and one call serves insert and
			// update alike.
			return ctdbJNI.WriteRecord(record.getHandle().getPointer());
		});
		if (responseCode != 0) {
			throw new FDBException(responseCode, "Can't write record");
		}
	}
	
}
