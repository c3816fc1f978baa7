/*
 * Moves one shared record through its table by running the native first, last, next and previous
 * calls through a command executor, then turns each status code into a result. On success every
 * method returns the same Record instance it was built with, now repositioned, so callers must not
 * treat results as separate copies.
 */
package com.mitarex.db.client;

import MitaRex.CtreeDb.ctdbJNI;

public class Cursor {

	private final Record record;
	private final CommandExecutor executor;

	public Cursor(Record record) {
		this.record = record;
		this.executor = new CommandExecutor(record.getHandle());
	}
	
	public Record getFirstRecord() throws FDBException {
		Integer responseCode = executor.returnResult(() -> { return ctdbJNI.FirstRecord(record.getHandle().getPointer()); });
		return getRecord(responseCode, "[Cursor] Can't get first record");
	}

	public Record getLastRecord() throws FDBException {
		Integer responseCode = executor.returnResult(() -> { return ctdbJNI.LastRecord(record.getHandle().getPointer()); });
		return getRecord(responseCode, "[Cursor] Can't get last record");
	}

	public Record getNextRecord() throws FDBException {
		Integer responseCode = executor.returnResult(() -> { return ctdbJNI.NextRecord(record.getHandle().getPointer()); });
		return getRecord(responseCode, "[Cursor] Can't get next record");
	}

	public Record getPreviousRecord() throws FDBException {
		Integer responseCode = executor.returnResult(() -> { return ctdbJNI.PrevRecord(record.getHandle().getPointer()); });
		return getRecord(responseCode, "[Cursor] Can't get previous record");
	}

	/**
	 * A status of 0 returns the record and 101 returns null instead of throwing. Any other status
	 * throws with that code.
	 */
	private Record getRecord (int responseCode, String errorMessage) throws FDBException {
		if (responseCode == 0) {
			return record;
		} else if (responseCode == 101) {
			return null;
		}
		throw new FDBException(responseCode, errorMessage);
	}

}
