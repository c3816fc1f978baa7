/*
 * Wraps one session handle to query the connected server: its clock, connection limit, name,
 * product name and version, primary role and SQL capability. The constructor builds a
 * CommandExecutor on the same handle, and each query except isUnicode runs its native call through
 * that executor. Methods that get a CommandResult or an integer status check it for zero and throw
 * FDBException otherwise. getName and isSQL return the executor's result directly.
 */
package com.mitarex.db.client;

import MitaRex.CtreeDb.ctdbJNI;

import java.util.Calendar;

public class Server {
  private final CommandExecutor executor;
  private final Handle sessionHandle;

  protected Server(Handle sessionHandle) {
    this.sessionHandle = sessionHandle;
    this.executor = new CommandExecutor(sessionHandle);
  }

  /**
   * Needs no session handle or executor, so it can be called in any session state.
   */
  public boolean isUnicode() {
    return ctdbJNI.IsUnicodeLib();
  }

  public Calendar getDateTime() throws FDBException {
    CommandResult<Double> cr =
        executor.returnResultDbl(() -> ctdbJNI.GetServerDateTime(sessionHandle.getPointer()));
    if (cr.getErrorCode() == 0) {
      // The server returns its date and time as a double, which DateTimeUtils turns into a
      // Calendar.
      return DateTimeUtils.unpackDateTime(cr.getResult());
    } else {
      throw new FDBException(cr.getErrorCode(), "Can't get server date and time");
    }
  }

  public int getMaxConnections() throws FDBException {
    CommandResult<Integer> cr =
        executor.returnResultInt(true, () -> ctdbJNI.GetMaxConnections(sessionHandle.getPointer()));
    if (cr.getErrorCode() == 0) return cr.getResult();
    else throw new FDBException(cr.getErrorCode(), "Cannot get Max Connections");
  }

  public String getName() throws FDBException {
    return executor.returnResult(() -> ctdbJNI.GetServerName(sessionHandle.getPointer()));
  }

  public String getProductName() throws FDBException {
    CommandResult<String> cr =
        executor.returnResultStr(
            true, () -> ctdbJNI.GetProductName(sessionHandle.getPointer()));
    if (cr.getErrorCode() == 0) {
      return cr.getResult();
    } else {
      throw new FDBException(cr.getErrorCode(), "Can't get product name");
    }
  }

  public String getProductVersion() throws FDBException {
    CommandResult<String> cr =
        executor.returnResultStr(
            true, () -> ctdbJNI.GetProductVersion(sessionHandle.getPointer()));
    if (cr.getErrorCode() == 0) {
      return cr.getResult();
    } else {
      throw new FDBException(cr.getErrorCode(), "Can't get product version");
    }
  }

  public boolean isPrimary() throws FDBException {
    // One-element array acting as an out-parameter that the native call fills with the server
    // role; the call's return value is only the status code.
    boolean[] primaryServer = {false};
    Integer responseCode =
        executor.returnResult(
            () -> ctdbJNI.IsPrimaryServer(sessionHandle.getPointer(), primaryServer));
    if (responseCode == 0) {
      return primaryServer[0];
    } else {
      throw new FDBException(responseCode, "Can't get server role");
    }
  }

  public boolean isSQL() throws FDBException {
    return executor.returnResult(() -> ctdbJNI.IsSQLServer(sessionHandle.getPointer()));
  }
}
