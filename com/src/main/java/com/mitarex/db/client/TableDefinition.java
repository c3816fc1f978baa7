package com.mitarex.db.client;

import MitaRex.CtreeDb.Engine;
import MitaRex.CtreeDb.Types.CTDBRET;
import MitaRex.CtreeDb.ctdbJNI;

/**
 * Table definition utilities
 */
public class TableDefinition {
	/**
	 * All operations act on the table handle given at construction. Returned Field, Index and
	 * FTSIndex objects wrap a native pointer together with that handle.
	 */
	private final CommandExecutor executor;
	private final Handle tblHandle;
	
	public TableDefinition(Handle tblHandle) {
		this.tblHandle = tblHandle;
		this.executor = new CommandExecutor(tblHandle);
	}
	
	/**
	 * Add a field to table.
	 * 
	 * @param name      Field name
	 * @param type      Field type
	 * @param length    Field length
	 * @return See {@link ctdbJNI#AddField(long, String, int, int)}
	 * @throws FDBException 
	 */	
	public Field addField(final String name, final int type, final int length) throws FDBException {
		CommandResult<Long> cr = this.executor.returnResultLong(true, () -> {
			return ctdbJNI.AddField(this.tblHandle.getPointer(), name, type, length);
		});
		// A field handle is made only when the error code is 0; otherwise the code is thrown and
		// no handle is created.
		if (cr.getErrorCode() == 0) {
			Handle fieldHandle = new Handle(cr.getResult(), this.tblHandle);
			return new Field(fieldHandle);
		}
		throw new FDBException(cr.getErrorCode(), "Can't add field to table");
	}
	
	/**
	 * Add a Full Text Search index to table.
	 * 
	 * @param name      String index
	 * @return See {@link ctdbJNI#AddFTI(long, String)}
	 * @throws FDBException 
	 */
	public FTSIndex addFullTextIndex(final String name) throws FDBException {
		CommandResult<Long> cr = this.executor.returnResultLong(true, () -> { 
			return ctdbJNI.AddFTI(this.tblHandle.getPointer(), name);
		});
		if (cr.getErrorCode() == 0) {
			Handle indexHandle = new Handle(cr.getResult(), this.tblHandle);
			return new FTSIndex(indexHandle);
		}
		throw new FDBException(cr.getErrorCode(), "Can't get create FTS index on table");
	}	

	/**
	 * Add an index to table.
	 * 
	 * @param name               String index
	 * @param keyType            Key type
	 * @param duplicatesAllowed  Can have duplicate values
	 * @param nullAllowed        Can have null values
	 * @return See {@link ctdbJNI#AddIndex(long, String, int, boolean, boolean)}
	 * @throws FDBException 
	 */
	public Index addIndex(final String name, final int keyType, final boolean duplicatesAllowed,
			final boolean nullAllowed) throws FDBException {
		CommandResult<Long> cr = this.executor.returnResultLong(true, () -> {
			return ctdbJNI.AddIndex(this.tblHandle.getPointer(), name, keyType, duplicatesAllowed, nullAllowed);
		});
		if (cr.getErrorCode() == 0) {
			Handle indexHandle = new Handle(cr.getResult(), this.tblHandle);
			return new Index(indexHandle);
		}
		throw new FDBException(cr.getErrorCode(), "Can't get create index on table");
	}
	
	/**
	 * Change current table with defined operation.
	 * 
	 * @param action    Operation to perform on table
	 * @throws FDBException 
	 */
	public void alter(final int action) throws FDBException {
		int responseCode = this.executor.returnResult(() -> {
			// Any nonzero result from the native alter call is thrown with that code.
			return ctdbJNI.AlterTable(tblHandle.getPointer(), action);
		});
		if (responseCode != 0) {
			throw new FDBException(responseCode, "Can't alter table");
		}
	}
		
	/**
	 * Delete a field by position number from table.
	 * 
	 * @param number    Field index in table from 1
	 * @throws FDBException 
	 */
	public void deleteField(int number) throws FDBException {
		int responseCode = this.executor.returnResult(() -> {
			return ctdbJNI.DelField(this.tblHandle.getPointer(), number);
		});
		if (responseCode != 0) {
			throw new FDBException(responseCode, "Can't delete field in table");
		}
	}

	/**
	 * Delete a field by name from table.
	 * 
	 * @param name  Field name
	 * @throws FDBException 
	 */
	public void deleteField(final String name) throws FDBException {
		int responseCode = this.executor.returnResult(() -> {
			return ctdbJNI.DelFieldByName(this.tblHandle.getPointer(), name);
		});
		if (responseCode != 0) {
			throw new FDBException(responseCode, "Can't delete field in table");
		}		
	}
	
	/**
	 * Delete a Full Text Search index by number.
	 * 
	 * @param number     FTI index
	 * @throws FDBException 
	 */
	public void deleteFullTextIndex(final int number) throws FDBException {
		int responseCode = this.executor.returnResult(() -> {
			return ctdbJNI.DelFTI(this.tblHandle.getPointer(), number);
		});
		if (responseCode != 0) {
			throw new FDBException(responseCode, "Can't delete FTS index on table");
		}
	}	

	/**
	 * Delete a Full Text Search index by name.
	 * 
	 * @param name       FTI String index
	 * @throws FDBException 
	 */
	public void deleteFullTextIndex(final String name) throws FDBException {
		// The name is first resolved to an FTS index number. A negative number is reported as
		// NOSUCHINDEX, not as the engine's own code. A failure in the delete by number that
		// follows reports the engine code.
		int indexNum = this.executor.returnResult(() -> {
			return ctdbJNI.GetFTINbrByName(this.tblHandle.getPointer(), name);
		});
		if (indexNum >= 0) {
			this.deleteFullTextIndex(indexNum);
		} else {
			throw new FDBException(CTDBRET.NOSUCHINDEX.getErrno(), "Can't delete FTS index on table");			
		}
	}
	
	/**
	 * Delete an index by number.
	 * 
	 * @param number     Index number
	 * @throws FDBException 
	 */
	public void deleteIndex(final int number) throws FDBException {
		int responseCode = this.executor.returnResult(() -> {
			return ctdbJNI.DelIndex(this.tblHandle.getPointer(), number);
		});
		if (responseCode != 0) {
			throw new FDBException(responseCode, "Can't delete index on table");
		}		
	}
	
	/**
	 * Delete an index by name.
	 * 
	 * @param name       String index
	 * @throws FDBException 
	 */
	public void deleteIndex(final String name) throws FDBException {
		// The same two steps as for FTS indexes: a negative number from the lookup becomes
		// NOSUCHINDEX, and the delete by number then reports any engine error itself.
		int indexNum = this.executor.returnResult(() -> {
			return ctdbJNI.GetIndexNbrByName(this.tblHandle.getPointer(), name);
		});
		if (indexNum >= 0) {
			this.deleteIndex(indexNum);
		} else {
			throw new FDBException(CTDBRET.NOSUCHINDEX.getErrno(), "Can't delete index on table");			
		}
	}

	/**
	 * Get a field by position number.
	 * 
	 * @param number     Field index in table from 1
	 * @return See {@link ctdbJNI#GetField(long, int)}
	 * @throws FDBException 
	 */
	public Field getField(final int number) throws FDBException {
		CommandResult<Long> cr = this.executor.returnResultLong(true, () -> {
			return ctdbJNI.GetField(this.tblHandle.getPointer(), number);
		});
		if (cr.getErrorCode() == 0) {
			Handle fieldHandle = new Handle(cr.getResult(), this.tblHandle);
			return new Field(fieldHandle);
		}
		throw new FDBException(cr.getErrorCode(), "Can't get field in table");
	}

	/**
	 * Get a field by name.
	 * 
	 * @param name      Field name
	 * @return See {@link ctdbJNI#GetFieldByName(long, String)}
	 * @throws FDBException 
	 */
	public Field getField(final String name) throws FDBException {
		CommandResult<Long> cr = this.executor.returnResultLong(true, () -> {
			return ctdbJNI.GetFieldByName(this.tblHandle.getPointer(), name);
		});		
		if (cr.getErrorCode() == 0) {
			Handle fieldHandle = new Handle(cr.getResult(), this.tblHandle);
			return new Field(fieldHandle);
		}
		throw new FDBException(cr.getErrorCode(), "Can't get field in table");
	}
	
	/**
	 * Get field number by field name
	 * 
	 * @param name      Field name
	 * @return See {@link ctdbJNI#GetFieldNumber(long, String)}
	 * @throws FDBException 
	 */
	public int getFieldNumber(final String name) throws FDBException {
		CommandResult<Integer> cr = this.executor.returnResultInt(false, () -> {
			return ctdbJNI.GetFieldNumber(this.tblHandle.getPointer(), name);
		});
		// Success is judged by the error code, not by the sign of the returned number.
		if (cr.getErrorCode() == 0) {
			return cr.getResult();
		}
		throw new FDBException(cr.getErrorCode(), "Can't get table field number");		
	}
	
	/**
	 * Get identity field name
	 * 
	 * @return See {@link ctdbJNI#GetIdentityField(long)}
	 * @throws FDBException 
	 */
	public String getIdentityFieldName() throws FDBException {
		// No error check is made here; whatever the native call returns is passed through.
		return this.executor.returnResult(() -> {
			return ctdbJNI.GetIdentityField(this.tblHandle.getPointer());
		});
	}
	
	/**
	 * Get partition index number
	 * 
	 * @return See {@link ctdbJNI#GetPartitionIndexNbr(long)}
	 * @throws FDBException 
	 */
	public int getPartitionIndexNumber() throws FDBException {
		// As with the identity name, the native result is returned without any error check.
		return this.executor.returnResult(() -> {
			return ctdbJNI.GetPartitionIndexNbr(this.tblHandle.getPointer()); 
		});
	}

	/**
	 * Insert a field in table.
	 * 
	 * @param before     Insert position before field
	 * @param name       Field name to insert
	 * @param type       Field type
	 * @param length     Field length
	 * @return See {@link ctdbJNI#InsField(long, int, String, int, int)}
	 * @throws FDBException 
	 */
	public Field insertField(final int before, final String name, final int type, final int length) throws FDBException {
		CommandResult<Long> cr = this.executor.returnResultLong(true, () -> {
			return ctdbJNI.InsField(this.tblHandle.getPointer(), before, name, type, length);
		});		
		if (cr.getErrorCode() == 0) {
			Handle fieldHandle = new Handle(cr.getResult(), this.tblHandle);
			return new Field(fieldHandle);
		}
		throw new FDBException(cr.getErrorCode(), "Can't insert field into table");
	}
	
	/**
	 * Insert a field in table.
	 * 
	 * @param before     Insert position before field
	 * @param name       Field name to insert
	 * @param type       Field type
	 * @param length     Field length
	 * @return See {@link ctdbJNI#InsFieldByName(long, String, String, int, int)}
	 * @throws FDBException 
	 */
	public Field insertField(final String before, final String name, final int type, final int length) throws FDBException {
		CommandResult<Long> cr = this.executor.returnResultLong(true, () -> {
			return ctdbJNI.InsFieldByName(this.tblHandle.getPointer(), before, name, type, length);
		});
		if (cr.getErrorCode() == 0) {
			Handle fieldHandle = new Handle(cr.getResult(), this.tblHandle);
			return new Field(fieldHandle);
		}
		throw new FDBException(cr.getErrorCode(), "Can't insert field into table");
	}
	
	/**
	 * Move a field to another location.
	 * 
	 * @param field     Field to move
	 * @param pos       Move field to position
	 * @throws FDBException 
	 */
	public void moveField(final Field field, final int pos) throws FDBException {
		CommandResult<Integer> cr = this.executor.returnResultInt(false, () -> {
			// Only the field's handle is passed to MoveField. The executor still runs on the table
			// handle.
			return ctdbJNI.MoveField(field.getHandle().getPointer(), pos);
		});
		if (cr.getResult() != 0) {
			throw new FDBException(cr.getResult(), "Can't move field in table");
		}
	}

	/**
	 * Partition a table by name.
	 * 
	 * @param name       Partition name
	 * @param mode       Partition mode
	 * @return See {@link ctdbJNI#PartAdminByName(long, String, int, int)}
	 * @throws FDBException 
	 */
	public int partition(String name, int mode) throws FDBException {
		int responseCode = 0;
		int errorCode = 0;
		// Unlike the id overload, this one calls into the engine only while the engine is valid.
		// Otherwise both codes stay 0 and the method returns 0 without any native call.
		if (Engine.isValid()) {
			// mode 2048 reports its error separately from the result
			if (mode == 2048) {
				CommandResult<Integer> cr = this.executor.returnResultAndError(() -> {
					return ctdbJNI.PartAdminByName(this.tblHandle.getPointer(), name, mode, 1);
				});
				// In mode 2048 a nonzero result is returned to the caller as long as the separate
				// error code is 0.
				responseCode = cr.getResult();
				errorCode = cr.getErrorCode();
			} else {
				CommandResult<Integer> cr = this.executor.returnResultAndError(() -> {
					return ctdbJNI.PartAdminByName(this.tblHandle.getPointer(), name, mode, 0);
				});
				responseCode = cr.getResult();
				// For every mode except 2048 the result doubles as the error code. Any nonzero
				// result throws, so success here always returns 0.
				errorCode = responseCode;
			}
		}
		if (errorCode == 0) {
			return responseCode;
		}
		throw new FDBException(errorCode, "Can't perform partition operation");
	}

	/**
	 * Partition a table by id.
	 * 
	 * @param id         Partition id
	 * @param mode       Partition mode
	 * @return See {@link ctdbJNI#PartAdminByNumber(long, int, int, int)}
	 * @throws FDBException 
	 */
	public int partition(int id, int mode) throws FDBException {
		int responseCode;
		int errorCode;
		// mode 2048 reports its error separately from the result
		if (mode == 2048) {
			// This overload has no engine or pre() check and always calls into the engine.
			CommandResult<Integer> cr = this.executor.returnResultAndError(() -> {
				return ctdbJNI.PartAdminByNumber(this.tblHandle.getPointer(), id, mode, 1);
			});
			responseCode = cr.getResult();
			errorCode = cr.getErrorCode();
		} else {
			CommandResult<Integer> cr = this.executor.returnResultAndError(() -> {
				return ctdbJNI.PartAdminByNumber(this.tblHandle.getPointer(), id, mode, 0);
			});
			responseCode = cr.getResult();
			errorCode = responseCode;
		}
		if (errorCode == 0) {
			return responseCode;
		}
		throw new FDBException(errorCode, "Can't perform partition operation");
	}

	/**
	 * Set an identity field on table.
	 * 
	 * @param name       Field name
	 * @param offset     Identity offset start
	 * @param increment  Identity increment by value
	 * @throws FDBException 
	 */
	public void setIdentityField(String name, long offset, long increment) throws FDBException {
		int responseCode = this.executor.returnResult(() -> {
			return ctdbJNI.SetIdentityField(this.tblHandle.getPointer(), name, offset, increment);
		});
		if (responseCode != 0) {
			throw new FDBException(responseCode, "Can't set identity field for table");
		}
	}
}
