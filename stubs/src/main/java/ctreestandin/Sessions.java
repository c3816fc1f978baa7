/*
 * The stand-in for the c-tree native library: engine, owner contexts, sessions, the server and
 * databases.
 */
package ctreestandin;

/**
 * Natives of the engine, its sessions, the server and the databases of a session dictionary.
 */
public class Sessions extends Core {

    private static boolean started;
    private static int lastContext;
    private static final ThreadLocal<Integer> owner = ThreadLocal.withInitial(() -> -1);
    static String configurationFile;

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
        if (!dict.user.equals(user) || !dict.password.equals(password))
            return fail(ses, BAD_PASSWORD);
        session.dict = dict;
        session.engine = engine;
        session.loggedOn = true;
        return 0;
    }

    public static int Logoff(long ses) {
        SessionH session = find(ses, SessionH.class);
        if (session == null || !session.loggedOn)
            return fail(ses, session == null ? NULHANDLE : INVARG);
        session.loggedOn = false;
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
}
