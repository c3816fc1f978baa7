package com.mitarex.db.client;

import MitaRex.CtreeDb.Engine;
import MitaRex.CtreeDb.ctdbJNI;

/**
 * This class returns the properties for a session of connection.
 *
 * @see MitaRex.CtreeDb.ctdbJNI
 */
public class SessionProperties {
  private final CommandExecutor executor;
  private Handle sessionHandle;

  /**
   * Shares the handle of the session that created it. Nothing here frees the handle; Session.close
   * does.
   */
  public SessionProperties(Handle sessionHandle) {
    this.sessionHandle = sessionHandle;
    executor = new CommandExecutor(sessionHandle);
  }

  /**
   * Gets the value of the operation state flag.
   *
   * @return Operation state flag, 0 if the engine or handle is not available
   */
  public int getOperationState() {
    // Unlike the other methods, this one calls the native code directly. It guards the call with
    // an engine check and pre()/post() around the handle. A result of 0 can mean the flag is off
    // or that the engine or handle was unavailable; the caller cannot tell which.
    if (Engine.isValid() && sessionHandle.pre()) {
      int opState = ctdbJNI.GetOperationState(sessionHandle.getPointer());
      sessionHandle.post();
      return opState;
    }
    return 0;
  }

  /**
   * Sets the value of the operation state flag.
   *
   * @param mode The operation state mode
   * @param state The on/off: 1/0 flag
   * @throws FDBException
   */
  public void setOperationState(int mode, int state) throws FDBException {
    // If the engine is invalid or pre() fails, this returns without setting anything and without
    // throwing.
    if (Engine.isValid() && sessionHandle.pre()) {
      int responseCode = ctdbJNI.SetOperationState(sessionHandle.getPointer(), mode, state);
      // post() runs before the response code is checked, so the handle is released even when an
      // exception follows.
      sessionHandle.post();
      if (responseCode != 0) {
        throw new FDBException(responseCode, "Can't set operation state");
      }
    }
  }

  /**
   * Removes the current path prefix information.
   *
   * @throws FDBException
   */
  public void clearPathPrefix() throws FDBException {
    // Like the setters below, this throws FDBException with the native code on any nonzero
    // response.
    Integer responseCode =
        executor.returnResult(() -> ctdbJNI.ClearPathPrefix(sessionHandle.getPointer()));
    if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't clear path prefix");
    }
  }

  /**
   * Obtains the attach mode of the session.
   *
   * @return The attach mode
   * @throws FDBException
   */
  public int getAttachMode() throws FDBException {
    return executor.returnResult(() -> ctdbJNI.GetAttachMode(sessionHandle.getPointer()));
  }

  /**
   * Obtains the current session id from the client session.
   *
   * @return The session id
   * @throws FDBException
   */
  public int getId() throws FDBException {
    return executor.returnResult(() -> ctdbJNI.GetSessionId(sessionHandle.getPointer()));
  }

  /**
   * Gets the library type for the session.
   *
   * @return The library type. See {@link MitaRex.CtreeDb.Types.LibType}
   * @throws FDBException
   */
  public int getLibType() throws FDBException {
    return executor.returnResult(() -> ctdbJNI.GetLibType(sessionHandle.getPointer()));
  }

  /**
   * Gets the session parameters.
   *
   * @param type Number of parameter: see {@link SessionParams}
   * @return Value of the parameter
   * @throws FDBException
   */
  public int getParam(int type) throws FDBException {
    // The type values are listed in SessionParams. The native result is returned as-is, with no
    // error check here.
    return executor.returnResult(() -> ctdbJNI.GetSessionParams(sessionHandle.getPointer(), type));
  }

  /**
   * Returns the password that was set in logon for this session.
   *
   * @return password
   * @throws FDBException
   */
  public String getPassword() throws FDBException {
    return executor.returnResult(() -> ctdbJNI.GetUserPassword(sessionHandle.getPointer()));
  }

  /**
   * Returns the session path.
   *
   * @return session path
   * @throws FDBException
   */
  public String getPath() throws FDBException {
    // Unlike the plain returnResult getters in this class, this one checks the error code itself
    // and throws on failure.
    CommandResult<String> cr =
        executor.returnResultStr(false, () -> ctdbJNI.GetSessionPath(sessionHandle.getPointer()));
    if (cr.getErrorCode() == 0) {
      return cr.getResult();
    } else {
      throw new FDBException(cr.getErrorCode(), "Can't get session path");
    }
  }

  /**
   * Returns the session's path prefix.
   *
   * @return path prefix
   * @throws FDBException
   */
  public String getPathPrefix() throws FDBException {
    return executor.returnResult(() -> ctdbJNI.GetPathPrefix(sessionHandle.getPointer()));
  }

  /**
   * Returns the session type.
   *
   * @return The session type
   * @throws FDBException
   */
  public int getType() throws FDBException {
    return executor.returnResult(() -> ctdbJNI.GetSessionType(sessionHandle.getPointer()));
  }

  /**
   * Returns the user name that was set for this session.
   *
   * @return user name of the logged session
   * @throws FDBException
   */
  public String getUserName() throws FDBException {
    return executor.returnResult(() -> ctdbJNI.GetUserLogonName(sessionHandle.getPointer()));
  }

  /**
   * Checks the active status of the session.
   *
   * @return true or false
   * @throws FDBException
   */
  public boolean isActive() throws FDBException {
    return executor.returnResult(() -> ctdbJNI.IsActiveSession(sessionHandle.getPointer()));
  }

  /**
   * Determines whether the session access to file is shared or exclusive.
   *
   * @return true or false
   * @throws FDBException
   */
  public boolean isExclusive() throws FDBException {
    return executor.returnResult(() -> ctdbJNI.IsSessionExclusive(sessionHandle.getPointer()));
  }

  /**
   * Determines whether the database engine is operating in failover state.
   *
   * @return true or false
   * @throws FDBException
   */
  public boolean isFailoverStateSet() throws FDBException {
    return executor.returnResult(() -> ctdbJNI.GetFailOverState(sessionHandle.getPointer()));
  }

  /**
   * Indicates whether this client will only logon and then logoff.
   *
   * @return true or false
   * @throws FDBException
   */
  public boolean isLogonOnly() throws FDBException {
    return executor.returnResult(() -> ctdbJNI.GetLogonOnly(sessionHandle.getPointer()));
  }

  /**
   * Resets the fail over state.
   */
  public void resetFailoverState() {
    // run() returns nothing, so any failure of the native reset is not reported to the caller.
    executor.run(() -> ctdbJNI.ResetFailOverState(sessionHandle.getPointer()));
  }

  /**
   * Specifies if the session access to file is shared or exclusive.
   *
   * @param exclusive true/false
   * @throws FDBException
   */
  public void setExclusive(boolean exclusive) throws FDBException {
    Integer responseCode =
        executor.returnResult(
            () -> ctdbJNI.SetSessionExclusive(sessionHandle.getPointer(), exclusive));
    if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't set exclusive");
    }
  }

  /**
   * Sets the session id of the session handle.
   *
   * @param id Session id
   */
  public void setId(int id) {
    // The id is set through run(), so no error code comes back and none is checked.
    executor.run(() -> ctdbJNI.SetSessionId(sessionHandle.getPointer(), id));
  }

  /**
   * Indicates that this client will only logon and then logoff.
   *
   * @param logonOnly true/false
   * @throws FDBException
   */
  public void setLogonOnly(boolean logonOnly) throws FDBException {
    Integer responseCode =
        executor.returnResult(() -> ctdbJNI.SetLogonOnly(sessionHandle.getPointer(), logonOnly));
    if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't set logon only");
    }
  }

  /**
   * Sets the log path of the session.
   *
   * @param path The full path and filename
   * @throws FDBException
   */
  public void setLogPath(String path) throws FDBException {
    Integer responseCode =
        executor.returnResult(() -> ctdbJNI.SetLogPath(sessionHandle.getPointer(), path));
    if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't set log path");
    }
  }

  /**
   * Sets the node name of the session.
   *
   * @param name The node name
   * @throws FDBException
   */
  public void setName(String name) throws FDBException {
    Integer responseCode =
        executor.returnResult(() -> ctdbJNI.SetCurrentNodeName(sessionHandle.getPointer(), name));
    if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't set current node name");
    }
  }

  /**
   * Sets the session parameter.
   *
   * @param param The type of the parameter. See {@link SessionParams}
   * @param value The value of the parameter
   * @throws FDBException
   */
  public void setParam(int param, int value) throws FDBException {
    // Both param and value go to the native layer unchecked. Valid param numbers come from
    // SessionParams.
    Integer responseCode =
        executor.returnResult(() -> ctdbJNI.SetSessionParams(sessionHandle.getPointer(), param, value));
    if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't set param");
    }
  }

  /**
   * Sets a path for the session.
   *
   * @param path The session path
   * @throws FDBException
   */
  public void setPath(String path) throws FDBException {
    Integer responseCode =
        executor.returnResult(() -> ctdbJNI.SetSessionPath(sessionHandle.getPointer(), path));
    if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't set session path");
    }
  }

  /**
   * Assigns the path prefix information used by the database engine when translating a relative
   * file name to an absolute path name.
   *
   * @param path The path prefix
   * @throws FDBException
   */
  public void setPathPrefix(String path) throws FDBException {
    Integer responseCode =
        executor.returnResult(() -> ctdbJNI.SetPathPrefix(sessionHandle.getPointer(), path));
    if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't set path prefix");
    }
  }

  /**
   * Sets the status log path of the session.
   *
   * @param path The status log path
   * @throws FDBException
   */
  public void setStatusLogPath(String path) throws FDBException {
    Integer responseCode =
        executor.returnResult(() -> ctdbJNI.SetStatusLogPath(sessionHandle.getPointer(), path));
    if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't set status log path");
    }
  }

  /**
   * Assigns the temp directory path prefix used for temporary files.
   *
   * @param path The path to the temporary files
   * @throws FDBException
   */
  public void setTempPath(String path) throws FDBException {
    Integer responseCode =
        executor.returnResult(() -> ctdbJNI.SetTempPath(sessionHandle.getPointer(), path));
    if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't set the temp path");
    }
  }

  /**
   * Sets the session type.
   *
   * @param type The session type
   * @throws FDBException
   */
  public void setType(int type) throws FDBException {
    Integer responseCode =
        executor.returnResult(() -> ctdbJNI.SetSessionType(sessionHandle.getPointer(), type));
    if (responseCode != 0) {
      throw new FDBException(responseCode, "Can't set the session type");
    }
  }
}
