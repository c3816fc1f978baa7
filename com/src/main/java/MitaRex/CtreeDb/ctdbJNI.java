/*
 * Declares a native database API for Java. Every member is a static native method, so the class
 * keeps no Java state and each call passes straight to code in a loaded native library. Sessions,
 * databases, tables, fields, indexes, segments and result sets travel as long handles. Methods
 * that return a long hand out values that callers pass back as the first argument of later calls,
 * for example AllocDatabase's result as the db of AllocTable. Only AllocSession is synchronized on
 * the Java side, so any other ordering or threading rule rests with the native code.
 */
package MitaRex.CtreeDb;

/**
 * The class declares no fields and no constructor, so it gets the implicit public one, but an
 * instance carries nothing because every member is static. Handles are bare long values, so the
 * compiler cannot tell a session handle from a table handle. A zero, stale or wrong-kind value
 * compiles and reaches native code unchanged. A null String or array argument is likewise passed
 * through as a JNI NULL with no check on the Java side.
 */
public class ctdbJNI {
  /**
   * Each method's JNI symbol is built from the package, class and method name, for example
   * Java_MitaRex_CtreeDb_ctdbJNI_ThrdInit. Renaming the package, the class or a method still
   * compiles, but the first call then fails to link.
   */
  public static native int ThrdInit();
  public static native int StartDatabaseEngine();
  /**
   * The void return means the Java caller receives no status from this call.
   */
  public static native void StopDatabaseEngine();
  public static native void SetOwner( int taskId );
  public static native int GetOwner();
  public static native int SetSessionType( long ses, int sessionType );
  public static native int GetSessionType( long ses );
  public static native int SetSessionPath( long ses, String szDir );
  public static native String GetSessionPath( long ses );
  /**
   * static synchronized makes the JVM take the monitor of ctdbJNI.class before entering native
   * code and release it on return, so two threads calling AllocSession run one after the other. No
   * other method here holds that monitor, so FreeSession or any other call can run on another
   * thread at the same moment as an AllocSession.
   */
  public static synchronized native long AllocSession( int sessionType );
  /**
   * Java passes the long by value, so native code cannot clear the caller's variable. After
   * FreeSession returns, the caller still holds the old number, and nothing on the Java side stops
   * it from being passed to later calls. The void return gives no status to check.
   */
  public static native void FreeSession( long ses );
  public static native int CreateSession( long ses, String szSessionname, String szUid, String szPwd );
  public static native void SetSessionId( long ses, int sesid );
  public static native int GetSessionId( long ses );
  public static native int SetLocalDir( String szDir );
  public static native int SetCurrentNodeName( long ses, String name );
  /**
   * ses and sourceSession are both long, so swapping them compiles without complaint.
   */
  public static native int AttachSession( long ses, long sourceSession, int mode, boolean setLocalIfSqlFile );
  public static native int DetachSession( long ses );
  public static native boolean IsActiveSession( long ses );
  public static native boolean IsSessionExclusive( long ses );
  public static native int Logon( long ses, String engine, String user, String password );
  public static native int Logoff( long ses );
  public static native int Connect( long ses, String szServername );
  public static native int Disconnect( long ses );
  public static native int DisconnectAll( long ses );
  public static native int GetMaxConnections( long ses );
  public static native int SetFieldScale( long tbl, int newScale );
  public static native int GetFieldScale( long tbl );
  public static native int SetFieldPrecision( long tbl, int newPrecision );
  public static native int GetFieldPrecision( long tbl );
  public static native double GetServerDateTime( long ses );
  public static native String GetProductVersion( long ses );
  public static native boolean IsUnicodeLib();
  public static native boolean IsSQLDatabase( long ses );
  public static native boolean IsSQLServer( long ses );
  /**
   * GetError, like GetUserLogonName, SetSessionParams and GetLibType, takes a handle named obj
   * rather than ses, db or tbl, and the signature places no limit on which kind of handle is
   * passed.
   */
  public static native int GetError( long obj );
  public static native String GetServerName( long ses );
  public static native String GetProductName( long ses );
  public static native String GetUserLogonName( long obj );
  public static native String GetUserPassword( long obj );
  public static native int SetTempPath( long ses, String path );
  public static native int SetPathPrefix( long tbl, String newPrefix );
  public static native String GetPathPrefix( long ses );
  public static native int ClearPathPrefix( long tbl );
  public static native int SetSessionParams( long obj, int newParam, int newValue );
  public static native int GetSessionParams( long obj, int param );
  /**
   * The callback target is typed Object and fnSqlCallback is a plain String, so the compiler
   * checks neither the target's class nor anything the native side expects of it, and a mismatch
   * surfaces only at run time. Under JNI the reference native code receives is local and lapses
   * when the call returns, unless native code turns it into a global reference.
   */
  public static native int SetSqlCallback( long obj, Object sqlCallbackModeControl, String fnSqlCallback );
  public static native int SetSessionExclusive( long ses, boolean lockit );
  public static native int GetLibType( long obj );
  /**
   * The returned long is a new handle: AllocTable takes it as its db argument, and FreeDatabase
   * takes it back.
   */
  public static native long AllocDatabase( long ses );
  public static native int AddDatabase( long ses, String dbname, String dbpath );
  public static native int DropTable( long ses, String tablename );
  public static native int RemoveTable( long tbl );
  public static native long AllocTable( long db );
  public static native void FreeTable( long tbl );
  public static native int CloseAll( long obj );
  public static native int CreateDatabase( long ses, String dbname, String dbpath );
  public static native int DeleteDatabase( long ses, String dbname );
  public static native int DropDatabase( long ses, String dbname );
  public static native void FreeDatabase( long db );
  public static native int SetTableDefaultDataExtentSize( long tbl, int newExtentSize );
  public static native int GetTableDefaultDataExtentSize( long tbl );
  public static native int SetTableDefaultIndexExtentSize( long tbl, int newExtentSize );
  public static native int GetTableDefaultIndexExtentSize( long tbl );
  public static native int SetTableOwner( long tbl, String newOwner );
  public static native String GetTableOwner( long tbl );
  public static native int SetTableGroupid( long tbl, String newGroupid );
  public static native String GetTableGroupid( long tbl );
  public static native int SetTablePassword( long tbl, String newPassword );
  public static native String GetTablePassword( long tbl );
  public static native int SetTablePath( long tbl, String newPath );
  public static native String GetTablePath( long tbl );
  public static native int SetTablePermission( long tbl, int newPermission );
  public static native int GetTablePermission( long tbl );
  public static native int SetTableExtension( long tbl, String newExt );
  public static native String GetTableExtension( long tbl );
  public static native int GetTableStatus( long tbl );
  public static native int GetTableCreateMode( long tbl );
  public static native String GetTableName( long tbl );
  public static native int GetTableIndexCount( long tbl );
  public static native int GetTableUID( long db, String tablename );
  public static native boolean IsActiveTable( long tbl );
  public static native boolean IsActiveDatabase( long db );
  public static native boolean IsDatabaseExclusive( long db );
  public static native int SetDatabaseExclusive( long db, boolean lockit );
  public static native int GetDatno( long tbl );
  public static native String GetDatabaseName( long db );
  public static native String GetDatabasePath( long db );
  public static native int GetDatabaseUID( long db, String tablename );
  public static native int GetDatabaseCount( long db );
  /**
   * Neither NextDatabase nor FirstDatabase takes a position argument, so any position carried
   * between calls can only live behind the db handle, and two threads walking databases through
   * one handle share that position.
   */
  public static native String NextDatabase( long db );
  public static native String FirstDatabase( long db );
  public static native String FindDatabase( long db, String dbname );
  public static native int AddMRTTable(long tbl, String tablename, String dbpath, int aliasFlag);
  public static native int AddTableXtd(long tbl, String tablename, String fileName, String path);
  public static native int CloneTable( long tbl, String tablename, long destTbl);
  public static native int CreateMRTTable( long tbl, String tablename, String dbname, int aliasFlag, String key);
  public static native int AlterTable( long tbl, int newFlags );
  public static native int RenameTable( long tbl, String tablename, String newtablename );
  public static native String FindTableByUID( long tbl, int TableUid );
  public static native String FindTable( long tbl, String tablename );
  /**
   * FirstTable and NextTable also take only the handle, so any place reached in the table list is
   * kept behind tbl rather than in the caller.
   */
  public static native String FirstTable( long tbl );
  public static native String NextTable( long tbl );
  public static native int GetTableCount(long tbl);
  /**
   * The returned long is a field handle of the kind AddSegment, GetFieldLength, SetFieldType and
   * the other fld methods take. fieldtype and fieldlength are both int, so passing them in the
   * wrong order compiles.
   */
  public static native long AddField( long tbl, String fieldname, int fieldtype, int fieldlength );
  public static native long AddSegment( long tbl, long fld, int withPrefixtag );
  public static native int AddTable( long tbl, String tablename, String dbName );
  public static native int CreateTable( long tbl, String tablename, int createMode );
  public static native int OpenTable( long tbl, String tablename, int openMode );
  public static native long FindActiveTable( long tbl, String tablename );
  public static native long GetField( long tbl, int fldno );
  public static native long GetFieldByName( long tbl, String fieldname );
  public static native int GetIdxnoByNumber( long tbl, int number );
  public static native int GetFieldLength( long fld );
  public static native int GetFieldBinaryFlag( long fld );
  public static native String GetFieldName( long fld );
  public static native int GetFieldNbr( long fld );
  public static native int GetFieldNumberByName( long tbl, String fieldname );
  public static native boolean GetFieldNullFlag( long fld );
  /**
   * A Java char is one 16-bit UTF-16 code unit, so the pad character returned here cannot hold a
   * code point above U+FFFF.
   */
  public static native char GetPadChar( long fld, int emptyCharFlag );
  public static native long GetSegment( long fld, int segno );
  public static native int GetSegmentNbr( long fld );
  public static native int GetFieldType( long fld );
  public static native long InsSegment( long tbl, int currentSegmentNumber, long newSegment, int withPrefixtag );
  public static native boolean IsVTable( long tbl );
  public static native int SetFieldBinaryFlag( long fld, int f );
  public static native int SetFieldLength( long fld, int len );
  public static native int SetFieldName( long fld, String name );
  public static native int SetFieldNullFlag( long fld, boolean supportEmptyChar );
  public static native int SetFieldType( long fld, int type );
  public static native boolean HasNullFieldSupport( long tbl );
  public static native boolean HasRecbyt( long tbl );
  public static native boolean HasDelField( long tbl );
  public static native boolean HasRowid( long tbl );
  public static native int GetRecordLength( long tbl );
  public static native long GetVTableNumber( long tbl );
  public static native String GetFilter( long tbl );
  public static native boolean IsFilteredRecord( long tbl );
  public static native boolean IsFieldDefaultValueSet( long tbl );
  public static native long AllocRecord( long tbl );
  public static native int DeleteRecord( long tbl );
  public static native int FindRecord( long tbl, int keyNumber );
  public static native int FindRowid( long tbl, long Rowid, int keyNumber );
  /**
   * Java arrays reach native code by reference with their length available through JNI. Nothing in
   * this signature ties the length of bytes to a key size, so the Java side sends whatever array
   * it is given.
   */
  public static native int FindTarget( long tbl, byte[] bytes, int keyNumber );
  public static native int FirstRecord( long tbl );
  public static native int LastRecord( long tbl );
  public static native int JumpToRecord( long tbl, int recNbr );
  /**
   * NextRecord and PrevRecord take only the table handle, so the record they move from can only be
   * kept behind tbl, and two threads sharing one tbl handle share it.
   */
  public static native int NextRecord( long tbl );
  public static native int PrevRecord( long tbl );
  public static native int ReadRecord( long tbl );
  /**
   * NumberOfKeyEntries, GetRecordCount, GetRecordPos and GetRecordKeyPos return long, which
   * reaches 9,223,372,036,854,775,807. GetRecordSize and GetRecordLength return int, capped at
   * 2,147,483,647.
   */
  public static native long NumberOfKeyEntries( long tbl, int keyNo );
  public static native long GetRecordCount( long tbl );
  public static native long GetRecordPos( long tbl );
  public static native long GetRecordKeyPos( long tbl );
  public static native int GetRecordSize( long tbl );
  public static native int AddFTIField( long fti, long fld, int np );
  public static native long GetFTIField( long fti, int fieldNumber );
  public static native int GetFTIFieldCount( long fti );
  public static native int GetFTIFieldMode( long fti, int fieldNumber );
  /**
   * The int array comes back from native code, which sets its length; the signature fixes no size.
   */
  public static native int[] GetFTSErrorDetails( long tbl );
  public static native int GetFTIStatus( long ftiDict );
  public static native long GetResultSetByName( long tbl, String rsName );
  public static native long GetActiveResultSet( long tbl );
  public static native void FreeResultSet( long t );
  public static native long AllocateResultSet( long tbl, String rsName );
  /**
   * asTree and turnOnResultset are adjacent booleans, so swapping them compiles without warning;
   * quickLookRows is the only int.
   */
  public static native int ResultSetOnOff( long tbl, long rset, boolean asTree, boolean turnOnResultset, int quickLookRows );
  public static native int FTSearchOff( long t );
  public static native int FTSearchOn( long t, String Query, int maxrow );
  /**
   * The two trailing booleans sit side by side, so the compiler does not check their order:
   * AddIndex(t, "k", 0, true, false) and AddIndex(t, "k", 0, false, true) both compile.
   */
  public static native long AddIndex( long tbl, String indexName, int flags, boolean index_allows_empty_character_option, boolean index_allows_nulls ) ;
  /**
   * The array is passed by reference, so native code can write into buffer and the caller sees
   * those bytes after return; the caller chooses the array length.
   */
  public static native int BuildTargetKey( long tbl, byte[] buffer, int searchmode );
  public static native int DelIndex( long tbl, int idxnbr );
  public static native int FilterRecord( long tbl, String p_filter );
  public static native int GetIdxno( long tbl );
  public static native int GetIdxnoByName( long tbl, String idxname );
  public static native String GetIndexName( long indx );
  public static native int GetIndexNbr( long indx );
  public static native int GetIndexNbrByName( long tbl, String idxname );
  public static native long GetIndexUID( long tbl, String idxname );
  public static native long GetIndex( long tbl, int idxNbr );
  public static native long GetIndexByName( long tbl, String idxname );
  public static native long GetIndexByUID( long tbl, int idxUID );
  public static native int SetDefaultIndex( long tbl, int ti );
  public static native int SetDefaultIndexByName( long tbl, String idxname );
  public static native int GetDefaultIndex( long tbl );
  public static native String GetIndexExtension( long indx );
  public static native String GetIndexFilename( long indx );
  public static native int GetIndexKeyLength( long indx );
  public static native int GetIndexKeyType( long indx );
  public static native boolean GetIndexNullFlag( long indx );
  public static native int GetIndexStatus( long indx );
  public static native int GetIndexSegmentCount( long indx );
  public static native boolean GetIndexTemporaryFlag( long indx );
  public static native char GetIndexEmptyChar( long indx );
  public static native boolean GetIndexDuplicateFlag( long indx );
  public static native int SetIndexName( long indx, String Name );
  public static native int SetIndexCndxExpression( long indx, String en );
  public static native int SetIndexEmptyChar( long indx, char ec );
  public static native int SetIndexNullFlag( long indx, boolean na );
  public static native int SetIndexKeyType( long indx, int type );
  public static native int SetIndexDuplicateFlag( long indx, boolean dupFlag );
  public static native int SetIndexExtension( long indx, String Ext );
  public static native int SetIndexFilename( long indx, String path, String name );
  public static native int SetIndexTemporaryFlag( long indx, boolean tempFlag );
  public static native int UpdateCndxIndexByName( long tbl, String newIndexName, String newExpression );
  public static native int UpdateCndxIndex( long tbl, int indexNumber, String newExpression );
  public static native int CndxCompile( long tbl, String expression );
  public static native int CndxEval( long tbl );
  public static native String CndxGetExpression( long tbl );
  public static native int CndxFree( long tbl );
  public static native String GetIdentityField( long tbl );
  public static native int GetLockMode( long tbl );
  public static native int GetRecordLock( long tbl );
  public static native int GetKeepLock( long tbl );
  public static native boolean IsLockActive( long tbl );
  public static native boolean IsRecordSetOn( long tbl );
  public static native boolean IsEditedRecord( long tbl );
  public static native boolean IsNewRecord( long tbl );
  /**
   * A Java boolean argument is passed by value, so a boolean[] is the only way here for native
   * code to hand back a flag alongside the int result. An array of length 0 leaves native code
   * nowhere to write.
   */
  public static native int IsPrimaryServer( long ses, boolean[] isActionServerFlag );
  public static native int CompareRecords( long tbl, long tbl2 );
  public static native int ResetRecord( long tbl );
  public static native int SetEditedRecord( long tbl, boolean yesno );
  public static native int SetKeepLock( long tbl, int keeplock );
  public static native int SetNewRecord( long tbl, boolean yesno );
  public static native int WriteRecord( long tbl );
  public static native int ClearRecord( long tbl );
  /**
   * seed and step are both long, so a call such as SetIdentityField(t, "id", 1, 1) widens the int
   * literals to long.
   */
  public static native int SetIdentityField( long tbl, String fieldName, long seed, long step );
  public static native int GetTransactionMode( long ses );
  public static native int SetTransactionMode( long ses, int mode );
  public static native boolean GetAutoCommit( long ses );
  public static native int SetAutoCommit( long ses, boolean autoCommit );
  public static native int PrepareCommit( long ses );
  public static native int Commit( long ses );
  public static native int Begin( long ses );
  public static native int Abort( long ses );
  public static native int RestoreSavePoint( long ses, int newLevel );
  public static native int SetSavePoint( long ses );
  public static native int ClearSavePoint( long ses );
  public static native boolean IsTransActive( long ses );
  public static native int ClearFieldDefaultValue( long fld );
  public static native boolean IsFieldNumeric( long fld );
  public static native boolean IsVariableField( long tbl, int fieldnumber );
  public static native long GetRowid( long tbl );
  public static native long GetRecordPosAtOffset( long tbl, long offset );
  public static native long GetRecordPosAtPercentile( long tbl, int Percentile );
  public static native int ClearField( long tbl, int number );
  public static native int DelField( long tbl, int Fieldnumber );
  public static native int DelFieldByName( long tbl, String fieldname );
  public static native int DelSegment( long tbl, int currentSegmentNumber );
  public static native int GetFieldDataLength( long tbl, int fieldnumber );
  public static native int SetSegmentField( long tbl, long fld );
  public static native boolean IsNullField( long tbl, int fieldnumber );
  public static native int GetFieldSize( long tbl, int fieldnumber );
  public static native int GetFieldOffset( long tbl, int fieldnumber );
  public static native int SetLogonOnly( long clientObj, boolean logonOnly );
  public static native boolean GetLogonOnly( long clientObj );
  /**
   * A method argument does not get the constant narrowing that assignment does, so SetPadChar(t,
   * 32, 0) fails to compile and the call needs char values such as ' ' and (char) 0. The same
   * holds for UpdatePadChar and SetIndexEmptyChar.
   */
  public static native int SetPadChar( long tbl, char padChar, char delChar ) ;
  public static native int MoveField( long fld, int newFieldNumber );
  public static native int InsertBatch( long tbl );
  public static native boolean IsBatchActive( long tbl );
  public static native int ClearAllFieldDefaultValue( long tbl );
  /**
   * TimePack returns long while TimePackMsec returns double, and both SetFieldAsTime and
   * SetFieldAsTimeMsec take long. Handing a double to either needs an explicit cast, which drops
   * any fraction: (long) 3.75 gives 3.
   */
  public static native long TimePack( long tbl, int HH, int MM, int SS );
  public static native double TimePackMsec( long tbl, int HH, int MM, int SS, int msec );
  /**
   * MM, DD and YYYY are all int in that order, so a call that puts the year first still compiles,
   * with the year arriving as MM.
   */
  public static native long DatePack( long tbl, int MM, int DD, int YYYY );
  /**
   * Seven int parameters follow the handle, with MM first and MM2 fifth after HH. Every one is
   * int, so any two can be swapped without a compile error.
   */
  public static native double DateTimePack( long tbl, int MM, int DD, int YYYY, int HH, int MM2, int SS);
  public static native double DateTimePackMsec( long tbl, int MM, int DD, int YYYY, int HH, int MM2, int SS, int msec);
  public static native int GetFieldDefaultDateType( long fld );
  public static native int GetFieldDefaultTimeType( long fld );
  public static native int SetFieldDefaultDateTimeType( long env, int dateType, int timeType );
  public static native int DelFTI( long tbl, int indexNumber );
  public static native String GetFieldDefaultValue( long tbl, int fieldnumber );
  public static native int SetFieldDefaultValue( long fld, String p_infoStr, int int_timeType );
  public static native int SetConfigurationFile( String fn );
  public static native int SetLicenseFile( String fn );
  public static native boolean GetFailOverState( long ses );
  public static native void ResetFailOverState( long tbl );

  public  static native void FreeRecord( long tbl );
  public  static native int NextBatch( long tbl );
  public  static native int Lock( long tbl, int lockMode );
  public  static native int GetTableOpenMode( long t );
  public  static native String GetFieldStringEncoding( long fld );
  public  static native int SetFieldStringEncoding( long fld, String p_encoding );
  public  static native int GetSegmentMode( long seg );
  public  static native long AddJSONSegment( long tbl, long fld, String pj_path, int path_len, int data_type );
  public  static native String GetFieldAsJSON( long tbl, int fieldnumber );
  public  static native long GetSegmentField( long seg );
  public  static native long GetSegmentPartialField( long seg );
  public  static native int GetSegmentStatus( long seg );
  public  static native int GetFieldStatus( long fld );
  public  static native int GetTableFTICount( long tbl );
  public  static native long GetFTI( long tbl, int ftiNbr );
  public  static native int GetFTINbr( long fti );
  public  static native String GetFTIName( long fti );
  public  static native long GetFTIByName( long tbl, String ftiName );
  public  static native int GetFTINbrByName( long tbl, String ftiName );
  public  static native int SetDefaultFTI( long tbl, int ftiNbr );
  /**
   * The whole array is handed to native code by reference. Its length is whatever the caller
   * allocated, and the Java side does not compare it with GetRecordLength or GetRecordSize.
   */
  public  static native int SetRecordBuffer( long tbl, byte[] newInBuffer );
  public  static native byte[] GetRecordBuffer( long obj );
  public  static native int GetTableFieldCount( long tbl );
  /**
   * pause_microsec is an int, so its largest value is 2,147,483,647; read as microseconds, that is
   * about 2,147 seconds, just under 36 minutes.
   */
  public  static native int SetOperationState( long tbl, int newState, int pause_microsec );
  public  static native int GetOperationState( long tbl );
  public  static native int SetSegmentMode( long seg, int f );
  public  static native double GetFieldAsTime( long tbl, int fldNbr );
  public  static native double GetFieldAsTimeMsec( long tbl, int fldNbr );
  public  static native long InsField( long tbl, int newFieldNumber, String fieldname, int fieldtype, int fieldlength );
  /**
   * GetLastIdentity and the Batch methods below each take one long, and each Batch method returns
   * an int that the Java side passes on as is.
   */
  public  static native long GetLastIdentity( long sql_database );
  public  static native int BatchLocked( long sql_database );
  public  static native int BatchLoaded( long sql_database );
  public  static native int BatchTotal( long sql_database );
  public  static native int BatchMode( long sql_database );
  public  static native int EndBatch( long sql_database );
  /**
   * After the handle come four ints: newSeg, newFieldNumber, mode and displen. All are int, so the
   * compiler cannot catch them given in another order; AddSegmentEx has the same shape with three.
   */
  public  static native long InsSegmentEx( long tbl, int newSeg, int newFieldNumber, int mode, int displen );
  public  static native long AddSegmentEx( long tbl, int fieldNumber, int mode, int displen );
  public  static native double GetFieldAsDouble( long tbl, int fieldnumber );
  /**
   * A float holds a 24-bit mantissa, so widening the result to double keeps its binary value but
   * exposes its error: 0.1f becomes 0.10000000149011612.
   */
  public  static native float GetFieldAsFloat( long tbl, int fieldnumber );
  public  static native double GetFieldAsCalendar( long tbl, int fieldnumber );
  public  static native double GetFieldAsCalendarMsec( long tbl, int fieldnumber );
  public  static native double GetFieldAsDate( long tbl, int fieldnumber );
  public  static native byte[] GetFieldAsBytes( long tbl, int fieldnumber );
  public  static native String GetFieldAsString( long tbl, int fieldnumber );
  /**
   * GetFieldAsLong returns 64 bits and GetFieldAsInt 32. Storing the long result in an int needs a
   * cast that keeps only the low 32 bits, so 4,294,967,297 becomes 1.
   */
  public  static native long GetFieldAsLong( long tbl, int fieldnumber );
  public  static native int GetFieldAsInt( long tbl, int fieldnumber );
  public  static native boolean GetFieldAsBoolean( long tbl, int fieldnumber );
  public  static native int SetFieldAsTimeMsec( long tbl, int fieldnumber, long time );
  public  static native int SetFieldAsDateTimeMsec( long tbl, int fieldnumber, double dateTime );
  public  static native int SetFieldAsTime( long tbl, int fieldnumber, long time );
  public  static native int SetFieldAsDateTime( long tbl, int fieldnumber, double dateTime );
  public  static native int SetFieldAsDate( long tbl, int fieldnumber, long date );
  /**
   * This double form is also an overload, so its JNI symbol carries the suffix __JID. A float
   * argument widens to double and lands here, so SetFieldValue(t, 1, 2.5f) calls this form.
   */
  public  static native int SetFieldValue( long tbl, int fieldnumber, double val );
  public  static native int SetFieldAsJSON( long tbl, int fieldnumber, String jsonStr );
  /**
   * Because SetFieldValue is overloaded, each form needs a JNI symbol with the argument signature
   * appended. This one is Java_MitaRex_CtreeDb_ctdbJNI_SetFieldValue__JILjava_lang_String_2, and
   * the byte[] form ends in __JI_3B. Changing a parameter type renames the symbol.
   */
  public  static native int SetFieldValue( long tbl, int fieldnumber, String val );
  /**
   * Overload resolution first picks the most specific match without boxing. A literal 7 or an int
   * variable selects this form, and byte, short and char arguments widen to int and land here too.
   * Its symbol suffix is __JII.
   */
  public  static native int SetFieldValue( long tbl, int fieldnumber, int val );
  /**
   * Only a long argument, such as 7L, reaches this form, because an int argument matches the int
   * form first. Its symbol suffix is __JIJ.
   */
  public  static native int SetFieldValue( long tbl, int fieldnumber, long val );
  /**
   * Its symbol suffix is __JIZ, and a Boolean object unboxes to reach it.
   */
  public  static native int SetFieldValue( long tbl, int fieldnumber, boolean val );
  /**
   * A bare null matches both this form and the String form, and neither is more specific, so
   * SetFieldValue(t, 1, null) does not compile. The caller must cast, for example (byte[]) null.
   */
  public  static native int SetFieldValue( long tbl, int fieldnumber, byte[] val );
  public  static native int ResetAll( long tbl );
  /**
   * As with SetSqlCallback, the callback is a plain Object passed with a String, so nothing is
   * checked at compile time. No handle argument is taken, so nothing in the signature ties this
   * call to a session or table.
   */
  public  static native int SetCallbackOnRebuild( Object rebuildCallback , String userData, int estimatedNumberOfKeys );
  public  static native long InsFieldByName( long tbl, String after_fieldname, String new_fieldname, int fieldtype, int length );
  public  static native int UpdateCriteria( long tbl, String field_name, String new_str );
  public  static native int CreateFTIDict( long env, String ftiDictFn, String ftiDictDir, int editFlag );
  public  static native long DuplicateRecord( long tbl );
  public  static native long AllocFTIDict( long tbl );
  public  static native int GetPartitionIndexNbr( long tbl );
  public  static native int PartAdminByName( long tbl, String partName, int partAction, int partStatus );
  public  static native int PartAdminByNumber( long tbl, int partNbr, int partAction, int partStatus );
  public  static native int RemoveVTableResource( long t, long tbl2 );
  public  static native long AddFTI( long tbl, String ftiName );
  /**
   * The long returned is the c that RemoveCriteria later takes alongside the same tbl.
   */
  public  static native long AddCriteria( long tbl, long fld, String columnNames, String filterCritera, int num_critseg );
  public  static native int RemoveCriteria( long tbl, long c );
  public  static native int LoadCallbackLib( long userLibHandle, String dllname, String sdkentryname, boolean postImplicitCommit );
  public  static native int UnLoadCallbackLib( long fci, boolean postImplicitCommit );
  public  static native int RecordSetOff( long fci );
  public  static native int RecordSetOn( long fci, int quickLookRows );
  public  static native int AttachTable( long fci, int stype );
  public  static native int DetachTable( long fci );
  public  static native int CloseTable( long fci );
  public  static native int UnlockRecord( long fci );
  public  static native int UnlockTable( long fci );
  public  static native int DeleteTable( long fci, String tableName, String password );
  public  static native String GetCndxIndexByName( long tbl, String indexName );
  public  static native String GetCndxIndex( long tbl, int indexNbr );
  public  static native int GetAttachMode( long tbl );
  public  static native int UpdateCreateMode( long tbl, int newMode );
  public  static native int SetLogPath( long ses, String szLogPath );
  public  static native int SetStatusLogPath( long ses, String szLogPath );
  public  static native int GetFieldNumber( long tbl, String fieldname );
  /**
   * SetClientLibraryOption and SetCommProtocolOption take no handle, only an int option and a
   * String, so their signatures tie them to no session.
   */
  public  static native int SetClientLibraryOption( int opt, String optStr );
  public  static native int SetCommProtocolOption( int opt, String optStr );
  public  static native int SetFTIOption( long ftiDict, int opt, String optStr, int optInt );
  public  static native int SetFTIDictOption( long ftiDict, int opt, String str, int int_ );
  public  static native int UpdatePadChar( long tbl, char padChar, char delChar, boolean rebuild );
  public  static native int SetJSONSegmentField( long t, long seg, String pjPath, int path_len, int data_type );
  public  static native int SeekRecord( long t, long keyDataSegment );
  public  static native int SetBatch( long obj, int mode, int targetLen, int bufferLen );
  public  static native int MoveSegment( long tbl, int currentSegmentNumber );
  /**
   * low_bufferOut and high_bufferOut are arrays passed by reference, so native code can read and
   * write them in place. The caller chooses their lengths, and the compiler does not check which
   * of the two comes first.
   */
  public  static native int SetMRTTableDefaultIndex( long tbl, int indexNbr, byte[] low_bufferOut, byte[] high_bufferOut, int searchFlags );
  public  static native int SetMRTTableFilter( long tbl, String logicalExpr );
  public  static native long GetIdentityFieldIncrement( long tbl );
  public  static native long GetIdentityFieldSeed( long tbl );
  public  static native String GetDefaultIndexName( long tbl );
  public  static native boolean IsFTSearchOn( long tbl );
  public  static native String GetDefaultSqlTableOwner( long ses );
  public  static native int SetDefaultSqlTableOwner( long ses, String newName );
  /**
   * RebuildTable takes the handle as t, the same long type as tbl elsewhere, with idxno as an int,
   * so the compiler accepts any long value here.
   */
  public  static native int RebuildTable( long t, int idxno );

}
