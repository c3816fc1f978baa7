package com.mitarex.db.client;

import MitaRex.CtreeDb.Types.CTDBRET;
import MitaRex.CtreeDb.ctdbJNI;

/**
 * Wraps one native database handle. Every call goes through the executor, so each one is bracketed
 * by the handle's pre and post checks.
 */
public class Database implements AutoCloseable {

	/**
	 * Handle to the database that is open
	 */
	private Handle handle;
	
	/**
	 * The command executor for the database
	 */
	private final CommandExecutor executor;
	
	/**
	 * Create a new Database instance.
	 * @param dbHandle  handle to the database connection
	 */
	protected Database(Handle dbHandle) throws FDBException {
        this.handle = dbHandle;
       executor= new CommandExecutor(dbHandle);
	}

	/**
	 * Close the database connection when done
	 * @throws Exception
	 */
	@Override
	public void close() throws Exception {
		// After the first call the handle is null, so a second close() frees nothing.
		if (this.handle!=null) {
			executor.run(()-> {ctdbJNI.FreeDatabase(this.handle.getPointer());});
		}
		// Cleared even when the executor skipped the free because the engine or handle was not
		// usable.
		this.handle = null;
	}

	public DatabaseProperties getProperties() {
    	return new DatabaseProperties(handle);
    }
    
	/**
	 * Add a existing table object
	 * @param name		table name
	 * @param path		table path
	 * @throws  FDBException
	 */
	public void addExistingTable(String name, String path) throws FDBException {
		// These calls return a native status where 0 means success. Any other value is thrown with
		// that code.
		Integer responseCode = executor.returnResult(() -> { return ctdbJNI.AddTable(handle.getPointer(), name, path); });
        if (responseCode != 0)  {
        	throw new FDBException(responseCode, "[Database] Can't add existing table");
        }
	}

	/**
	 * Add a existing table object
	 * @param name		table name
	 * @param fileName		table file name
	 * @param path		table path
	 * @throws  FDBException
	 */
	public void addExistingTable(String name, String fileName, String path) throws FDBException {
		Integer responseCode = executor.returnResult(() -> { return ctdbJNI.AddTableXtd(handle.getPointer(), name, fileName,path); });
        if (responseCode != 0)  {
        	throw new FDBException(responseCode, "[Database] Can't add existing table");
        }
	}
	
	
	/**
	 * Add MRT table
	 * @param name			table name
	 * @param parentName	parent table name
	 * @param info			table info flags
	 * @throws  FDBException
	 */
	public void addExistingMRTTable(String name, String parentName, int info) throws FDBException {
		Integer responseCode = executor.returnResult(() -> { return ctdbJNI.AddMRTTable(handle.getPointer(), name, parentName, info); });
        if (responseCode != 0)  {
        	throw new FDBException(responseCode, "[Database] Can't add MRT table");
        }
	}
	
	/**
	 * Close all the tables for this database
	 * @throws  FDBException
	 */
	public void closeAllTables() throws FDBException {
		Integer responseCode = executor.returnResult(() -> { return ctdbJNI.CloseAll(handle.getPointer()); });
        if (responseCode != 0)  {
        	throw new FDBException(responseCode, "[Database] Can't close all tables");
        }
	}
	
	/**
	 * Create MRT table
	 * @param name			table name
	 * @param parentName	parent table name
	 * @param createMode	create mode / flags
	 * @param filter    	filter condition
	 * @throws  FDBException
	 */
	public void createMRTTable(String name, String parentName, int createMode, String filter) throws FDBException {
		Integer responseCode = executor.returnResult(() -> { return ctdbJNI.CreateMRTTable(handle.getPointer(), name, parentName, createMode, filter); });
        if (responseCode != 0)  {
        	throw new FDBException(responseCode, "[Database] Can't create MRT table");
        }
	}
	
	/**
	 * Delete table
	 * @param name     		table name
	 * @param password  	password, if used, or NULL
	 * @throws  FDBException
	 */
	public void deleteTable(String name, String password) throws FDBException {
		Integer responseCode = executor.returnResult(() -> { return ctdbJNI.DeleteTable(handle.getPointer(), name, password); });
        if (responseCode != 0)  {
        	throw new FDBException(responseCode, "[Database] Can't delete table");
        }
	}
	
	/**
	 * Disconnect the connection
	 * @throws  FDBException
	 */
	public void disconnect() throws FDBException {
		Integer responseCode = executor.returnResult(() -> { return ctdbJNI.Disconnect(handle.getPointer()); });
        if (responseCode != 0)  {
        	throw new FDBException(responseCode, "[Database] Can't disconnect");
        }
	}

	/**
	 * Drop table
	 * @param name     	table name
	 * @throws  FDBException
	 */
	public void dropTable(String name) throws FDBException {
		Integer responseCode = executor.returnResult(() -> { return ctdbJNI.DropTable(handle.getPointer(), name); });
        if (responseCode != 0)  {
        	throw new FDBException(responseCode, "[Database] Can't drop table");
        }
	}
	
    /**
     * Loads an active Table object.
     * @param name              table name
     * @return the loaded active Table object, or null if none is found
     * @throws  FDBException
     */
    public Table getActiveTable(String name) throws FDBException {
        Long pointer = executor.returnResult(() -> { return ctdbJNI.FindActiveTable(handle.getPointer(), name); });
        // A pointer of zero or less means no active table by that name. Null is returned instead
        // of throwing.
        if (pointer > 0) {
            Handle tblHandle = new Handle(pointer, handle);
            return new Table(tblHandle);
        }
        return null;
    }

    /**
     *
     * Get first table name
     * @return first table name
     * @throws FDBException
     */
    public String getFirstTableName() throws FDBException {
        // Passing true makes an empty name count as failure as well as null. Error 101 marks the
        // end of the table list and is not thrown, so the null or empty result is returned as it
        // is.
        CommandResult<String> cr = executor.returnResultStr(true, ()->{return ctdbJNI.FirstTable(handle.getPointer());});
        int errorCode = cr.getErrorCode();
        if (errorCode != 0 && errorCode != 101) {
            throw new FDBException(errorCode, "[Database] Can't get first table name");
        }
        return cr.getResult();
    }

    /**
     * Get next table name
     * @return next table name
     * @throws FDBException
     */
    public String getNextTableName() throws FDBException {
        // Call after getFirstTableName to walk the list. A 101 error ends the walk without
        // throwing.
        CommandResult<String> cr = executor.returnResultStr(true, ()->{return ctdbJNI.NextTable(handle.getPointer());});
        int errorCode = cr.getErrorCode();
        if (errorCode != 0 && errorCode != 101) {
            throw new FDBException(errorCode, "[Database] Can't get next table name");
        }
        return cr.getResult();
    }
        
    /**
     * Loads and opens a Table object.
     * @param name              table name
     * @return the loaded and opened Table object
     * @throws  FDBException
     */
    public Table getTable(String name) throws FDBException {
        // Allocation happens before open, so an allocation failure surfaces from newTable before
        // any open is attempted.
        Table tbl = newTable();
        tbl.open(name);
        return tbl;
    }
    
    /**
     * Gets a table's name.
     * @param uid           UID of the table to search for
     * @return the table's name
     * @throws FDBException if there is a issue with locating the table
     */
    public String getTableName(int uid) throws FDBException {
    	// Unlike the table-name walk, every nonzero error is thrown here, including 101. An empty
    	// name is also treated as a failure.
    	CommandResult<String> cr = executor.returnResultStr(true, ()->{return ctdbJNI.FindTableByUID(handle.getPointer(), uid);});
        int errorCode = cr.getErrorCode();
        if (errorCode == 0) {
            return  cr.getResult();
        }
        throw new FDBException(errorCode, "[Database] Can't get table name");
    }
    
    /**
     * Gets the table's path.
     * @param name          table name
     * @return the table's path
     * @throws FDBException if there is a issue with locating the table
     */
    public String getTablePath(String name) throws FDBException {
    	CommandResult<String> cr = executor.returnResultStr(true, ()->{return ctdbJNI.FindTable(handle.getPointer(), name);});
        int errorCode = cr.getErrorCode();
        if (errorCode == 0) {
            return  cr.getResult();
        }
        throw new FDBException(errorCode, "[Database] Can't get table path");
    } 

    /**
     * Gets a table's UID
     * @param name          table name
     * @return the table's UID
     * @throws FDBException if there is a issue with locating the table
     */
    public int getTableUID(String name) throws FDBException {
    	// zeroInvalid is true, so a UID of 0 or below fetches the native error. A nonzero error is
    	// thrown.
    	CommandResult<Integer> cr = executor.returnResultInt(true, ()->{return ctdbJNI.GetTableUID(handle.getPointer(), name);});
        int errorCode = cr.getErrorCode();
        if (errorCode == 0) {
            return  cr.getResult();
        }
        throw new FDBException(errorCode, "[Database] Can't get table UID");
    } 
    
    /**
     * Allocate a new table object
     * @return newly allocated table object
     * @throws  FDBException
     */
    public Table newTable() throws FDBException {
        // Any pointer of zero or less is reported as NOMEMORY, whatever the native cause was.
        Long pointer = executor.returnResult(() -> { return ctdbJNI.AllocTable(handle.getPointer());});
         
        if (pointer > 0) {
            Handle tblHandle = new Handle(pointer, handle);
            return new Table(tblHandle);
        }
         throw new FDBException(CTDBRET.NOMEMORY.getErrno(), "[Database] Can't create new table");
    }
    
	/**
	 * Remove table
	 * @throws  FDBException
	 */
	public void removeTable() throws FDBException {
		Integer responseCode = executor.returnResult(() -> { return ctdbJNI.RemoveTable(handle.getPointer()); });
        if (responseCode != 0)  {
        	throw new FDBException(responseCode, "[Database] Can't remove table");
        }
	}
	
	/**
	 * Rename a table
	 * @param oldName		old table name
	 * @param newName    	new table name
	 * @throws  FDBException
	 */
	public void renameTable(String oldName, String newName) throws FDBException {
		Integer responseCode = executor.returnResult(() -> { return ctdbJNI.RenameTable(handle.getPointer(), oldName, newName); });
        if (responseCode != 0)  {
        	throw new FDBException(responseCode, "[Database] Can't rename table");
        }
	}
	
	/**
	 * Set MRT table filter
	 * @param condition filter condition
	 * @throws  FDBException
	 */
	public void setMRTTableFilter(String condition) throws FDBException {
		Integer responseCode = executor.returnResult(() -> { return ctdbJNI.SetMRTTableFilter(handle.getPointer(), condition); });
        if (responseCode != 0)  {
        	throw new FDBException(responseCode, "[Database] Can't set MRT table filter");
        }
	}
}
