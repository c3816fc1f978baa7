/*
 * The stand-in for the c-tree native library: tables, their fields, indexes and segments.
 */
package ctreestandin;

import java.util.ArrayList;

/**
 * Natives that define, create and open tables.
 */
public class Tables extends Sessions {

    public static long AllocTable(long db) {
        DbH database = find(db, DbH.class);
        if (database == null || database.db == null) {
            fail(db, database == null ? NULHANDLE : NOTACTIVE);
            return 0;
        }
        return register(new TableH(database));
    }

    public static void FreeTable(long tbl) {
        if (find(tbl, TableH.class) != null)
            release(tbl);
    }

    public static long AddField(long tbl, String fieldname, int fieldtype, int fieldlength) {
        TableH table = find(tbl, TableH.class);
        if (table == null) {
            fail(tbl, NOTTABLE);
            return 0;
        }
        FieldDef field = new FieldDef();
        field.name = fieldname;
        field.type = fieldtype;
        field.length = fieldlength;
        table.fields.add(field);
        return register(new FieldH(table, field));
    }

    public static long AddIndex(long tbl, String indexName, int flags, boolean allowsEmptyChar, boolean allowsNulls) {
        TableH table = find(tbl, TableH.class);
        if (table == null) {
            fail(tbl, NOTTABLE);
            return 0;
        }
        IndexDef index = new IndexDef();
        index.name = indexName;
        index.keyType = flags;
        index.duplicates = allowsEmptyChar;
        index.nulls = allowsNulls;
        table.indexes.add(index);
        return register(new IndexH(table, index));
    }

    public static long AddSegment(long idx, long fld, int mode) {
        IndexH index = find(idx, IndexH.class);
        FieldH field = find(fld, FieldH.class);
        if (index == null || field == null) {
            fail(idx, index == null ? NOSUCHINDEX : NOSUCHFIELD);
            return 0;
        }
        SegDef segment = new SegDef();
        segment.field = field.field;
        segment.mode = mode;
        index.index.segments.add(segment);
        return register(new SegH(index, segment));
    }

    public static int CreateTable(long tbl, String tablename, int createMode) {
        TableH table = find(tbl, TableH.class);
        if (table == null)
            return fail(tbl, NOTTABLE);
        Db db = table.database.db;
        if (db.tables.containsKey(tablename))
            return fail(tbl, DUPLICATE);
        TableData data = new TableData();
        data.name = tablename;
        data.path = db.path + "/" + db.name + "/" + tablename;
        data.fields = new ArrayList<>(table.fields);
        data.indexes = new ArrayList<>(table.indexes);
        data.ftis = new ArrayList<>(table.ftis);
        data.props.createMode = createMode;
        db.tables.put(tablename, data);
        tableFiles.put(data.path, data);
        return 0;
    }

    public static int OpenTable(long tbl, String tablename, int openMode) {
        TableH table = find(tbl, TableH.class);
        if (table == null)
            return fail(tbl, NOTTABLE);
        TableData data = table.database.db.tables.get(tablename);
        if (data == null)
            return fail(tbl, NOT_FOUND);
        table.data = data;
        table.open = true;
        table.openMode = openMode;
        table.fields = new ArrayList<>(data.fields);
        table.indexes = new ArrayList<>(data.indexes);
        return 0;
    }

    public static int CloseTable(long tbl) {
        TableH table = find(tbl, TableH.class);
        if (table == null)
            return fail(tbl, NOTTABLE);
        table.open = false;
        return 0;
    }

    public static long AllocRecord(long tbl) {
        TableH table = find(tbl, TableH.class);
        if (table == null) {
            fail(tbl, NOTTABLE);
            return 0;
        }
        return register(new RecordH(table));
    }

    public static void FreeRecord(long rec) {
        if (find(rec, RecordH.class) != null)
            release(rec);
    }
}
