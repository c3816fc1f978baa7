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
        String sqlTableOwner = "";
    }

    /** A table as stored: its definition and its records. */
    static class TableData {
        String name;
        String path;
        int uid = nextUid++;
        final Props props = new Props();
        List<FieldDef> fields = new ArrayList<>();
        List<IndexDef> indexes = new ArrayList<>();
        List<Row> rows = new ArrayList<>();   // a virtual table's is a view of its parent's
        long nextRowid = 1;
        TableData parent;   // set on a virtual table: its records are the parent's that meet filter
        Expr filter;        // null: every record of the parent
        int vtableNumber;   // a virtual table's number among its parent's
        int vtables;        // the last virtual table number this table gave out
        final Map<String, Integer> partitions = new HashMap<>();   // the last action on each
        List<Fti> ftis = new ArrayList<>();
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
        char padChar = ' ';
        char delChar;
    }

    /** A field or index definition: a copy keeps its original's uid, and so is equal to it. */
    static class Def {
        int uid = nextUid++;

        @Override
        public boolean equals(Object o) {
            return o != null && o.getClass() == getClass() && ((Def) o).uid == uid;
        }

        @Override
        public int hashCode() {
            return uid;
        }
    }

    static class FieldDef extends Def {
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

    static class IndexDef extends Def {
        String name;
        int keyType;
        boolean duplicates;
        boolean nulls;
        char emptyChar;
        boolean temporary;
        String fileName;
        String extension = ".idx";
        int status;
        String condition;
        final List<SegDef> segments = new ArrayList<>();
    }

    static class SegDef {
        FieldDef field;
        int mode;
        String jsonPath;
        int status;
        int offset;   // a segment by offset and length instead of a field (AddSegmentEx)
        int length;
        int jsonType;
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
        int id;
        int attachMode;
        String path = "";
        String pathPrefix = "";
        final Map<Integer, Integer> params = new HashMap<>();
        boolean exclusive;
        boolean logonOnly;
        String logPath;
        String statusLogPath;
        String tempPath;
        String nodeName;
        int operationState;
        boolean failover;
        List<String> databaseWalk;
        int databaseWalkAt;
        String callbackLib;
        boolean callbacksRegistered;
        Object sqlCallback;
        String sqlCallbackMethod;
        Lock lock; // the session lock while one is active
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

        String current;   // the table that the last table look-up or walk landed on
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
        final List<Fti> ftis = new ArrayList<>();

        TableH(DbH database) {
            this.database = database;
        }

        public Object parent() {
            return database;
        }

        int datno = -1;   // the data file number while open
        final List<ResultSet> resultSets = new ArrayList<>();   // allocated on this handle, by name
    }

    static class RecordH implements Child {
        final TableH table;
        Row row;
        final Map<FieldDef, Object> values = new HashMap<>();
        boolean isNew = true;
        boolean edited;
        int index;
        Expr cndx;               // the filter's compiled conditional expression
        String cndxText;
        int fti;                 // the full text index that a search uses
        List<String> ftsWords;   // the words of the full text search on, null when off
        int[] ftsError = {0, 0}; // position and code of the last query's fault

        RecordH(TableH table) {
            this.table = table;
        }

        public Object parent() {
            return table;
        }

        Lock lock; // the session lock the current row was read under
        java.util.function.Predicate<Row> recordSet; // the record set's test while on, else null
        ResultSet resultSet;                         // the result set enabled on this record, or null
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

    /** A session lock: records read while it is the session's lock hold it. */
    static class Lock {
        final int mode;

        Lock(int mode) {
            this.mode = mode;
        }
    }

    /** Called as a row is read into a record: it takes the session's active lock, if any. */
    static void lockOnRead(RecordH record) {
        record.lock = record.table.database == null ? null : record.table.database.session.lock;
    }

    /** The live handles whose objects are of the given kind, oldest first. */
    static List<Long> handlesOf(Class<?> kind) {
        List<Long> found = new ArrayList<>();
        for (Map.Entry<Long, Object> entry : handles.entrySet())
            if (kind.isInstance(entry.getValue()))
                found.add(entry.getKey());
        found.sort(null);
        return found;
    }

    // ---- full text indexes and what a walk sees ----

    /** A full text index: its name, fields and their modes, and options. */
    static class Fti {
        String name;
        int status;
        final List<FieldDef> fields = new ArrayList<>();
        final List<Integer> modes = new ArrayList<>();
        final Map<Integer, Object> options = new HashMap<>();
    }

    static class FtiH implements Child {
        final TableH table;
        final Fti fti;

        FtiH(TableH table, Fti fti) {
            this.table = table;
            this.fti = fti;
        }

        public Object parent() {
            return table;
        }
    }

    /** A full text dictionary handle: the options set on it. */
    static class FtiDictH implements Child {
        final Object owner;
        final Map<Integer, Object> options = new HashMap<>();

        FtiDictH(Object owner) {
            this.owner = owner;
        }

        public Object parent() {
            return owner;
        }
    }

    /** A value of the named field as the evaluator takes it: a Number, a String or null. */
    static Object exprValue(List<FieldDef> fields, Map<FieldDef, Object> values, String name) {
        for (FieldDef field : fields)
            if (field.name.equals(name)) {
                Object v = values.get(field);
                if (v instanceof Boolean)
                    return (Boolean) v ? 1L : 0L;
                if (v instanceof byte[])
                    return new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8);
                return v;
            }
        return null;
    }

    /** Whether index number {@code index} of a table holds a row: true unless its condition fails. */
    static boolean holds(TableData data, int index, Row row) {
        if (index < 0 || index >= data.indexes.size() || data.indexes.get(index).condition == null)
            return true;
        Expr condition = Expr.compile(data.indexes.get(index).condition, name -> true);
        return condition.test(name -> exprValue(data.fields, row.values, name));
    }

    /** The words of a text, lower case: its runs of letters and digits. */
    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}]+"))
            if (!word.isEmpty())
                words.add(word);
        return words;
    }

    /** Whether a record handle's walk sees a row: true unless its full text search leaves it out. */
    static boolean sees(RecordH record, Row row) {
        if (record.recordSet != null && !record.recordSet.test(row)
                || record.resultSet != null && !record.resultSet.test.test(row))
            return false;
        List<Fti> ftis = record.table.data.ftis;
        if (record.ftsWords == null || record.fti < 0 || record.fti >= ftis.size())
            return record.ftsWords == null;
        List<String> held = new ArrayList<>();
        for (FieldDef field : ftis.get(record.fti).fields) {
            Object v = exprValue(record.table.data.fields, row.values, field.name);
            if (v != null)
                held.addAll(words(v.toString()));
        }
        return held.containsAll(record.ftsWords);
    }

    // ---- result sets ----

    /** A result set: its name, its criteria, and the record it is enabled on (null while off). */
    static class ResultSet {
        String name;
        final List<Criterion> criteria = new ArrayList<>();
        RecordH record;
        boolean autoSort;
        int findMode;
        java.util.function.Predicate<Row> test;   // whether a row meets every criterion
    }

    /** A criterion: low <= the field's value <= high, as key bytes of the field. */
    static class Criterion {
        FieldDef field;
        int operator;
        byte[] low;
        byte[] high;
    }

    static class ResultSetH implements Child {
        final TableH table;
        final ResultSet set;

        ResultSetH(TableH table, ResultSet set) {
            this.table = table;
            this.set = set;
        }

        public Object parent() {
            return table;
        }
    }

    static class CriterionH implements Child {
        final ResultSetH owner;
        final Criterion criterion;

        CriterionH(ResultSetH owner, Criterion criterion) {
            this.owner = owner;
            this.criterion = criterion;
        }

        public Object parent() {
            return owner;
        }
    }
}
