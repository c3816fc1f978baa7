/*
 * The stand-in for the c-tree native library: the tables of a database: listing, renaming, dropping, cloning, rebuilding, virtual tables and partitions.
 */
package ctreestandin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Natives of the tables of a database: listing, renaming, dropping, cloning, rebuilding, virtual tables and partitions.
 * <p>
 * A table's file stays in {@link #tableFiles} under its path when the database lets it go
 * (drop, remove) and can be added back with its records; a delete ends it. A virtual table
 * shares its parent's fields, indexes and records: its rows are a live view of the parent's rows
 * that meet its filter, and a record written through it goes into the parent.
 */
public class Catalog extends Lookups {

    /** The connected database that a handle means, or null with the error set. */
    static Db connectedDb(long handle) {
        DbH database = find(handle, DbH.class);
        if (database == null || database.db == null) {
            fail(handle, database == null ? NULHANDLE : NOTACTIVE);
            return null;
        }
        return database.db;
    }

    /** The table handle that a handle means, with a table it has opened, or null with the error set. */
    static TableH tableHandle(long handle) {
        TableH table = find(handle, TableH.class);
        if (table == null || table.data == null) {
            fail(handle, table == null ? NOTTABLE : NOTACTIVE);
            return null;
        }
        return table;
    }

    /** The folder a table's file lives in. */
    static String folder(TableData data) {
        return data.path.substring(0, data.path.lastIndexOf('/'));
    }

    static String file(String folder, String name) {
        String dir = folder == null ? "" : folder;
        return (dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir) + "/" + name;
    }

    /** Takes a table out of its database's list (its file stays). */
    static void letGo(DbH database, String name) {
        database.db.tables.remove(name);
        if (name.equals(database.current))
            database.current = null;
    }

    // ---- list and look up ----

    public static String FirstTable(long tbl) {
        Db db = connectedDb(tbl);
        if (db == null)
            return null;
        if (db.tables.isEmpty()) {
            fail(tbl, NO_MORE);
            return null;
        }
        return find(tbl, DbH.class).current = db.tables.keySet().iterator().next();
    }

    public static String NextTable(long tbl) {
        Db db = connectedDb(tbl);
        if (db == null)
            return null;
        List<String> names = new ArrayList<>(db.tables.keySet());
        int at = names.indexOf(find(tbl, DbH.class).current);
        if (at < 0 || at + 1 >= names.size()) {
            fail(tbl, NO_MORE);
            return null;
        }
        return find(tbl, DbH.class).current = names.get(at + 1);
    }

    /** The folder of the named table's file. */
    public static String FindTable(long tbl, String tablename) {
        Db db = connectedDb(tbl);
        if (db == null)
            return null;
        TableData data = db.tables.get(tablename);
        if (data == null) {
            fail(tbl, NO_MORE);
            return null;
        }
        find(tbl, DbH.class).current = tablename;
        return folder(data);
    }

    public static String FindTableByUID(long tbl, int TableUid) {
        Db db = connectedDb(tbl);
        if (db == null)
            return null;
        for (TableData data : db.tables.values())
            if (data.uid == TableUid)
                return find(tbl, DbH.class).current = data.name;
        fail(tbl, NO_MORE);
        return null;
    }

    public static int GetTableUID(long db, String tablename) {
        Db found = connectedDb(db);
        if (found == null)
            return -GetError(db);
        TableData data = found.tables.get(tablename);
        if (data == null)
            return -fail(db, NO_MORE);
        find(db, DbH.class).current = tablename;
        return data.uid;
    }

    /** A table handle of this connection that has the named table open; 0 when none. */
    public static long FindActiveTable(long tbl, String tablename) {
        DbH database = find(tbl, DbH.class);
        if (connectedDb(tbl) == null)
            return 0;
        for (long handle : handlesOf(TableH.class)) {
            TableH table = find(handle, TableH.class);
            if (table.database == database && table.open && table.data.name.equals(tablename)) {
                database.current = tablename;
                return handle;
            }
        }
        fail(tbl, NO_MORE);
        return 0;
    }

    // ---- rename, drop, delete, add back ----

    public static int RenameTable(long tbl, String tablename, String newtablename) {
        Db db = connectedDb(tbl);
        if (db == null)
            return GetError(tbl);
        TableData data = db.tables.get(tablename);
        if (data == null)
            return fail(tbl, NOT_FOUND);
        String path = file(folder(data), newtablename);
        if (newtablename == null || newtablename.isEmpty())
            return fail(tbl, INVARG);
        if (db.tables.containsKey(newtablename) || tableFiles.containsKey(path))
            return fail(tbl, DUPLICATE);
        Map<String, TableData> renamed = new LinkedHashMap<>();
        db.tables.forEach((name, table) -> renamed.put(name.equals(tablename) ? newtablename : name, table));
        db.tables.clear();
        db.tables.putAll(renamed);
        tableFiles.remove(data.path);
        data.name = newtablename;
        data.path = path;
        tableFiles.put(path, data);
        DbH database = find(tbl, DbH.class);
        if (tablename.equals(database.current))
            database.current = newtablename;
        return 0;
    }

    /** Takes a table out of the database; its file and records stay for AddTable. */
    public static int DropTable(long ses, String tablename) {
        Db db = connectedDb(ses);
        if (db == null)
            return GetError(ses);
        if (!db.tables.containsKey(tablename))
            return fail(ses, NOT_FOUND);
        letGo(find(ses, DbH.class), tablename);
        return 0;
    }

    /** Takes the database's current table out of it, as DropTable does. */
    public static int RemoveTable(long tbl) {
        Db db = connectedDb(tbl);
        if (db == null)
            return GetError(tbl);
        DbH database = find(tbl, DbH.class);
        if (database.current == null || !db.tables.containsKey(database.current))
            return fail(tbl, NOT_FOUND);
        letGo(database, database.current);
        return 0;
    }

    /** Adds back the table whose file is {@code dbName/tablename}. */
    public static int AddTable(long tbl, String tablename, String dbName) {
        return AddTableXtd(tbl, tablename, tablename, dbName);
    }

    /** Adds the table file {@code path/fileName} to the database under the name {@code tablename}. */
    public static int AddTableXtd(long tbl, String tablename, String fileName, String path) {
        Db db = connectedDb(tbl);
        if (db == null)
            return GetError(tbl);
        TableData data = tableFiles.get(file(path, fileName));
        if (data == null)
            return fail(tbl, NOT_FOUND);
        if (db.tables.containsKey(tablename) || db.tables.containsValue(data))
            return fail(tbl, DUPLICATE);
        data.name = tablename;
        db.tables.put(tablename, data);
        find(tbl, DbH.class).current = tablename;
        return 0;
    }

    /** Removes a table and its file for good; a password set on the table must be given. */
    public static int DeleteTable(long fci, String tableName, String password) {
        Db db = connectedDb(fci);
        if (db == null)
            return GetError(fci);
        TableData data = db.tables.get(tableName);
        if (data == null)
            return fail(fci, NOT_FOUND);
        String wanted = data.props.password;
        if (wanted != null && !wanted.isEmpty() && !wanted.equals(password))
            return fail(fci, BAD_PASSWORD);
        letGo(find(fci, DbH.class), tableName);
        tableFiles.remove(data.path);
        if (data.parent == null) {
            data.rows.clear();
            for (TableData vtable : new ArrayList<>(tableFiles.values()))
                if (vtable.parent == data)
                    dropVTable(vtable);
        }
        return 0;
    }

    /** Closes every table that this database connection has open. */
    public static int CloseAll(long obj) {
        DbH database = find(obj, DbH.class);
        if (connectedDb(obj) == null)
            return GetError(obj);
        for (long handle : handlesOf(TableH.class)) {
            TableH table = find(handle, TableH.class);
            if (table.database == database)
                table.open = false;
        }
        return 0;
    }

    // ---- copy, rebuild, attach ----

    /** Copies the non-final fields of one model object into another of its class. */
    static <T> T copyFields(T from, T to) {
        try {
            for (Field f : from.getClass().getDeclaredFields())
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(to, f.get(from));
                }
        } catch (ReflectiveOperationException e) {
            // the model classes are plain
        }
        return to;
    }

    /** Creates table {@code tablename} in the target handle's database with the source table's definition. */
    public static int CloneTable(long tbl, String tablename, long destTbl) {
        TableH target = find(tbl, TableH.class);
        TableH source = find(destTbl, TableH.class);
        if (target == null || source == null)
            return fail(tbl, NOTTABLE);
        Db db = connectedDb(tbl);
        if (db == null)
            return GetError(tbl);
        if (tablename == null || tablename.isEmpty())
            return fail(tbl, INVARG);
        TableData data = new TableData();
        data.name = tablename;
        data.path = file(db.path + "/" + db.name, tablename);
        if (db.tables.containsKey(tablename) || tableFiles.containsKey(data.path))
            return fail(tbl, DUPLICATE);
        Map<FieldDef, FieldDef> fields = new IdentityHashMap<>();
        for (FieldDef field : source.fields) {
            fields.put(field, copyFields(field, new FieldDef()));
            data.fields.add(fields.get(field));
        }
        for (IndexDef index : source.indexes) {
            IndexDef copy = copyFields(index, new IndexDef());
            copy.uid = nextUid++;
            for (SegDef segment : index.segments) {
                SegDef seg = copyFields(segment, new SegDef());
                seg.field = fields.getOrDefault(segment.field, segment.field);
                copy.segments.add(seg);
            }
            data.indexes.add(copy);
        }
        copyFields(source.data != null ? source.data.props : source.props, data.props);
        data.props.lastIdentity = 0;
        data.props.identityGiven = false;
        db.tables.put(tablename, data);
        tableFiles.put(data.path, data);
        return 0;
    }

    /**
     * Calls the rebuild callback's public method of the set name, if any: its number parameters
     * get the records done, the records in all and the percent done, in that order; String
     * parameters the table's name; others their null or zero. Nothing it throws escapes.
     */
    static void rebuilt(TableData data, int done, int total) {
        if (rebuildCallback == null || rebuildMethod == null)
            return;
        try {
            for (Method method : rebuildCallback.getClass().getMethods())
                if (method.getName().equals(rebuildMethod)) {
                    long[] numbers = {done, total, total == 0 ? 100 : done * 100L / total, 0};
                    Class<?>[] types = method.getParameterTypes();
                    Object[] args = new Object[types.length];
                    int n = 0;
                    for (int i = 0; i < types.length; i++) {
                        Class<?> t = types[i];
                        if (t == int.class || t == Integer.class)
                            args[i] = (int) numbers[Math.min(n++, 3)];
                        else if (t == long.class || t == Long.class)
                            args[i] = numbers[Math.min(n++, 3)];
                        else if (t == String.class)
                            args[i] = data.name;
                        else if (t == boolean.class)
                            args[i] = false;
                        else if (t.isPrimitive())
                            return; // a method the stand-in can't feed
                    }
                    method.setAccessible(true);
                    method.invoke(rebuildCallback, args);
                    return;
                }
        } catch (Throwable e) {
            // the caller's callback failing doesn't stop the rebuild
        }
    }

    /**
     * Rebuilds the table's indexes from its records: the stand-in derives every key from the
     * records, so this checks the unique indexes and reports progress to the rebuild callback
     * every rebuildStep records and at the end.
     */
    public static int RebuildTable(long t, int idxno) {
        TableH table = tableHandle(t);
        if (table == null)
            return GetError(t);
        TableData data = table.data;
        List<Row> rows = new ArrayList<>(data.rows);
        for (IndexDef index : data.indexes) {
            if (index.duplicates)
                continue;
            List<byte[]> keys = new ArrayList<>();
            for (Row row : rows)
                keys.add(key(index, row.values));
            keys.sort(Arrays::compareUnsigned);
            for (int i = 1; i < keys.size(); i++)
                if (Arrays.equals(keys.get(i - 1), keys.get(i)))
                    return fail(t, DUPLICATE);
        }
        int step = rebuildStep;
        for (int done = 1; done <= rows.size(); done++)
            if (step > 0 && done % step == 0 && done < rows.size())
                rebuilt(data, done, rows.size());
        rebuilt(data, rows.size(), rows.size());
        return 0;
    }

    /** Opens this handle on the table that another handle holds open on that data file number. */
    public static int AttachTable(long fci, int stype) {
        TableH table = find(fci, TableH.class);
        if (table == null)
            return fail(fci, NOTTABLE);
        if (table.open)
            return fail(fci, ISACTIVE);
        for (long handle : handlesOf(TableH.class)) {
            TableH other = find(handle, TableH.class);
            if (other != table && other.open && GetDatno(handle) == stype) {
                table.data = other.data;
                table.fields = new ArrayList<>(other.fields);
                table.indexes = new ArrayList<>(other.indexes);
                table.openMode = other.openMode;
                table.open = true;
                return 0;
            }
        }
        return fail(fci, NOT_FOUND);
    }

    /** Lets the handle go of its table without closing the table's file. */
    public static int DetachTable(long fci) {
        TableH table = find(fci, TableH.class);
        if (table == null || !table.open)
            return fail(fci, table == null ? NOTTABLE : NOTACTIVE);
        table.open = false;
        return 0;
    }

    /** Resets every record buffer of the table handle: empty, new, on no record. */
    public static int ResetAll(long tbl) {
        TableH table = find(tbl, TableH.class);
        if (table == null)
            return fail(tbl, NOTTABLE);
        for (long handle : handlesOf(RecordH.class)) {
            RecordH record = find(handle, RecordH.class);
            if (record.table == table) {
                record.values.clear();
                record.row = null;
                record.isNew = true;
                record.edited = false;
            }
        }
        return 0;
    }

    /** The stand-in keeps no table locks, so there is none to free. */
    public static int UnlockTable(long fci) {
        return tableHandle(fci) == null ? GetError(fci) : 0;
    }

    // ---- virtual tables ----

    /** A record's values by field name, as Expr reads them: numbers, text or null. */
    static Function<String, Object> exprValues(List<FieldDef> fields, Map<FieldDef, Object> values) {
        return name -> exprValue(fields, values, name);
    }

    /** The compiled filter over the parent's fields; null for none; throws IllegalArgumentException. */
    static Expr vfilter(TableData parent, String text) {
        if (text == null || text.isBlank())
            return null;
        return Expr.compile(text, name -> parent.fields.stream().anyMatch(f -> f.name.equals(name)));
    }

    /** A virtual table's rows: its parent's rows that meet its filter; new rows go into the parent. */
    static final class View extends AbstractList<Row> {
        private final TableData vtable;

        View(TableData vtable) {
            this.vtable = vtable;
        }

        private List<Row> rows() {
            List<Row> rows = new ArrayList<>();
            for (Row row : vtable.parent.rows)
                if (meets(row))
                    rows.add(row);
            return rows;
        }

        private boolean meets(Row row) {
            try {
                return vtable.filter == null
                        || vtable.filter.test(exprValues(vtable.parent.fields, row.values));
            } catch (RuntimeException e) {
                return false;
            }
        }

        public Row get(int i) {
            return rows().get(i);
        }

        public int size() {
            return rows().size();
        }

        public Iterator<Row> iterator() {
            return List.copyOf(rows()).iterator();
        }

        public boolean contains(Object o) {
            return o instanceof Row && vtable.parent.rows.contains(o) && meets((Row) o);
        }

        public boolean add(Row row) {
            row.rowid = vtable.parent.nextRowid++;
            return vtable.parent.rows.add(row);
        }

        public boolean remove(Object o) {
            return contains(o) && vtable.parent.rows.remove(o);
        }

        public void clear() {
            vtable.parent.rows.removeAll(rows());
        }
    }

    /** Makes or brings back virtual table {@code name} over {@code parentName}; the new current table. */
    static int vtable(long db, String name, String parentName, int mode, String filter, boolean existing) {
        Db found = connectedDb(db);
        if (found == null)
            return GetError(db);
        TableData parent = found.tables.get(parentName);
        if (parent == null)
            return fail(db, NOT_FOUND);
        if (parent.parent != null || name == null || name.isEmpty())
            return fail(db, INVARG);
        String path = file(folder(parent), name);
        TableData data = existing ? tableFiles.get(path) : null;
        if (found.tables.containsKey(name) || (data == null && tableFiles.containsKey(path))
                || (data != null && data.parent == null))
            return fail(db, DUPLICATE);
        if (data == null) {
            data = new TableData();
            try {
                data.filter = vfilter(parent, filter);
            } catch (IllegalArgumentException e) {
                return fail(db, INVARG);
            }
            data.name = name;
            data.path = path;
            data.props.createMode = mode;
            data.vtableNumber = ++parent.vtables;
            data.rows = new View(data);
            tableFiles.put(path, data);
        }
        data.parent = parent;
        data.fields = parent.fields;
        data.indexes = parent.indexes;
        found.tables.put(name, data);
        find(db, DbH.class).current = name;
        return 0;
    }

    public static int CreateMRTTable(long tbl, String tablename, String dbname, int aliasFlag, String key) {
        return vtable(tbl, tablename, dbname, aliasFlag, key, false);
    }

    /** Brings back a dropped virtual table with its filter, or makes one that SetMRTTableFilter filters. */
    public static int AddMRTTable(long tbl, String tablename, String dbpath, int aliasFlag) {
        return vtable(tbl, tablename, dbpath, aliasFlag, null, true);
    }

    /** Sets the filter of the database's current table, which must be a virtual one. */
    public static int SetMRTTableFilter(long tbl, String logicalExpr) {
        Db db = connectedDb(tbl);
        if (db == null)
            return GetError(tbl);
        String current = find(tbl, DbH.class).current;
        TableData data = current == null ? null : db.tables.get(current);
        if (data == null || data.parent == null)
            return fail(tbl, NOTTABLE);
        try {
            data.filter = vfilter(data.parent, logicalExpr);
        } catch (IllegalArgumentException e) {
            return fail(tbl, INVARG);
        }
        return 0;
    }

    public static boolean IsVTable(long tbl) {
        TableH table = tableHandle(tbl);
        return table != null && table.data.parent != null;
    }

    public static long GetVTableNumber(long tbl) {
        TableH table = tableHandle(tbl);
        return table == null ? -GetError(tbl) : table.data.vtableNumber;
    }

    /** Ends a virtual table: out of every database and its file gone; the parent's records stay. */
    static void dropVTable(TableData vtable) {
        tableFiles.remove(vtable.path);
        for (Dict dict : store.values())
            for (Db db : dict.databases.values())
                db.tables.values().remove(vtable);
    }

    /** Removes virtual table number {@code tbl2} of the parent table {@code t}. */
    public static int RemoveVTableResource(long t, long tbl2) {
        TableH parent = tableHandle(t);
        if (parent == null)
            return GetError(t);
        for (TableData vtable : new ArrayList<>(tableFiles.values()))
            if (vtable.parent == parent.data && vtable.vtableNumber == tbl2) {
                dropVTable(vtable);
                return 0;
            }
        return fail(t, NOT_FOUND);
    }

    // ---- partitions ----

    /** Records an action on a partition, or answers its status (the last action recorded) for 2048. */
    static int partition(long tbl, String part, int action) {
        TableH table = tableHandle(tbl);
        if (table == null)
            return GetError(tbl);
        if (part == null || part.isEmpty())
            return fail(tbl, INVARG);
        if (action == 2048)
            return table.data.partitions.getOrDefault(part, 0);
        table.data.partitions.put(part, action);
        return 0;
    }

    public static int PartAdminByName(long tbl, String partName, int partAction, int partStatus) {
        return partition(tbl, partName, partAction);
    }

    public static int PartAdminByNumber(long tbl, int partNbr, int partAction, int partStatus) {
        return partNbr < 0 ? fail(tbl, INVARG) : partition(tbl, Integer.toString(partNbr), partAction);
    }

    /** The index that keys the partitions: the table's first. */
    public static int GetPartitionIndexNbr(long tbl) {
        TableH table = find(tbl, TableH.class);
        if (table == null || table.indexes.isEmpty()) {
            fail(tbl, table == null ? NOTTABLE : NOSUCHINDEX);
            return -1;
        }
        return 0;
    }
}
