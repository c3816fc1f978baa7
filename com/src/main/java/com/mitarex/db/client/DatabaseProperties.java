package com.mitarex.db.client;

import MitaRex.CtreeDb.ctdbJNI;

/**
 * Reads and sets properties through the same handle the Database holds. It keeps no copy of any
 * property value.
 */
public class DatabaseProperties {
	
	/**
	 * Handle to the database connection 
	 */
	private final Handle handle;

	/**
	 * The command executor for the database
	 */
	private final CommandExecutor executor;

	protected DatabaseProperties(Handle dbHandle) {
		this.handle = dbHandle;
		this.executor= new CommandExecutor(dbHandle);
	}

	
    /**
     * Gets the default SQL table owner
     * @return default owner
     * @throws FDBException on general error
     */
     public String getDefaultSqlTableOwner() throws FDBException {
    	 // returnResult only throws when the engine or handle is unusable. Native errors are not
    	 // checked, and the raw value is returned.
    	 return executor.returnResult(()->{return ctdbJNI.GetDefaultSqlTableOwner(handle.getPointer());});
     }
    
     /**
      * Gets the database's name.
      * @return the database's name
      * @throws FDBException on general error
      */
     public String getName() throws FDBException {
    	 return executor.returnResult(()->{return ctdbJNI.GetDatabaseName(handle.getPointer());});
     }

     /**
      * Gets the database's path.
      * @return the database's path
      * @throws FDBException on general error
      */
     public String getPath() throws FDBException {
    	 return executor.returnResult(()->{return ctdbJNI.GetDatabasePath(handle.getPointer());});
     }
    
     /**
      * Gets the database's UID
      * @return the database's UID
      * @throws FDBException on general error
      */
     public int getUID() throws FDBException {
    	// The UID lookup needs the database name first, so this makes two executor calls, each
    	// with its own pre and post.
    	String dbName = getName();
    	// A UID of 0 or less fetches the native error. If that error is 0, the result is still
    	// returned as it is.
    	CommandResult<Integer> cr = executor.returnResultInt(true, ()->{return ctdbJNI.GetDatabaseUID(handle.getPointer(), dbName);});
        int errorCode = cr.getErrorCode();
        if (errorCode == 0) {
            return  cr.getResult();
        }
        throw new FDBException(errorCode, "[Database properties] Can't get database UID");
     }
    
     /**
      * Gets the current table count
      * @return the table count
      * @throws FDBException on general error
      */
     public int getTableCount() throws FDBException {
    	 // The count is passed through unchecked, so a negative native value reaches the caller.
    	 return executor.returnResult(()->{return ctdbJNI.GetTableCount(handle.getPointer());});
     }
    
     /**
      * Indicates whether this database instance is "active".
      * @return true if this database instance is active
      * @throws FDBException on general error
      */
     public boolean isActive() throws FDBException {
    	 // Boolean results carry no error code, and a native failure cannot be told apart from
    	 // false.
    	 return  executor.returnResult(()->{return ctdbJNI.IsActiveDatabase(handle.getPointer());});
     }
    
     /**
      * Indicates whether this database instance is in exclusive mode (read/write).
      * @return true if database access is exclusive
      * @throws FDBException on general error
      */
     public boolean isExclusive() throws FDBException {
	     return executor.returnResult(()->{return ctdbJNI.IsDatabaseExclusive(handle.getPointer());});
     }
    
     /**
      * Indicates whether this database instance is an SQL database.
      * @return true if  SQL database
      * @throws FDBException on general error
      */
     public boolean isSQL() throws FDBException {
    	 return executor.returnResult(()->{return ctdbJNI.IsSQLDatabase(handle.getPointer());});
     }
    
     /**
      * Sets the default SQL table owner.
      * @param owner default owner
      * @throws FDBException on general error
      */
     public void setDefaultSqlTableOwner(String owner) throws FDBException {
    	 // A status of 0 means success. Any other value is thrown with that code.
    	 Integer responseCode = executor.returnResult(()->{return ctdbJNI.SetDefaultSqlTableOwner(handle.getPointer(), owner);});
         if (responseCode != 0)  {
         	throw new FDBException(responseCode, "[Database properties] Can't set default SQL table owner");
         }
     }
    
     /**
      * Sets / clears the exclusive flag.
      * @param enabled
      * @throws FDBException on general error
      */
     public void setExclusive(boolean enabled) throws FDBException {
   	 Integer responseCode = executor.returnResult(()->{return ctdbJNI.SetDatabaseExclusive(handle.getPointer(), enabled);});
        if (responseCode != 0)  {
        	throw new FDBException(responseCode, "[Database properties] Can't set exclusive flag");
        }
    }
}
