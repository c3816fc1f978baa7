/*
 * The stand-in for the c-tree native library: engine, owner contexts, sessions, the server,
 * databases and callbacks.
 */
package ctreestandin;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Natives of the engine, its sessions, the server, the databases of a session dictionary and the
 * callbacks.
 */
public class Sessions extends Core {

    private static boolean started;
    private static int lastContext;
    private static final ThreadLocal<Integer> owner = ThreadLocal.withInitial(() -> -1);
    static String configurationFile;
    /** The session that logged on last: the one that attach mode CURRENT attaches to. */
    private static SessionH current;
    /** What SetCallbackOnRebuild was given; a table rebuild calls it. */
    static Object rebuildCallback;
    static String rebuildMethod;
    static int rebuildStep;

    public static int SetConfigurationFile(String fn) {
        configurationFile = fn == null || fn.isEmpty() ? null : fn;
        return 0;
    }

    /** There is no licence to check, and nothing may pass for one. */
    public static int SetLicenseFile(String fn) {
        return NOT_FOUND;
    }

    public static int GetLibType(long obj) {
        return libType;
    }

    public static int ThrdInit() {
        // Does nothing and reports success, whereas c-tree's ThrdInit prepares the calling thread
        // for use with the threaded library.
        return 0;
    }

    public static int StartDatabaseEngine() {
        if (started)
            return ENGINE_ACTIVE;
        started = true;
        owner.set(++lastContext);
        return 0;
    }

    public static void StopDatabaseEngine() {
        started = false;
    }

    public static void SetOwner(int taskId) {
        owner.set(taskId);
    }

    public static int GetOwner() {
        return owner.get();
    }

    public static long AllocSession(int sessionType) {
        if ((libType & 16) != 0 && !started)
            return 0;
        SessionH session = new SessionH();
        session.type = sessionType;
        session.context = ++lastContext;
        owner.set(session.context);
        return register(session);
    }

    public static void FreeSession(long ses) {
        if (find(ses, SessionH.class) != null)
            release(ses);
    }

    public static int CreateSession(long ses, String name, String uid, String pwd) {
        if (find(ses, SessionH.class) == null)
            return fail(ses, NULHANDLE);
        if (store.containsKey(name))
            return fail(ses, DUPLICATE);
        Dict dict = new Dict();
        dict.name = name;
        dict.user = uid;
        dict.password = pwd;
        store.put(name, dict);
        return 0;
    }

    /** The caller hands the engine name, the user and the password, in that order. */
    public static int Logon(long ses, String engine, String user, String password) {
        SessionH session = find(ses, SessionH.class);
        if (session == null)
            return fail(ses, NULHANDLE);
        Dict dict = store.get(engine);
        if (dict == null)
            return fail(ses, NO_DICTIONARY);
        if (!Objects.equals(dict.user, user) || !Objects.equals(dict.password, password))
            return fail(ses, BAD_PASSWORD);
        session.dict = dict;
        session.engine = engine;
        session.loggedOn = true;
        current = session;
        return 0;
    }

    public static int Logoff(long ses) {
        SessionH session = find(ses, SessionH.class);
        if (session == null || !session.loggedOn)
            return fail(ses, session == null ? NULHANDLE : INVARG);
        DisconnectAll(ses);
        session.loggedOn = false;
        session.attachMode = 0;
        return 0;
    }

    /** Mode 1 attaches to the given session, mode 3 to the session that logged on last. */
    public static int AttachSession(long ses, long sourceSession, int mode, boolean setLocalIfSqlFile) {
        SessionH session = find(ses, SessionH.class);
        if (session == null)
            return fail(ses, NULHANDLE);
        if (session.loggedOn)
            return fail(ses, ISACTIVE);
        SessionH source = mode == 1 ? find(sourceSession, SessionH.class) : mode == 3 ? current : null;
        if (source == null || source == session || !source.loggedOn)
            return fail(ses, mode == 1 || mode == 3 ? NOTACTIVE : INVARG);
        session.dict = source.dict;
        session.engine = source.engine;
        session.loggedOn = true;
        session.attachMode = mode;
        return 0;
    }

    public static int DetachSession(long ses) {
        SessionH session = find(ses, SessionH.class);
        if (session == null || session.attachMode == 0)
            return fail(ses, session == null ? NULHANDLE : NOTACTIVE);
        DisconnectAll(ses);
        session.loggedOn = false;
        session.attachMode = 0;
        return 0;
    }

    public static int GetAttachMode(long tbl) {
        SessionH session = find(tbl, SessionH.class);
        return session == null ? fail(tbl, NULHANDLE) : session.attachMode;
    }

    public static int DisconnectAll(long ses) {
        SessionH session = find(ses, SessionH.class);
        if (session == null)
            return fail(ses, NULHANDLE);
        for (DbH database : session.connected)
            database.db = null;
        session.connected.clear();
        return 0;
    }

    public static boolean IsActiveSession(long ses) {
        SessionH session = find(ses, SessionH.class);
        return session != null && session.loggedOn;
    }

    // ---- session properties ----

    /** The session of a handle, or null with the error set on the handle. */
    static SessionH session(long handle) {
        SessionH session = find(handle, SessionH.class);
        if (session == null)
            fail(handle, NULHANDLE);
        return session;
    }

    public static int SetSessionType(long ses, int sessionType) {
        SessionH session = session(ses);
        if (session == null)
            return GetError(ses);
        session.type = sessionType;
        return 0;
    }

    public static int GetSessionType(long ses) {
        SessionH session = session(ses);
        return session == null ? -1 : session.type;
    }

    public static void SetSessionId(long ses, int sesid) {
        SessionH session = session(ses);
        if (session != null)
            session.id = sesid;
    }

    public static int GetSessionId(long ses) {
        SessionH session = session(ses);
        return session == null ? -1 : session.id;
    }

    public static int SetSessionPath(long ses, String szDir) {
        SessionH session = session(ses);
        if (session == null)
            return GetError(ses);
        session.path = szDir == null ? "" : szDir;
        return 0;
    }

    public static String GetSessionPath(long ses) {
        SessionH session = session(ses);
        return session == null ? null : session.path;
    }

    public static int SetPathPrefix(long tbl, String newPrefix) {
        SessionH session = session(tbl);
        if (session == null)
            return GetError(tbl);
        session.pathPrefix = newPrefix == null ? "" : newPrefix;
        return 0;
    }

    public static String GetPathPrefix(long ses) {
        SessionH session = session(ses);
        return session == null ? null : session.pathPrefix;
    }

    public static int ClearPathPrefix(long tbl) {
        return SetPathPrefix(tbl, "");
    }

    public static int SetSessionParams(long obj, int newParam, int newValue) {
        SessionH session = session(obj);
        if (session == null)
            return GetError(obj);
        session.params.put(newParam, newValue);
        return 0;
    }

    public static int GetSessionParams(long obj, int param) {
        SessionH session = session(obj);
        return session == null ? -GetError(obj) : session.params.getOrDefault(param, 0);
    }

    public static String GetUserLogonName(long obj) {
        Dict dict = dict(obj);
        return dict == null ? null : dict.user;
    }

    public static String GetUserPassword(long obj) {
        Dict dict = dict(obj);
        return dict == null ? null : dict.password;
    }

    public static int SetSessionExclusive(long ses, boolean lockit) {
        SessionH session = session(ses);
        if (session == null)
            return GetError(ses);
        session.exclusive = lockit;
        return 0;
    }

    public static boolean IsSessionExclusive(long ses) {
        SessionH session = session(ses);
        return session != null && session.exclusive;
    }

    public static int SetLogonOnly(long clientObj, boolean logonOnly) {
        SessionH session = session(clientObj);
        if (session == null)
            return GetError(clientObj);
        session.logonOnly = logonOnly;
        return 0;
    }

    public static boolean GetLogonOnly(long clientObj) {
        SessionH session = session(clientObj);
        return session != null && session.logonOnly;
    }

    public static int SetLogPath(long ses, String szLogPath) {
        SessionH session = session(ses);
        if (session == null)
            return GetError(ses);
        session.logPath = szLogPath;
        return 0;
    }

    public static int SetStatusLogPath(long ses, String szLogPath) {
        SessionH session = session(ses);
        if (session == null)
            return GetError(ses);
        session.statusLogPath = szLogPath;
        return 0;
    }

    public static int SetTempPath(long ses, String path) {
        SessionH session = session(ses);
        if (session == null)
            return GetError(ses);
        session.tempPath = path;
        return 0;
    }

    public static int SetCurrentNodeName(long ses, String name) {
        SessionH session = session(ses);
        if (session == null)
            return GetError(ses);
        session.nodeName = name;
        return 0;
    }

    /** Turns the bits of newState on when the second argument is non-zero, else off. */
    public static int SetOperationState(long tbl, int newState, int pause_microsec) {
        SessionH session = session(tbl);
        if (session == null)
            return GetError(tbl);
        if (pause_microsec != 0)
            session.operationState |= newState;
        else
            session.operationState &= ~newState;
        return 0;
    }

    public static int GetOperationState(long tbl) {
        SessionH session = session(tbl);
        return session == null ? 0 : session.operationState;
    }

    /** The stand-in has no replica to fail over to, so the state stays off. */
    public static boolean GetFailOverState(long ses) {
        SessionH session = session(ses);
        return session != null && session.failover;
    }

    public static void ResetFailOverState(long tbl) {
        SessionH session = session(tbl);
        if (session != null)
            session.failover = false;
    }

    // ---- the server ----

    public static String GetServerName(long ses) {
        Dict dict = dict(ses);
        return dict == null ? null : find(ses, SessionH.class).engine;
    }

    public static String GetProductName(long ses) {
        // Gives this fixed name for any logged on session, whereas c-tree reports the product of
        // the server the session is connected to.
        return dict(ses) == null ? null : "c-tree stand-in";
    }

    public static String GetProductVersion(long ses) {
        // Gives this fixed version string for any logged on session, whereas c-tree reports the
        // version of the connected server.
        return dict(ses) == null ? null : "1.0";
    }

    /** Now, to the second: days from 1899-12-30 plus the time of day as a fraction of a day. */
    public static double GetServerDateTime(long ses) {
        if (dict(ses) == null)
            return 0;
        LocalDateTime now = LocalDateTime.now();
        // Reads this machine's local clock, whereas c-tree asks the connected server for its date
        // and time.
        return ChronoUnit.DAYS.between(LocalDate.of(1899, 12, 30), now.toLocalDate())
                + now.toLocalTime().toSecondOfDay() / 86400.0;
    }

    public static int GetMaxConnections(long ses) {
        // Gives a fixed 128 for any logged on session, whereas c-tree reports the connection limit
        // of the server.
        return dict(ses) == null ? 0 : 128;
    }

    public static int IsPrimaryServer(long ses, boolean[] isActionServerFlag) {
        if (dict(ses) == null)
            return GetError(ses);
        if (isActionServerFlag == null || isActionServerFlag.length == 0)
            return fail(ses, NULARG);
        // Always reports a primary server, whereas c-tree asks the server for its role.
        isActionServerFlag[0] = true;
        return 0;
    }

    /** The stand-in has no SQL layer. */
    public static boolean IsSQLServer(long ses) {
        return false;
    }

    public static boolean IsUnicodeLib() {
        return false;
    }

    // ---- callbacks ----

    /** The stand-in can't run a native library: it records one that exists on disk. */
    public static int LoadCallbackLib(long userLibHandle, String dllname, String sdkentryname, boolean postImplicitCommit) {
        SessionH session = session(userLibHandle);
        if (session == null)
            return GetError(userLibHandle);
        if (dllname == null || !new File(dllname).isFile())
            return fail(userLibHandle, NOT_FOUND);
        session.callbackLib = dllname;
        session.callbacksRegistered = postImplicitCommit;
        return 0;
    }

    /** Unregisters the callbacks only, or unloads the library too; refuses when none is loaded. */
    public static int UnLoadCallbackLib(long fci, boolean postImplicitCommit) {
        SessionH session = session(fci);
        if (session == null)
            return GetError(fci);
        if (session.callbackLib == null)
            return fail(fci, NOTACTIVE);
        session.callbacksRegistered = false;
        if (!postImplicitCommit)
            session.callbackLib = null;
        return 0;
    }

    public static int SetSqlCallback(long obj, Object sqlCallbackModeControl, String fnSqlCallback) {
        SessionH session = session(obj);
        if (session == null)
            return GetError(obj);
        session.sqlCallback = sqlCallbackModeControl;
        session.sqlCallbackMethod = fnSqlCallback;
        return 0;
    }

    public static int SetCallbackOnRebuild(Object rebuildCallback, String userData, int estimatedNumberOfKeys) {
        Sessions.rebuildCallback = rebuildCallback;
        rebuildMethod = userData;
        rebuildStep = estimatedNumberOfKeys;
        return 0;
    }

    /** The dictionary of a logged on session, or null with the error set on the handle. */
    static Dict dict(long handle) {
        SessionH session = find(handle, SessionH.class);
        if (session == null || !session.loggedOn) {
            fail(handle, session == null ? NULHANDLE : NOTACTIVE);
            return null;
        }
        return session.dict;
    }

    public static int CreateDatabase(long ses, String dbname, String dbpath) {
        Dict dict = dict(ses);
        if (dict == null)
            return GetError(ses);
        if (dict.databases.containsKey(dbname))
            return fail(ses, DUPLICATE);
        Db db = new Db();
        db.name = dbname;
        db.path = dbpath == null ? "" : dbpath;
        dict.databases.put(dbname, db);
        databaseFiles.put(db.path + "/" + dbname, db);
        return 0;
    }

    public static long AllocDatabase(long ses) {
        SessionH session = find(ses, SessionH.class);
        if (session == null) {
            fail(ses, NULHANDLE);
            return 0;
        }
        return register(new DbH(session));
    }

    public static int Connect(long db, String name) {
        DbH database = find(db, DbH.class);
        if (database == null)
            return fail(db, NULHANDLE);
        Dict dict = dict(db);
        if (dict == null)
            return GetError(db);
        Db found = dict.databases.get(name);
        if (found == null)
            return fail(db, NO_MORE);
        database.db = found;
        database.session.connected.add(database);
        return 0;
    }

    public static int Disconnect(long db) {
        DbH database = find(db, DbH.class);
        if (database == null || database.db == null)
            return fail(db, database == null ? NULHANDLE : NOTACTIVE);
        database.db = null;
        database.session.connected.remove(database);
        return 0;
    }

    public static void FreeDatabase(long db) {
        DbH database = find(db, DbH.class);
        if (database != null) {
            database.session.connected.remove(database);
            release(db);
        }
    }

    public static String FindDatabase(long ses, String dbname) {
        Dict dict = dict(ses);
        if (dict == null)
            return null;
        Db db = dict.databases.get(dbname);
        if (db == null) {
            fail(ses, NO_MORE);
            return null;
        }
        return db.path;
    }

    public static int DeleteDatabase(long ses, String dbname) {
        Dict dict = dict(ses);
        if (dict == null)
            return GetError(ses);
        Db db = dict.databases.remove(dbname);
        if (db == null)
            return fail(ses, NO_MORE);
        databaseFiles.remove(db.path + "/" + dbname);
        for (TableData table : db.tables.values())
            tableFiles.remove(table.path);
        return 0;
    }

    public static int GetDatabaseCount(long ses) {
        Dict dict = dict(ses);
        return dict == null ? -GetError(ses) : dict.databases.size();
    }

    public static int AddDatabase(long ses, String dbname, String dbpath) {
        Dict dict = dict(ses);
        if (dict == null)
            return GetError(ses);
        if (dict.databases.containsKey(dbname))
            return fail(ses, DUPLICATE);
        Db db = databaseFiles.get((dbpath == null ? "" : dbpath) + "/" + dbname);
        if (db == null)
            return fail(ses, NOT_FOUND);
        dict.databases.put(dbname, db);
        return 0;
    }

    /** Takes the database out of the dictionary; its files stay for AddDatabase. */
    public static int DropDatabase(long ses, String dbname) {
        Dict dict = dict(ses);
        if (dict == null)
            return GetError(ses);
        return dict.databases.remove(dbname) == null ? fail(ses, NO_MORE) : 0;
    }

    public static String FirstDatabase(long db) {
        Dict dict = dict(db);
        if (dict == null)
            return null;
        SessionH session = find(db, SessionH.class);
        session.databaseWalk = new ArrayList<>(dict.databases.keySet());
        session.databaseWalkAt = 0;
        return NextDatabase(db);
    }

    public static String NextDatabase(long db) {
        SessionH session = find(db, SessionH.class);
        if (dict(db) == null)
            return null;
        if (session.databaseWalk == null || session.databaseWalkAt >= session.databaseWalk.size()) {
            fail(db, NO_MORE);
            return null;
        }
        return session.databaseWalk.get(session.databaseWalkAt++);
    }

    /** The database a connected database handle (or a handle below one) means, else null with the error set. */
    static Db connected(long handle) {
        DbH database = find(handle, DbH.class);
        if (database == null || database.db == null) {
            fail(handle, database == null ? NULHANDLE : NOTACTIVE);
            return null;
        }
        return database.db;
    }

    public static String GetDatabaseName(long db) {
        Db database = connected(db);
        return database == null ? null : database.name;
    }

    public static String GetDatabasePath(long db) {
        Db database = connected(db);
        return database == null ? null : database.path;
    }

    public static int GetDatabaseUID(long db, String tablename) {
        Dict dict = dict(db);
        if (dict == null)
            return -GetError(db);
        Db database = dict.databases.get(tablename);
        return database == null ? -fail(db, NO_MORE) : database.uid;
    }

    public static int GetTableCount(long tbl) {
        Db database = connected(tbl);
        return database == null ? -GetError(tbl) : database.tables.size();
    }

    public static boolean IsActiveDatabase(long db) {
        DbH database = find(db, DbH.class);
        return database != null && database.db != null;
    }

    public static int SetDatabaseExclusive(long db, boolean lockit) {
        Db database = connected(db);
        if (database == null)
            return GetError(db);
        database.exclusive = lockit;
        return 0;
    }

    public static boolean IsDatabaseExclusive(long db) {
        Db database = connected(db);
        return database != null && database.exclusive;
    }

    /** The stand-in has no SQL layer. */
    public static boolean IsSQLDatabase(long ses) {
        return false;
    }

    public static int SetDefaultSqlTableOwner(long ses, String newName) {
        Db database = connected(ses);
        if (database == null)
            return GetError(ses);
        database.sqlTableOwner = newName == null ? "" : newName;
        return 0;
    }

    public static String GetDefaultSqlTableOwner(long ses) {
        Db database = connected(ses);
        return database == null ? null : database.sqlTableOwner;
    }
}
