package com.mitarex.db.client;

import MitaRex.CtreeDb.Types.CTDBRET;
import MitaRex.CtreeDb.ctdbJNI;

/**
 * This class covers engine table property functions with a few convenience
 * methods added. As such, most of the methods raise errors that will result in
 * a thrown FDBException if the results are unfavorable.
 * 
 */
public class TableProperties {
    /**
     * Wraps each native call on tblHandle. The constructor builds it from the same handle, so both
     * always refer to one table.
     */
    private final CommandExecutor executor;
    private final Handle tblHandle;

    /**
     * @param tblHandle The table handle
     */
    public TableProperties(Handle tblHandle) {
        // The handle is stored as given, and every method reads its pointer at call time.
        this.tblHandle = tblHandle;
        this.executor = new CommandExecutor(tblHandle);
    }

    /**
     * Get the table creation mode.
     * 
     * @return The table create mode
     * @throws FDBException Thrown on error
     */
    public int getCreateMode() throws FDBException {
        // Getters that return a plain value do no status check in this class. The caller gets
        // whatever the executor returns.
        return this.executor.returnResult(() -> ctdbJNI.GetTableCreateMode(this.tblHandle.getPointer()));
    }

    /**
     * Get the default data file extent size for newly created data files.
     * 
     * @return The default data file extent size
     * @throws FDBException Thrown on error
     */
    public int getDataDefaultExtentSize() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.GetTableDefaultDataExtentSize(this.tblHandle.getPointer()));
    }

    /**
     * Get the data file extension of the table.
     * 
     * @return The data file extension
     * @throws FDBException Thrown on error
     */
    public String getDataFileExtension() throws FDBException {
        String ext = this.executor.returnResult(() -> ctdbJNI.GetTableExtension(this.tblHandle.getPointer()));

        // The native call returns only the string, so a null or empty extension counts as failure
        // and is reported as NOTTABLE.
        if (ext != null && ext.length() > 0) {
            return ext;
        } else {
            throw new FDBException(CTDBRET.NOTTABLE.getErrno(), "Can't get table data file extension");
        }
    }

    /**
     * Get the data file number of the table.
     * 
     * @return The data file number
     * @throws FDBException Thrown on error
     */
    public Integer getDataFileNumber() throws FDBException {
        // The number comes back with its error code. A nonzero code throws instead of returning
        // the number.
        CommandResult<Integer> cr = this.executor.returnResultInt(false,
                () -> ctdbJNI.GetDatno(this.tblHandle.getPointer()));

        if (cr.getErrorCode() == 0) {
            return cr.getResult();
        } else {
            throw new FDBException(cr.getErrorCode(), "Can't get table data file number");
        }
    }

    /**
     * Get the field delimiter character for the table.
     * 
     * @return The field delimiter character
     * @throws FDBException Thrown on error
     */
    public Character getDelimiterChar() throws FDBException {
        // Same native call as getPadChar: the second argument 1 here, versus 0 there, is what
        // separates the two getters. This one goes through returnResultAndError and getPadChar
        // through returnResultChar.
        CommandResult<Character> cr = this.executor.returnResultAndError(() -> ctdbJNI.GetPadChar(this.tblHandle.getPointer(), 1));

        if (cr.getErrorCode() == 0) {
            return cr.getResult();
        } else {
            throw new FDBException(cr.getErrorCode(), "Cannot get table delimiter char");
        }
    }

    /**
     * Get the table field count.
     * 
     * @return The field count
     * @throws FDBException Thrown on error
     */
    public int getFieldCount() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.GetTableFieldCount(this.tblHandle.getPointer()));
    }

    /**
     * Get the number of full text search indices for the table.
     * 
     * @return The full text search index count
     * @throws FDBException Thrown on error
     */
    public int getFullTextIndexCount() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.GetTableFTICount(this.tblHandle.getPointer()));
    }

    /**
     * Get the group ID of the table.
     * 
     * @return The group ID
     * @throws FDBException Thrown on error
     */
    public String getGroupId() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.GetTableGroupid(this.tblHandle.getPointer()));
    }

    /**
     * Get the identity field increment.
     * 
     * @return The identity field increment
     * @throws FDBException Thrown on error
     */
    public Long getIdentityFieldIncrement() throws FDBException {
        // Increment and seed follow the same CommandResult rule: the value is returned only when
        // the error code is 0.
        CommandResult<Long> cr = this.executor.returnResultLong(false,
                () -> ctdbJNI.GetIdentityFieldIncrement(this.tblHandle.getPointer()));

        if (cr.getErrorCode() == 0) {
            return cr.getResult();
        } else {
            throw new FDBException(cr.getErrorCode(), "Can't get table identity field increment");
        }
    }

    /**
     * Get the identity field seed.
     * 
     * @return The identity field seed
     * @throws FDBException Thrown on error
     */
    public Long getIdentityFieldSeed() throws FDBException {
        CommandResult<Long> cr = this.executor.returnResultLong(false,
                () -> ctdbJNI.GetIdentityFieldSeed(this.tblHandle.getPointer()));

        if (cr.getErrorCode() == 0) {
            return cr.getResult();
        } else {
            throw new FDBException(cr.getErrorCode(), "Can't get table identity field seed");
        }
    }

    /**
     * Get the table index count.
     * 
     * @return The table index count
     * @throws FDBException Thrown on error
     */
    public int getIndexCount() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.GetTableIndexCount(this.tblHandle.getPointer()));
    }

    /**
     * Get the default index file extent size for newly created index files.
     * 
     * @return The default index file extent size
     * @throws FDBException Thrown on error
     */
    public int getIndexDefaultExtentSize() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.GetTableDefaultIndexExtentSize(this.tblHandle.getPointer()));
    }

    /**
     * Get the index file extension of the table.
     * 
     * @return The index file extension
     * @throws FDBException Thrown on error
     */
    public String getIndexFileExtension() throws FDBException {
        String ext = this.executor.returnResult(() -> ctdbJNI.GetIndexExtension(this.tblHandle.getPointer()));

        if (ext != null && ext.length() > 0) {
            return ext;
        } else {
            throw new FDBException(CTDBRET.NOTTABLE.getErrno(), "Can't get index data file extension");
        }
    }

    /**
     * Get the last identity field value.
     * 
     * @return The last identity field value
     * @throws FDBException Thrown on error
     */
    public Long getLastIdentity() throws FDBException {
        CommandResult<Long> cr = this.executor.returnResultLong(false,
                () -> ctdbJNI.GetLastIdentity(this.tblHandle.getPointer()));

        if (cr.getErrorCode() == 0) {
            return cr.getResult();
        } else {
            throw new FDBException(cr.getErrorCode(), "Can't get last identity for table");
        }
    }

    /**
     * Get the table name.
     * 
     * @return The table name
     * @throws FDBException Thrown on error
     */
    public String getName() throws FDBException {
        String name = this.executor.returnResult(() -> ctdbJNI.GetTableName(this.tblHandle.getPointer()));

        // Same rule as the extension getters: an empty or null name throws NOTTABLE instead of
        // being returned.
        if (name != null && name.length() > 0) {
            return name;
        } else {
            throw new FDBException(CTDBRET.NOTTABLE.getErrno(), "Can't get table name");
        }
    }

    /**
     * Get the table open mode.
     * 
     * @return The open mode
     * @throws FDBException Thrown on error
     */
    public int getOpenMode() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.GetTableOpenMode(this.tblHandle.getPointer()));
    }

    /**
     * Get the table owner.
     * 
     * @return The table owner
     * @throws FDBException Thrown on error
     */
    public String getOwner() throws FDBException {
        // Unlike getName(), owner, group ID, password and path are returned without any null or
        // empty check.
        return this.executor.returnResult(() -> ctdbJNI.GetTableOwner(this.tblHandle.getPointer()));
    }

    /**
     * Get the table pad character.
     * 
     * @return The table pad character
     * @throws FDBException Thrown on error
     */
    public Character getPadChar() throws FDBException {
        CommandResult<Character> cr = this.executor.returnResultChar(() -> ctdbJNI.GetPadChar(this.tblHandle.getPointer(), 0));

        if (cr.getErrorCode() == 0) {
            return cr.getResult();
        } else {
            throw new FDBException(cr.getErrorCode(), "Cannot get table pad char");
        }
    }

    /**
     * Get the table password.
     * 
     * @return The table password
     * @throws FDBException Thrown on error
     */
    public String getPassword() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.GetTablePassword(this.tblHandle.getPointer()));
    }

    /**
     * Get the table path.
     * 
     * @return The table path
     * @throws FDBException Thrown on error
     */
    public String getPath() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.GetTablePath(this.tblHandle.getPointer()));
    }

    /**
     * Get the table permission.
     * 
     * @return The table permission
     * @throws FDBException Thrown on error
     */
    public int getPermission() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.GetTablePermission(this.tblHandle.getPointer()));
    }

    /**
     * Get the table status.
     * 
     * @return The table status
     * @throws FDBException Thrown on error
     */
    public int getStatus() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.GetTableStatus(this.tblHandle.getPointer()));
    }

    /**
     * Get the table VTABLE number.
     * 
     * @return The table VTABLE number
     * @throws FDBException Thrown on error
     */
    public Long getVTableNumber() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.GetVTableNumber(this.tblHandle.getPointer()));
    }

    /**
     * Check if the table handle is active.
     * 
     * @return True if the handle is active
     * @throws FDBException Thrown on error
     */
    public Boolean isActive() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.IsActiveTable(this.tblHandle.getPointer()));
    }

    /**
     * Check if the table was created with a RECBYT index.
     * 
     * @return True if the table was created with a RECBYT index
     * @throws FDBException Thrown on error
     */
    public Boolean isCreatedWithRecbytIndex() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.HasRecbyt(this.tblHandle.getPointer()));
    }

    /**
     * Check if the table was created with a ROWID field present.
     * 
     * @return True if the table was created with a ROWID column
     * @throws FDBException Thrown on error
     */
    public Boolean isCreatedWithRowid() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.HasRowid(this.tblHandle.getPointer()));
    }

    /**
     * Check if the delete field is present in the table.
     * 
     * @return True if the delete field is present in the table
     * @throws FDBException Thrown on error
     */
    public Boolean isDelFieldPresent() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.HasDelField(this.tblHandle.getPointer()));
    }

    /**
     * Checks if the table has null field support enabled.
     * 
     * @return True if null field support is enabled
     * @throws FDBException Thrown on error
     */
    public Boolean isNullFieldSupported() throws FDBException {
        return this.executor.returnResult(() -> ctdbJNI.HasNullFieldSupport(this.tblHandle.getPointer()));
    }

    /**
     * Check if the table is a VTABLE.
     * 
     * @return True if the table is a VTABLE
     * @throws FDBException Thrown on error
     */
    public Boolean IsVTable() throws FDBException {
        // IsVTable, and SetPath below, are capitalised unlike the other members, so callers must
        // use these exact names.
        return this.executor.returnResult(() -> ctdbJNI.IsVTable(this.tblHandle.getPointer()));
    }

    /**
     * Set the create mode for the table.
     * 
     * @param mode The table create mode
     * @throws FDBException Thrown on error
     */
    public void setCreateMode(int mode) throws FDBException {
        // Setters share one rule: the native call returns a status code, where 0 means success and
        // any other value throws FDBException carrying that code.
        int responseCode = this.executor.returnResult(() -> ctdbJNI.UpdateCreateMode(this.tblHandle.getPointer(), mode));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set create mode");
        }
    }

    /**
     * Set the default data file extent size for newly created data files.
     * 
     * @param size The default data file extent size
     * @throws FDBException Thrown on error
     */
    public void setDataDefaultExtentSize(int size) throws FDBException {
        // The size is passed as given, with no range check on the Java side.
        int responseCode = this.executor
                .returnResult(() -> ctdbJNI.SetTableDefaultDataExtentSize(this.tblHandle.getPointer(), size));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set table data file default extent size");
        }
    }

    /**
     * Set the data file extension for table data files.
     * 
     * @param ext The data file extension
     * @throws FDBException Thrown on error
     */
    public void setDataFileExtension(String ext) throws FDBException {
        int responseCode = this.executor.returnResult(() -> ctdbJNI.SetTableExtension(this.tblHandle.getPointer(), ext));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set table data file extension");
        }
    }

    /**
     * Set the default index file extent size for newly created index files.
     * 
     * @param size The default index file extent size
     * @throws FDBException Thrown on error
     */
    public void setIndexDefaultExtentSize(int size) throws FDBException {
        int responseCode = this.executor
                .returnResult(() -> ctdbJNI.SetTableDefaultIndexExtentSize(this.tblHandle.getPointer(), size));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set table index file default extent size");
        }
    }

    /**
     * Set the group ID for the table.
     * 
     * @param id The group ID
     * @throws FDBException Thrown on error
     */
    public void setGroupId(String id) throws FDBException {
        int responseCode = this.executor.returnResult(() -> ctdbJNI.SetTableGroupid(this.tblHandle.getPointer(), id));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set table group id");
        }
    }

    /**
     * Set the file extension for table index files.
     * 
     * @param ext The index file extension
     * @throws FDBException Thrown on error
     */
    public void setIndexFileExtension(String ext) throws FDBException {
        int responseCode = this.executor.returnResult(() -> ctdbJNI.SetIndexExtension(this.tblHandle.getPointer(), ext));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set table index file extension");
        }
    }

    /**
     * Set the owner for the table.
     * 
     * @param owner The table owner
     * @throws FDBException Thrown on error
     */
    public void setOwner(String owner) throws FDBException {
        String ownerToUse;

        // A null owner is sent as an empty string, so null and "" set the same value.
        if (owner == null) {
            ownerToUse = "";
        } else {
            ownerToUse = owner;
        }

        // ownerToUse is assigned exactly once in each branch, which keeps it effectively final so
        // the lambda may capture it.
        int responseCode = this.executor.returnResult(() -> ctdbJNI.SetTableOwner(this.tblHandle.getPointer(), ownerToUse));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set table owner");
        }
    }

    /**
     * Set the pad and delimiter characters for the table.
     * 
     * @param padChar The pad character
     * @param delChar The delimiter character
     * @throws FDBException Thrown on error
     */
    public void setPadDelChars(char padChar, char delChar) throws FDBException {
        // This two-argument form calls SetPadChar. The three-argument overload calls UpdatePadChar
        // and adds the rebuildDat flag.
        int responseCode = this.executor.returnResult(() -> ctdbJNI.SetPadChar(this.tblHandle.getPointer(), padChar, delChar));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set table pad/delimiter char(s)");
        }
    }

    /**
     * Set the pad and delimiter characters for the table.
     * 
     * @param padChar    The pad character
     * @param delChar    The delimiter character
     * @param rebuildDat Whether to rebuild data
     * @throws FDBException Thrown on error
     */
    public void setPadDelChars(char padChar, char delChar, boolean rebuildDat) throws FDBException {
        // rebuildDat is passed straight to the native update.
        int responseCode = this.executor
                .returnResult(() -> ctdbJNI.UpdatePadChar(this.tblHandle.getPointer(), padChar, delChar, rebuildDat));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set table pad/delimiter char(s)");
        }
    }

    /**
     * Set the password for the table.
     * 
     * @param password The table password
     * @throws FDBException Thrown on error
     */
    public void setPassword(String password) throws FDBException {
        // No null substitution happens here, unlike setOwner.
        int responseCode = this.executor.returnResult(() -> ctdbJNI.SetTablePassword(this.tblHandle.getPointer(), password));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set table password");
        }
    }

    /**
     * Set the table path.
     * 
     * @param path The table path
     * @throws FDBException Thrown on error
     */
    public void SetPath(String path) throws FDBException {
        int responseCode = this.executor.returnResult(() -> ctdbJNI.SetTablePath(this.tblHandle.getPointer(), path));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set table path");
        }
    }

    /**
     * Set the permission for the table.
     * 
     * @param mask The permission mask
     * @throws FDBException Thrown on error
     */
    public void setPermission(int mask) throws FDBException {
        int responseCode = this.executor.returnResult(() -> ctdbJNI.SetTablePermission(this.tblHandle.getPointer(), mask));

        if (responseCode != 0) {
            throw new FDBException(responseCode, "Can't set table permission");
        }
    }
}
