/*
 * The stand-in for the c-tree native library: its handle registry, per-handle error codes, owner
 * contexts and the in-memory store that every other part of the stand-in works on.
 */
package ctreestandin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the chain of classes that hold the stand-in's natives; {@link Natives} ends the chain and
 * is the class that the C bridge calls. Each native is a static method with the same name and Java
 * signature as in MitaRex.CtreeDb.ctdbJNI.
 */
public class Core {

    // c-tree error codes that the callers rely on
    static final int NO_MORE = 101;        // no (more) record, table or database
    static final int NO_DICTIONARY = 12;   // logon while no session dictionary exists
    static final int BAD_PASSWORD = 11;    // logon or table password refused
    static final int DUPLICATE = 2;        // key or name already present
    static final int NOT_FOUND = 12;       // a file or resource that doesn't exist
    static final int BATCH_END = 428;      // NextBatch past the last record of a batch
    static final int ENGINE_ACTIVE = 125;  // engine already started

    // CTDBRET codes, as in MitaRex.CtreeDb.Types.CTDBRET
    static final int NOMEMORY = 4001;
    static final int NULHANDLE = 4002;
    static final int NULARG = 4007;
    static final int INVARG = 4008;
    static final int NOTTABLE = 4011;
    static final int NOSUCHFIELD = 4017;
    static final int NOSUCHINDEX = 4018;
    static final int ARGSMALL = 4022;
    static final int INVDATE = 4027;
    static final int INTERNAL = 4036;
    static final int ISACTIVE = 4042;
    static final int NOTACTIVE = 4043;
    static final int FLDISNULL = 4046;
    static final int CNDXFALSE = 4091;

    /** The library type that the loaded bridge reports: 16 server, 4 client, 1 standalone. */
    static int libType;
    private static final Map<Long, Object> handles = new HashMap<>();
    private static final Map<Long, Integer> errors = new HashMap<>();
    private static long nextHandle = 1;

    /** Session dictionaries by engine name: the process-wide store. */
    static final Map<String, Dict> store = new HashMap<>();
    /** Databases and tables by path, whether or not a dictionary lists them ("the disk"). */
    static final Map<String, Db> databaseFiles = new HashMap<>();
    static final Map<String, TableData> tableFiles = new HashMap<>();
    static int nextUid = 1;

    public static void setLibType(int type) {
        libType = type;
    }

    /** Called by the bridge before every native whose first argument is a handle. */
    public static void clearError(long handle) {
        errors.remove(handle);
    }

    public static int GetError(long handle) {
        Integer code = errors.get(handle);
        return code == null ? 0 : code;
    }

    static int fail(long handle, int code) {
        errors.put(handle, code);
        return code;
    }

    static long register(Object object) {
        long handle = nextHandle++;
        handles.put(handle, object);
        return handle;
    }

    static void release(long handle) {
        handles.remove(handle);
        errors.remove(handle);
    }

    /**
     * The object of the given kind that a handle means: the handle's own object, or the nearest
     * one up its chain of parents (a record's table, a table's database, ...); null when none.
     */
    static <T> T find(long handle, Class<T> kind) {
        Object object = handles.get(handle);
        while (object != null && !kind.isInstance(object))
            object = object instanceof Child ? ((Child) object).parent() : null;
        return kind.cast(object);
    }

    /** A handle object that belongs to another one. */
    interface Child {
        Object parent();
    }

    // ---- the store ----

    /** A session dictionary: the engine's user, password and databases. */
    static class Dict {
        String name;
        String user;
        String password;
        final Map<String, Db> databases = new LinkedHashMap<>();
    }

    /** A database: its tables by name. */
    static class Db {
        String name;
        String path;
        int uid = nextUid++;
        boolean exclusive;
        final Map<String, TableData> tables = new LinkedHashMap<>();
    }

    /** A table as stored: its definition and its records. */
    static class TableData {
        String name;
        String path;
        int uid = nextUid++;
        final Props props = new Props();
        List<FieldDef> fields = new ArrayList<>();
        List<IndexDef> indexes = new ArrayList<>();
        final List<Row> rows = new ArrayList<>();
        long nextRowid = 1;
    }

    /** Table settings that a table handle carries into the table it creates. */
    static class Props {
        int createMode;
        String password = "";
        String owner = "";
        String groupId = "";
        String path = "";
        String dataExtension = ".dat";
        String indexExtension = ".idx";
        int permission;
        int dataExtent;
        int indexExtent;
        String identityField;
        long identitySeed;
        long identityIncrement;
        long lastIdentity;
        boolean identityGiven;
    }

    static class FieldDef {
        String name;
        int type;
        int length;
        int precision;
        int scale;
        boolean nullFlag = true;
        int binary;
        String encoding;
        String defaultValue;
        int defaultDateType;
        int defaultTimeType;
        int status;
    }

    static class IndexDef {
        String name;
        int keyType;
        boolean duplicates;
        boolean nulls;
        char emptyChar;
        boolean temporary;
        String fileName;
        String extension = ".idx";
        int uid = nextUid++;
        int status;
        String condition;
        final List<SegDef> segments = new ArrayList<>();
    }

    static class SegDef {
        FieldDef field;
        int mode;
        String jsonPath;
        int status;
    }

    /** A stored record: its row id and its values by field definition. */
    static class Row {
        long rowid;
        final Map<FieldDef, Object> values = new HashMap<>();
    }

    // ---- handle objects ----

    static class SessionH {
        int context;
        int type;
        Dict dict;
        String engine;
        boolean loggedOn;
        final List<DbH> connected = new ArrayList<>();
    }

    static class DbH implements Child {
        final SessionH session;
        Db db;

        DbH(SessionH session) {
            this.session = session;
        }

        public Object parent() {
            return session;
        }
    }

    /** A table handle: the definition it builds before Create, or the table it has open. */
    static class TableH implements Child {
        final DbH database;
        TableData data;
        boolean open;
        int openMode;
        Props props = new Props();
        List<FieldDef> fields = new ArrayList<>();
        List<IndexDef> indexes = new ArrayList<>();

        TableH(DbH database) {
            this.database = database;
        }

        public Object parent() {
            return database;
        }
    }

    static class RecordH implements Child {
        final TableH table;
        Row row;
        final Map<FieldDef, Object> values = new HashMap<>();
        boolean isNew = true;
        boolean edited;
        int index;

        RecordH(TableH table) {
            this.table = table;
        }

        public Object parent() {
            return table;
        }
    }

    static class FieldH implements Child {
        final Object owner;
        final FieldDef field;

        FieldH(Object owner, FieldDef field) {
            this.owner = owner;
            this.field = field;
        }

        public Object parent() {
            return owner;
        }
    }

    static class IndexH implements Child {
        final Object owner;
        final IndexDef index;

        IndexH(Object owner, IndexDef index) {
            this.owner = owner;
            this.index = index;
        }

        public Object parent() {
            return owner;
        }
    }

    static class SegH implements Child {
        final IndexH index;
        final SegDef segment;

        SegH(IndexH index, SegDef segment) {
            this.index = index;
            this.segment = segment;
        }

        public Object parent() {
            return index;
        }
    }
}
