package com.mitarex.db.client;

import MitaRex.CtreeDb.Engine;
import MitaRex.CtreeDb.ctdbJNI;

/**
 * Provides options for executing database commands
 */
public class CommandExecutor {

	/**
	 * Handle to the database connection
	 */
	private Handle handle;
	
	/**
	 * Create a new command executor
	 * @param handle  handle to the database connection
	 */
	public CommandExecutor(Handle handle) {
		this.handle = handle;
	}

	/**
	 * Execute a database command with a return value
	 * @param command  database command
	 * @return  the return value from the command
	 * @throws FDBException
	 */
	public <T> T returnResult(ReturnCommand<T> command) throws FDBException {
		// Every command runs between handle.pre() and handle.post(). If the engine is invalid or
		// pre() fails, nothing runs and 9999 is thrown.
		if (! (Engine.isValid() && handle.pre()))
			throw new FDBException(9999, "Can't execute database command");
		T result = command.run();
		handle.post();
		return result;
	}

	/**
	 * Execute a database command with a return value and error code
	 * @param command  database command
	 * @return  the return value from the command and an error code
	 * @throws FDBException
	 */
	public <T> CommandResult<T> returnResultAndError(ReturnCommand<T> command) throws FDBException {
		if (! (Engine.isValid() && handle.pre()))
			throw new FDBException(9999, "Can't execute database command");
		CommandResult<T> rs = new CommandResult<T>();
		rs.setResult(command.run());
                // The error code is read before post(), while the handle is still held. It is
                // stored even when the command succeeded.
		rs.setErrorCode(ctdbJNI.GetError(handle.getPointer()));
		handle.post();
		return rs;
	}
	
	/**
	 * Execute a database command with a char return value
	 * @param command  database command
	 * @return  the return value from the command
	 * @throws FDBException
	 */
	public CommandResult<Character> returnResultChar(ReturnCommand<Character> command) throws FDBException {
		if (! (Engine.isValid() && handle.pre()))
			throw new FDBException(9999, "Can't execute database command");
		CommandResult<Character> rs = new CommandResult<Character>();
		Character result = command.run();
		rs.setResult(result);
		// Only a NUL char counts as failure. Any other char skips the native error lookup.
		if (result == (char)0) {
			rs.setErrorCode(ctdbJNI.GetError(handle.getPointer()));
		}
		handle.post();
		return rs;
	}

	/**
	 * Execute a database command with a double return value
	 * @param command  database command
	 * @return  the return value from the command
	 * @throws FDBException
	 */
	public CommandResult<Double> returnResultDbl(ReturnCommand<Double> command) throws FDBException {
		if (! (Engine.isValid() && handle.pre()))
			throw new FDBException(9999, "Can't execute database command");
		CommandResult<Double> rs = new CommandResult<Double>();
		Double result = command.run();
		rs.setResult(result);
		// Only an exact 0.0 triggers the error lookup. Negative results count as valid here.
		if (result == 0) {
			rs.setErrorCode(ctdbJNI.GetError(handle.getPointer()));
		}
		handle.post();
		return rs;
	}

	/**
	 * Execute a database command with a int return value
	 * @param command  database command
	 * @return  the return value from the command
	 * @throws FDBException
	 */
	public CommandResult<Integer> returnResultInt(boolean zeroInvalid, ReturnCommand<Integer> command) throws FDBException {
		if (! (Engine.isValid() && handle.pre()))
			throw new FDBException(9999, "Can't execute database command");
		CommandResult<Integer> rs = new CommandResult<Integer>();
		Integer result = command.run();
		rs.setResult(result);
		// A negative result always fetches the error. Zero counts as failure only when zeroInvalid
		// is set, so with zeroInvalid false a result of 0 is a valid answer.
		if ((zeroInvalid && result<=0) || result < 0) {
			rs.setErrorCode(ctdbJNI.GetError(handle.getPointer()));
		}
		handle.post();
		return rs;
	}

	/**
	 * Execute a database command with a long return value
	 * @param command  database command
	 * @return  the return value from the command
	 * @throws FDBException
	 */
	public CommandResult<Long> returnResultLong(boolean zeroInvalid, ReturnCommand<Long> command) throws FDBException {
		if (! (Engine.isValid() && handle.pre()))
			throw new FDBException(9999, "Can't execute database command");
		CommandResult<Long> rs = new CommandResult<Long>();
		Long result = command.run();
		rs.setResult(result);
		// Same rule as returnResultInt: negative always fails, and zero fails only with
		// zeroInvalid.
		if ((zeroInvalid && result<=0) || result < 0) {
			rs.setErrorCode(ctdbJNI.GetError(handle.getPointer()));
		}
		handle.post();
		return rs;
	}

	/**
	 * Execute a database command with a String return value
	 * @param command  database command
	 * @return  the return value from the command
	 * @throws FDBException
	 */
	public CommandResult<String> returnResultStr(boolean emptyInvalid, ReturnCommand<String> command) throws FDBException {
		if (! (Engine.isValid() && handle.pre()))
			throw new FDBException(9999, "Can't execute database command");
		CommandResult<String> rs = new CommandResult<String>();
		String result = command.run();
		rs.setResult(result);
		// Null always counts as failure. An empty string counts only when emptyInvalid is true.
		if (result == null || (emptyInvalid && result.length() == 0)) {
			rs.setErrorCode(ctdbJNI.GetError(handle.getPointer()));
		}
		handle.post();
		return rs;
	}

	/**
	 * Execute a database command without a return value
	 * @param command  database command
	 */
	public void run(RunCommand command) {
		// Unlike the other methods this returns silently instead of throwing, so the caller cannot
		// tell the command was skipped.
		if (! (Engine.isValid() && handle.pre()))
                        return;
		command.run();
		handle.post();
	}

	}
