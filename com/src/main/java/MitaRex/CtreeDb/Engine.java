package MitaRex.CtreeDb;

import MitaRex.CtreeDb.Types.CTDBRET;
import MitaRex.CtreeDb.Types.LibType;

import com.mitarex.db.client.FDBException;
import com.mitarex.db.client.Handle;
import com.google.common.flogger.FluentLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

/***********************************************************************
 * DESCRIPTION:   c-treeDB Wrapper Class
 * BUSINESS RULE: This class functions as a wrapper for calls to 
 * 				  the c-treeDB native library functions  		
 * NOTES:		  Most of these functions correspond to (map directly to) 
 * 				  c-treeDB functions.
 ***********************************************************************/
public class Engine {

	/**
	 * Guards the library and libLoaded fields so the model is chosen and the native library is
	 * loaded at most once across threads.
	 */
	protected static final ReentrantLock liblock = new ReentrantLock();
	/**
	 * Sentinel for envOwner: no environment yet, or the server engine has been stopped; isValid()
	 * is false only in this state.
	 */
	final static int invalidenv = -1;
	/**
	 * Sentinel for envOwner: the library is not a server library, so sessions run without a
	 * started engine.
	 */
	final static int notsrvrenv = -2;
	private static final FluentLogger logger = FluentLogger.forEnclosingClass();
	// Identifies which library is active ( 0 = none, 1=localdb, 2=server, 3=standalone)
	protected static int library = 0;
	protected static boolean libLoaded = false;
	// Define a map to hold the semaphores FDB uses to permit multi-thread and multi-session access
	private static HashMap<Integer, FDBSemaphore> ThrdsMap = new HashMap<>();
	// Indicates which thread owns the client env
	private static int envOwner = invalidenv;
	// Indicates whether db Server has been shutdown
	private static boolean shutdown = false;

	static {
		// Runs once at class load. Failures are logged, not thrown, so the class still loads, and
		// the library may stay unloaded until loadCtreeLib() is called again.
		try {
			Properties props = new Properties();
			try (InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream("fdb-client.properties")) {
				props.load(input);
			}
			// db.model must be 1, 2 or 3. A missing or non-numeric value throws
			// NumberFormatException, which neither catch below handles.
			int model = Integer.valueOf(props.getProperty("db.model"));
			liblock.lock();
			try {
				if ( libLoaded )
					throw new FDBException(CTDBRET.ISACTIVE.getErrno(), "c-tree library already loaded.");
				if ( library != 0 )
					throw new FDBException(CTDBRET.ISACTIVE.getErrno(), "c-tree library model already set");
				if ( model == 1 || model == 2 || model ==3 )
					library = model;
				else
					throw new FDBException(CTDBRET.INVARG.getErrno(), "invalid c-tree model specified.");
			} finally {
				liblock.unlock();
			}
			// Called outside liblock because loadCtreeLib() takes the lock itself.
			loadCtreeLib();
			int responseCode=ctdbJNI.SetConfigurationFile(props.getProperty("config.file"));
			responseCode=ctdbJNI.SetLicenseFile(props.getProperty("license.file"));
		} catch (IOException ex) {
			logger.atSevere().withCause(ex).log( ex.getMessage() );
		} catch (FDBException ex) {
			logger.atSevere().withCause(ex).log("%s (%s)", ex.getMessage(), ex.getErrorCode() );
		}
	}

	/**
	 * Allocate FTI filter dictionary
	 * @param pDB
	 * @return pFTI
	 */
	public static Handle AllocFTIDict(Handle pDB) {
		long ret;
		// Every wrapper brackets the native call with pre()/post(). When there is no environment,
		// or pre() is false, it returns 0, null or false, which the caller cannot tell apart from
		// a native result of the same value.
		if ( isValid() && pDB.pre() ) {
			ret = ctdbJNI.AllocFTIDict(pDB.getPointer());
			pDB.post();
		} else
			return null;
		// A zero pointer means the native allocation failed.
		if ( ret == 0 )
			return null;
		// The new handle is tied to pDB, the same as GetField.
		return new Handle(ret, pDB);
	}

	/**
	 * Allocate session
	 * @param sessionType
	 * @return CTDBSession
	 */
	static public synchronized Handle AllocSession(int sessionType) {
		FDBSemaphore sema = null;
		// On first use with no started engine, this checks the library type once. A server library
		// needs StartDatabaseEngine() first, and any other library is marked as running without a
		// server.
		if ( envOwner == invalidenv ) {
			if ( ( ctdbJNI.GetLibType(0) & LibType.SERVER.getCode() ) != 0 )
				return null;	// Server library whose engine has not been started
			else
				envOwner = notsrvrenv;	// We are using the embedded c-tree library
		}
		// Thread initialisation happens only for the first session, while no context is registered
		// yet.
		if ( ThrdsMap.isEmpty() ) {
			int retval = ctdbJNI.ThrdInit();	// Acquires thread init
			if ( retval != 0 )
				return null; 
			ctdbJNI.SetOwner(-1);
		}
		long ret = ctdbJNI.AllocSession(sessionType);
		if ( ret == 0 ) {
			return null;
		}
		// The native layer reports the context it bound to the new session, and that context is
		// the key in ThrdsMap.
		int ownThrd = ctdbJNI.GetOwner();	// context to return to as parm for subsequent calls
		// Only one session is allowed per context. If the context is already registered, the new
		// session is freed and this returns null, but the owner is still reset.
		if ( !ThrdsMap.containsKey(ownThrd) ) {	// If the thread isn't already in our map add it
			sema = new FDBSemaphore(1); 
			ThrdsMap.put(ownThrd, sema);		// And the sema for it
			ctdbJNI.SetOwner(-1);	// Release the context (reset to unprocessed)
			return new Handle(ret, sema, ownThrd);	// Handle bound to the session, its semaphore and owner context
		}
		ctdbJNI.FreeSession(ret);	// Free the session that the context can't take
		ctdbJNI.SetOwner(-1);	// Release the context (reset to unprocessed)
		return null;
	}

	/**
	 * Return if a batch of database operations is loaded (Yes(1)/No(0))
	 * @param pDB
	 * @return Boolean
	 */
	static public int BatchLoaded(Handle pDB) {
		if ( isValid() && pDB.pre() ) {
			int Retval = ctdbJNI.BatchLoaded(pDB.getPointer());
			pDB.post();
			return Retval;
		} else {
			return 0;
		}
	}

	/**
	 * Return if a batch of database operations is locked (Yes(1)/No(0))
	 * @param pDB
	 * @return Boolean
	 */
	static public int BatchLocked(Handle pDB) {
		if ( isValid() && pDB.pre() ) {
			int Retval = ctdbJNI.BatchLocked(pDB.getPointer());
			pDB.post();
			return Retval;
		} else {
			return 0;
		}
	}

	/**
	 * Return the active batch of database operations mode
	 * @param pDB
	 * @return Batch Mode
	 */
	static public int BatchMode(Handle pDB) {
		if ( isValid() && pDB.pre() ) {
			int Retval = ctdbJNI.BatchMode(pDB.getPointer());
			pDB.post();
			return Retval;
		} else {
			return 0;
		}
	}

	/**
	 * Return the number of database operations currently loaded into the batch 
	 * @param pDB
	 * @return Count of operations in Batch
	 */
	static public int BatchTotal(Handle pDB) {
		if ( isValid() && pDB.pre() ) {
			int Retval = ctdbJNI.BatchTotal(pDB.getPointer());
			pDB.post();
			return Retval;
		} else {
			return 0;
		}
	}

	/**
	 * Create a new FTI filter dictionary
	 * @param pDB
	 * @param lpcDataFile, lpcIndexDicFile
	 * @param CreateMode
	 * @return Creation Status
	 */
	static public int CreateFTIDict(Handle pDB, String lpcDataFile, String lpcIndexDicFile, int CreateMode) {
		if ( isValid() && pDB.pre() ) {
			int Retval = ctdbJNI.CreateFTIDict(pDB.getPointer(), lpcDataFile, lpcIndexDicFile, CreateMode);
			pDB.post();
			return Retval;
		} else {
			return 0;
		}
	}

	/**
	 * Execute the operations loaded into the current batch
	 * @param pDB
	 * @return Status of EndBatch Operation
	 */
	static public int EndBatch(Handle pDB) {
		if ( isValid() && pDB.pre() ) {
			int Retval = ctdbJNI.EndBatch(pDB.getPointer());
			pDB.post();
			return Retval;
		} else {
			return 0;
		}
	}

	/**
	 * Filter the records of the table with the passed condition expression
	 * @param pDB
	 * @param cndexpr
	 * @return Status
	 */
	public static int FilterRecord(Handle pDB, String cndexpr) {
		
		if (isValid() && pDB.pre()) {
			int Retval = ctdbJNI.FilterRecord(pDB.getPointer(),cndexpr);
			pDB.post();
			return Retval;
		}else {
			return 0;
		}
	
	}
	/**
	 * Return the current error code status from the database 
	 * @param pDB
	 * @return current Error
	 */
	static public int GetError(Handle pDB) {
		if ( isValid() && pDB.pre() ) {
			int eRet = ctdbJNI.GetError(pDB.getPointer());
			pDB.post();
			return eRet;
		} else {
			return 0;
		}
	}

	/**
	 * Return a field pointer 
	 * @param pDB
	 * @return field pointer
	 */
	static public Handle GetField(Handle pDB, int FieldNumber) {
		if ( isValid() && pDB.pre() ) {
			long Retval = ctdbJNI.GetField(pDB.getPointer(), FieldNumber);
			pDB.post();
			if ( Retval == 0 ) 
				return null;
			else
				return new Handle(Retval, pDB);
		} else {
			return null;
		}
	}

	/**
	 * Return the data type of the field identified by the passed field handle
	 * @param pDB
	 * @return Field type
	 */
	static public int GetFieldType(Handle pDB) {
		if ( isValid() && pDB.pre() ) {
			int Retval = ctdbJNI.GetFieldType(pDB.getPointer());
			pDB.post();
			return Retval;
		} else {
			return 0;
		}
	}

	/**
	 * Return the current filter expression
	 * @param pDB
	 * @return Results Filter
	 */
	static public String GetFilter(Handle pDB) {
		if ( isValid() && pDB.pre() ) {
			String Retval = ctdbJNI.GetFilter(pDB.getPointer());
			pDB.post();
			return Retval;
		} else {
			return null;
		}
	}

	/**
	 * Insert the field buffer data into the current batch as a new record 
	 * @param pDB
	 * @return Batch Status
	 */
	static public int InsertBatch(Handle pDB) {
		if ( isValid() && pDB.pre() ) {
			int Retval = ctdbJNI.InsertBatch(pDB.getPointer());
			pDB.post();
			return Retval;
		} else {
			return 0;
		}
	}

	/**
	 * Return if a batch of database operations is active
	 * @param pDB
	 * @return Active Status
	 */
	static public boolean IsBatchActive(Handle pDB) {
		if ( isValid() && pDB.pre() ) {
			boolean Retval = ctdbJNI.IsBatchActive(pDB.getPointer());
			pDB.post();
			return Retval;
		} else {
			return false;
		}
	}

	/**
	 * Return if the current record is filtered
	 * @param pDB
	 * @return Filtered status
	 */
	static public boolean IsFilteredRecord(Handle pDB) {
		if ( isValid() && pDB.pre() ) {
			boolean Retval = ctdbJNI.IsFilteredRecord(pDB.getPointer());
			pDB.post();
			return Retval;
		} else {
			return false;
		}
	}

	/**
	 * Return if the active table is a virtual table
	 * @param pDB
	 * @return Virtual table status
	 */
	static public boolean IsVTable(Handle pDB) {
		if ( isValid() && pDB.pre() ) {
			boolean Retval = ctdbJNI.IsVTable(pDB.getPointer());
			pDB.post();
			return Retval;
		} else {
			return false;
		}
	}

	/**
	 * Return the next batch related database operation result. Batch behavior is set with SetBatch.
	 * @param pDB
	 * @return Batch Status
	 */
	static public int NextBatch(Handle pDB) {
		if ( isValid() && pDB.pre() ) {
			int Retval = ctdbJNI.NextBatch(pDB.getPointer());
			pDB.post();
			return Retval;
		} else {
			return 0;
		}
	}

	/**
	 * Set the batch mode, target and buffer size used by subsequent batch calls
	 * @param pDB
	 * @param Mode
	 * @param iTarget
	 * @param iSize
	 * @return Status
	 */
	static public int SetBatch(Handle pDB, int Mode, int iTarget, int iSize) {
		if ( isValid() && pDB.pre() ) {
			int Retval = ctdbJNI.SetBatch(pDB.getPointer(), Mode, iTarget, iSize);
			pDB.post();
			return Retval;
		} else {
			return 0;
		}
	}

	/**
	 * Set an FTI dictionary option
	 * @param pDB
	 * @param Option
	 * @param lpcName
	 * @param iValue
	 * @return set status
	 */
	static public int SetFTIDictOption(Handle pDB, int Option, String lpcName, int iValue) {
		if ( isValid() && pDB.pre() ) {
			int Retval = ctdbJNI.SetFTIDictOption(pDB.getPointer(), Option, lpcName, iValue);
			pDB.post();
			return Retval;
		} else {
			return 0;
		}
	}

	/**
	 * Store a Java Calendar object's value into a ctree field 
	 * @param pDB
	 * @param FieldNumber, Java Calendar Obj
	 * @return set status
	 * @throws FDBException 
	 */
	static public int SetFieldAsCalendar( Handle pDB, int FieldNumber, Calendar Value ) throws FDBException {
		// Only fld's type decides which packer runs. The value is written through pDB by
		// FieldNumber.
		double Packed = 0.0;
		int errcode = 0;
		int Retval=0;
		
		Handle fld = GetField( pDB, FieldNumber );
		if ( fld == null ) {
			throw new FDBException(CTDBRET.FLDISNULL.getErrno(), "Cannot get field." );
		}
		
		// Field types: 75 date, 83 time, 124 datetime, 257 datetime with msec, 258 time with msec
		switch( GetFieldType( fld )) {
		case 75:
			if ( isValid() && pDB.pre() ) {
				// Calendar.MONTH is zero-based, so March (2) becomes 3 here.
				Packed = ctdbJNI.DatePack(pDB.getPointer(), Value.get(Calendar.MONTH)+1, Value.get(Calendar.DATE), Value.get(Calendar.YEAR));
				pDB.post();
				// The pack call returns the packed value and not a status, so failure is read from
				// the error code.
				errcode = GetError(pDB);
				if ( errcode != 0 )
					throw new FDBException(errcode, "Cannot pack date");
				if ( isValid() && pDB.pre() ) {
					// Date and time values are passed as long. The datetime forms below keep the
					// double.
					Retval = ctdbJNI.SetFieldAsDate(pDB.getPointer(), FieldNumber, (long) Packed);
					pDB.post();
				} else {
					return 0;
				}
			} else {
				return 0;
			}
			break;
		case 83:
			if ( isValid() && pDB.pre() ) {
				Packed = ctdbJNI.TimePack(pDB.getPointer(), Value.get(Calendar.HOUR_OF_DAY), Value.get(Calendar.MINUTE), Value.get(Calendar.SECOND));
				pDB.post();
				errcode = GetError(pDB);
				if ( errcode != 0 )
					throw new FDBException(errcode, "Cannot pack time");
				if ( isValid() && pDB.pre() ) {
					Retval = ctdbJNI.SetFieldAsTime(pDB.getPointer(), FieldNumber, (long) Packed);
					pDB.post();
				} else {
					return 0;
				}
			} else {
				return 0;
			}
			break;
		case 124:
			if ( isValid() && pDB.pre() ) {
				Packed = ctdbJNI.DateTimePack(pDB.getPointer(), Value.get(Calendar.MONTH)+1, Value.get(Calendar.DATE), Value.get(Calendar.YEAR), Value.get(Calendar.HOUR_OF_DAY), Value.get(Calendar.MINUTE), Value.get(Calendar.SECOND));
				pDB.post();
				errcode = GetError(pDB);
				if ( errcode != 0 )
					throw new FDBException(errcode, "Cannot pack datetime");
				if ( isValid() && pDB.pre() ) {
					Retval = ctdbJNI.SetFieldAsDateTime(pDB.getPointer(), FieldNumber, Packed);
					pDB.post();
				} else {
					return 0;
				}
			} else {
				return 0;
			}
			break;
		case 257:
			if ( isValid() && pDB.pre() ) {
				Packed = ctdbJNI.DateTimePackMsec(pDB.getPointer(), Value.get(Calendar.MONTH)+1, Value.get(Calendar.DATE), Value.get(Calendar.YEAR), Value.get(Calendar.HOUR_OF_DAY), Value.get(Calendar.MINUTE), Value.get(Calendar.SECOND), Value.get(Calendar.MILLISECOND));
				pDB.post();
				errcode = GetError(pDB);
				if ( errcode != 0 )
					throw new FDBException(errcode, "Cannot pack datetime");
				if ( isValid() && pDB.pre() ) {
					Retval = ctdbJNI.SetFieldAsDateTimeMsec(pDB.getPointer(), FieldNumber, Packed);
					pDB.post();
				} else {
					return 0;
				}
			} else {
				return 0;
			}
			break;
		case 258:
			if ( isValid() && pDB.pre() ) {
				Packed = ctdbJNI.TimePackMsec(pDB.getPointer(), Value.get(Calendar.HOUR_OF_DAY), Value.get(Calendar.MINUTE), Value.get(Calendar.SECOND), Value.get(Calendar.MILLISECOND));
				pDB.post();
				errcode = GetError(pDB);
				if ( errcode != 0 )
					throw new FDBException(errcode, "Cannot pack datetime");
				if ( isValid() && pDB.pre() ) {
					Retval = ctdbJNI.SetFieldAsTimeMsec(pDB.getPointer(), FieldNumber, (long) Packed);
					pDB.post();
				} else {
					return 0;
				}
			} else {
				return 0;
			}
			break;
		}
			
		return Retval;
	}

	/**
	 * Set the default index and its key range for the merge table
	 * @param pDB
	 * @param Index
	 * @param MinKey
	 * @param MaxKey
	 * @param Mode
	 * @return Status
	 */
	static public int SetMRTTableDefaultIndex(Handle pDB, int Index, byte []MinKey, byte []MaxKey, int Mode) {
		if ( isValid() && pDB.pre() ) {
			int Retval = ctdbJNI.SetMRTTableDefaultIndex(pDB.getPointer(), Index, MinKey, MaxKey, Mode);
			pDB.post();
			return Retval;
		} else { 
			return 0;
		}
	}

	/** Set the record filter condition for the merge table
	 * @param pDB
	 * @param Condition
	 * @return Status
	 */
	static public int SetMRTTableFilter(Handle pDB, String Condition) {
		if ( isValid() && pDB.pre() ) {
			int Retval = ctdbJNI.SetMRTTableFilter(pDB.getPointer(), Condition);
			pDB.post();
			return Retval;
		} else {
			return 0;
		}
	}

	/**
	 * Starts local database engine using the current database model 
	 * @return 0 or raise exception 
	 * @throws FDBException 
	 */
	static public synchronized int StartDatabaseEngine() throws FDBException {
		int Retval = 0;
		FDBSemaphore sema = null;
		// The engine starts only from a clean state, with no environment and no registered
		// contexts, so a second call throws.
		if ( envOwner != invalidenv || !ThrdsMap.isEmpty() )
			throw new FDBException(125, "Can't start database engine");
		// For a non-server library nothing is started. The environment is only marked as embedded.
		if ( ( ctdbJNI.GetLibType(0) & LibType.SERVER.getCode() ) == 0 ) {
			envOwner = notsrvrenv;	// We are using the embedded c-tree library
			return Retval;
		}
		Retval = ctdbJNI.StartDatabaseEngine();
		if ( Retval != 0 )
			throw new FDBException(Retval, "Can't start database engine");
		// The engine's own context becomes envOwner and gets the first semaphore, which a normal
		// stop later acquires.
		int ownThrd = ctdbJNI.GetOwner();	// Get current context (context for thread's env)
		envOwner = ownThrd;
		sema = new FDBSemaphore(1); 		// Obtain a sema for it
		ThrdsMap.put(ownThrd, sema);		// And the sema for it
		ctdbJNI.SetOwner(-1);	// Release the context (reset to unprocessed)
		// Assure that the c-tree engine is shut down when the JVM exits
		Runtime.getRuntime().addShutdownHook(new Thread("jtdb-srvShutdownHook") {
			@Override
			public void run() {
				StopDatabaseEngine(true);
			}
		});
		return 0;
	}

	/**
	 * Stops the local database engine
	 * @param forced
	 */
	static public synchronized void StopDatabaseEngine(boolean forced) {
		// With an embedded library there is no engine to stop.
		if ( envOwner == notsrvrenv )
			return;
		// A forced stop drops every registered context without acquiring any semaphore. It stops
		// the engine if one is running, or if an earlier normal stop left sessions and set
		// shutdown.
		if ( forced ) {
			if ( envOwner != invalidenv || shutdown ) {
				ThrdsMap.clear();
				ctdbJNI.StopDatabaseEngine();
				shutdown = false;
				envOwner = invalidenv;
			}
		} else {
			if ( envOwner != invalidenv ) {
				FDBSemaphore sema=null;
				// Holding the owner's semaphore keeps other threads from using the owner context
				// while it is being released.
				sema = ThrdsMap.get(envOwner);	// disallow other threads from preempting the release of the context
				try {
					sema.acquire();
					ctdbJNI.SetOwner(envOwner);
				} catch (InterruptedException e) {
				}
				ThrdsMap.remove(envOwner);
				// The engine is stopped only when no other session context remains. Otherwise
				// shutdown stays true, so a later forced stop still shuts it down.
				if ( ThrdsMap.size() == 0 )
					ctdbJNI.StopDatabaseEngine();
				shutdown = true;
				// This makes isValid() false, so wrappers refuse calls until a new start.
				envOwner = invalidenv;
				sema.release();
				ctdbJNI.SetOwner(-1);
			}
		}
	}
	/**
	 * A normal stop, the same as StopDatabaseEngine(false).
	 */
	static public void StopDatabaseEngine() {
		StopDatabaseEngine(false);
	}

	/**
	 * return current thread semaphore
	 * @param ownerThread
	 * @return semaphore
	 */
	protected static FDBSemaphore getSema(int ownerThread) {
		// Returns null for a context that was never registered or was already removed.
		return ThrdsMap.get(ownerThread);
	}

	public static int getSemaCount() {
		return ThrdsMap.size();
	}

	public static boolean isShutdown() {
		return shutdown;
	}

	public static boolean isValid() {
		// True both for a started server engine and for the embedded library.
		return envOwner != invalidenv;
	}

	/**
	 * may be called to explicitly load the ctree libraries rather than relying on the
	 * system to do it internally.
	 * @throws FDBException 
	 */
	static public void loadCtreeLib() throws FDBException {
		String libname = null;
		liblock.lock();
		try {
			// This is a no-op once loaded. On failure libLoaded stays false, so a later call tries
			// again.
			if ( !libLoaded ) {
				switch( library ) {
				// With no model configured, the library is chosen from the platform and package
				// name, and library is updated to match.
				case 0:	
					if ( System.getProperty("java.vendor").toLowerCase().contains("android") ) {
						if ( Engine.class.getPackage().getName().contains("CtreeDbSrv"))	{ // This is the server android version
							library = 2;
							libname = "ctreedbs";
						} else if ( Engine.class.getPackage().getName().contains("CtreeDbSgl")) { // This is a standard android version
							library = 3;
							libname = "ctreestd";
						} else {
							library = 1;
							libname = "native-lib";
						}
					} else {
						library = 1;
						// sun.arch.data.model is the JVM bitness, for example 64, giving
						// mtclijni64. System.loadLibrary then adds the platform prefix and suffix.
						libname = "mtclijni" + System.getProperty("sun.arch.data.model");
					}
					break;
				case 1:
					if ( System.getProperty("java.vendor").toLowerCase().contains("android") ) {
						libname = "native-lib";
					} else {
						libname = "mtclijni" + System.getProperty("sun.arch.data.model");
					}
					break;
				case 2:
					libname = "ctdbsjni" + System.getProperty("sun.arch.data.model");
					break;
				case 3:
					libname = "ctstdjni" + System.getProperty("sun.arch.data.model");
					break;
				}
				System.loadLibrary( libname );
				libLoaded = true;
			}
		} catch ( Exception | UnsatisfiedLinkError ex ) {
			// Any Exception, or a library that can't be linked, becomes an FDBException with the
			// INTERNAL code and the original message.
			throw new FDBException(CTDBRET.INTERNAL.getErrno(), ex.getMessage() );
		} finally {
			liblock.unlock();
		}
	}

	/**
	 * Remove the semaphore registered for the given owner context
	 * @param ownerThread
	 */
	public static synchronized void removeSema(int ownerThread) {
		// The engine is not stopped here, even when the map becomes empty.
		ThrdsMap.remove(ownerThread);
	}

	/**
	 * Set the shutdown flag
	 * @param shutdown
	 */
	public static void setShutdown(boolean shutdown) {
		Engine.shutdown = shutdown;
	}
}
