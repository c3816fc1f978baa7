/*
 * The stand-in for the c-tree native library: tables, their fields, indexes and segments.
 */
package ctreestandin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Natives that define, create, open and alter tables. A table handle holds its own copy of the
 * definition (fields, indexes, settings): the one it builds before CreateTable, or the one of the
 * table it has open, where changes reach the stored table and its records only by AlterTable.
 * Field numbers start at 1; index and segment numbers at 0.
 */
public class Tables extends Sessions {

    // The stand-in's own create mode bits: each one leaves out a part that mode 0 gives a table.
    static final int NO_ROWID = 0x0100;
    static final int NO_RECBYT = 0x0200;
    static final int NO_DELFLD = 0x0400;
    static final int NO_NULFLD = 0x0800;

    /** Field types that IsFieldNumeric counts as numbers. */
    private static final Set<Integer> NUMERIC = Set.of(16, 24, 33, 41, 51, 59, 67, 91, 103, 105, 119, 143, 231, 239);
    /** Each open table gets a block of file numbers: its data file, then its indexes. */
    private static final int FILE_BLOCK = 64;
    private static int nextFile = 1;

    // ---- lookups shared by the natives below; each sets the handle's error when it fails ----

    static TableH table(long h) {
        TableH table = find(h, TableH.class);
        if (table == null)
            fail(h, NOTTABLE);
        return table;
    }

    /** The table that a handle has open, or null with NOTACTIVE. */
    static TableH openTable(long h) {
        TableH table = table(h);
        if (table != null && !table.open) {
            fail(h, NOTACTIVE);
            return null;
        }
        return table;
    }

    static FieldDef field(long h) {
        FieldH field = find(h, FieldH.class);
        if (field == null) {
            fail(h, NULHANDLE);
            return null;
        }
        return field.field;
    }

    static IndexH index(long h) {
        IndexH index = find(h, IndexH.class);
        if (index == null)
            fail(h, NULHANDLE);
        return index;
    }

    static SegH segment(long h) {
        SegH segment = find(h, SegH.class);
        if (segment == null)
            fail(h, NULHANDLE);
        return segment;
    }

    /** Field number n (from 1) of a table's definition, or null with NOSUCHFIELD. */
    static FieldDef fieldAt(long h, TableH table, int n) {
        if (n < 1 || n > table.fields.size()) {
            fail(h, NOSUCHFIELD);
            return null;
        }
        return table.fields.get(n - 1);
    }

    static int fieldNumber(TableH table, String name) {
        for (int i = 0; i < table.fields.size(); i++)
            if (table.fields.get(i).name.equals(name))
                return i + 1;
        return -1;
    }

    static IndexDef indexAt(long h, TableH table, int n) {
        if (n < 0 || n >= table.indexes.size()) {
            fail(h, NOSUCHINDEX);
            return null;
        }
        return table.indexes.get(n);
    }

    static int indexNumber(TableH table, String name) {
        for (int i = 0; i < table.indexes.size(); i++)
            if (table.indexes.get(i).name.equals(name))
                return i;
        return -1;
    }

    static long fieldHandle(TableH table, FieldDef field) {
        return field == null ? 0 : register(new FieldH(table, field));
    }

    static long indexHandle(TableH table, IndexDef index) {
        return index == null ? 0 : register(new IndexH(table, index));
    }

    static void copy(Props from, Props to) {
        to.createMode = from.createMode;
        to.password = from.password;
        to.owner = from.owner;
        to.groupId = from.groupId;
        to.path = from.path;
        to.dataExtension = from.dataExtension;
        to.indexExtension = from.indexExtension;
        to.permission = from.permission;
        to.dataExtent = from.dataExtent;
        to.indexExtent = from.indexExtent;
        to.identityField = from.identityField;
        to.identitySeed = from.identitySeed;
        to.identityIncrement = from.identityIncrement;
        to.lastIdentity = from.lastIdentity;
        to.padChar = from.padChar;
        to.delChar = from.delChar;
    }

    /**
     * Copies of a definition's fields and indexes, the segments pointing at the copied fields. A
     * copy keeps its original's uid, so it is equal to it and finds its values in the records.
     */
    static void copyDefinition(TableH table) {
        List<FieldDef> fields = new ArrayList<>();
        for (FieldDef f : table.fields) {
            FieldDef c = new FieldDef();
            c.uid = f.uid;
            c.name = f.name;
            c.type = f.type;
            c.length = f.length;
            c.precision = f.precision;
            c.scale = f.scale;
            c.nullFlag = f.nullFlag;
            c.binary = f.binary;
            c.encoding = f.encoding;
            c.defaultValue = f.defaultValue;
            c.defaultDateType = f.defaultDateType;
            c.defaultTimeType = f.defaultTimeType;
            c.status = f.status;
            fields.add(c);
        }
        List<IndexDef> indexes = new ArrayList<>();
        for (IndexDef i : table.indexes) {
            IndexDef c = new IndexDef();
            c.uid = i.uid;
            c.name = i.name;
            c.keyType = i.keyType;
            c.duplicates = i.duplicates;
            c.nulls = i.nulls;
            c.emptyChar = i.emptyChar;
            c.temporary = i.temporary;
            c.fileName = i.fileName;
            c.extension = i.extension;
            c.status = i.status;
            c.condition = i.condition;
            for (SegDef s : i.segments) {
                SegDef d = new SegDef();
                int at = table.fields.indexOf(s.field);
                d.field = at < 0 ? null : fields.get(at);
                d.mode = s.mode;
                d.jsonPath = s.jsonPath;
                d.status = s.status;
                d.offset = s.offset;
                d.length = s.length;
                d.jsonType = s.jsonType;
                c.segments.add(d);
            }
            indexes.add(c);
        }
        table.fields = fields;
        table.indexes = indexes;
    }

    // ---- tables ----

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

    /** The stored table takes the handle's definition; the handle keeps a copy of it. */
    public static int CreateTable(long tbl, String tablename, int createMode) {
        TableH table = table(tbl);
        if (table == null)
            return NOTTABLE;
        Db db = table.database.db;
        if (db == null)
            return fail(tbl, NOTACTIVE);
        if (tablename == null || tablename.isEmpty())
            return fail(tbl, INVARG);
        if (db.tables.containsKey(tablename))
            return fail(tbl, DUPLICATE);
        TableData data = new TableData();
        data.name = tablename;
        data.path = db.path + "/" + db.name + "/" + tablename;
        data.fields = new ArrayList<>(table.fields);
        data.indexes = new ArrayList<>(table.indexes);
        copy(table.props, data.props);
        data.ftis = new ArrayList<>(table.ftis);
        data.props.createMode = createMode;
        if (data.props.path.isEmpty())
            data.props.path = db.path;
        copyDefinition(table);
        db.tables.put(tablename, data);
        tableFiles.put(data.path, data);
        return 0;
    }

    public static int OpenTable(long tbl, String tablename, int openMode) {
        TableH table = table(tbl);
        if (table == null)
            return NOTTABLE;
        if (table.open)
            return fail(tbl, ISACTIVE);
        if (table.database.db == null)
            return fail(tbl, NOTACTIVE);
        TableData data = table.database.db.tables.get(tablename);
        if (data == null)
            return fail(tbl, NOT_FOUND);
        table.data = data;
        table.open = true;
        table.openMode = openMode;
        table.fields = data.fields;
        table.indexes = data.indexes;
        copyDefinition(table);
        table.props = new Props();
        copy(data.props, table.props);
        table.datno = nextFile;
        nextFile += FILE_BLOCK;
        return 0;
    }

    public static int CloseTable(long tbl) {
        TableH table = table(tbl);
        if (table == null)
            return NOTTABLE;
        table.open = false;
        table.datno = -1;
        return 0;
    }

    /**
     * Applies the open handle's definition to the stored table: its records lose the values of
     * the fields gone from it; fields new to it read null in them.
     */
    public static int AlterTable(long tbl, int newFlags) {
        TableH table = openTable(tbl);
        if (table == null)
            return GetError(tbl);
        TableData data = table.data;
        data.fields = new ArrayList<>(table.fields);
        data.indexes = new ArrayList<>(table.indexes);
        copy(table.props, data.props);
        copyDefinition(table);
        for (Row row : data.rows)
            row.values.keySet().retainAll(data.fields);
        return 0;
    }

    // ---- table properties ----

    public static String GetTableName(long tbl) {
        TableH table = openTable(tbl);
        return table == null ? null : table.data.name;
    }

    public static boolean IsActiveTable(long tbl) {
        TableH table = table(tbl);
        return table != null && table.open;
    }

    public static int GetTableOpenMode(long tbl) {
        TableH table = table(tbl);
        return table == null ? 0 : table.openMode;
    }

    public static int GetTableCreateMode(long tbl) {
        TableH table = table(tbl);
        return table == null ? 0 : table.props.createMode;
    }

    public static int UpdateCreateMode(long tbl, int newMode) {
        TableH table = table(tbl);
        if (table == null)
            return NOTTABLE;
        table.props.createMode = newMode;
        if (table.open)
            table.data.props.createMode = newMode;
        return 0;
    }

    static boolean hasPart(long tbl, int leftOutBy) {
        TableH table = table(tbl);
        return table != null && (table.props.createMode & leftOutBy) == 0;
    }

    public static boolean HasRowid(long tbl) {
        return hasPart(tbl, NO_ROWID);
    }

    public static boolean HasRecbyt(long tbl) {
        return hasPart(tbl, NO_RECBYT);
    }

    public static boolean HasDelField(long tbl) {
        return hasPart(tbl, NO_DELFLD);
    }

    public static boolean HasNullFieldSupport(long tbl) {
        return hasPart(tbl, NO_NULFLD);
    }

    public static int GetTableStatus(long tbl) {
        // In this stub the handle is only checked and the result is always 0, while the native
        // library's table status reports flag bits for changes made to the table's definition.
        // Code that waits for a nonzero status before calling AlterTable never sees one here.
        table(tbl);
        return 0;
    }

    public static int GetDatno(long tbl) {
        TableH table = openTable(tbl);
        return table == null ? -1 : table.datno;
    }

    public static int GetTableFieldCount(long tbl) {
        TableH table = table(tbl);
        return table == null ? -1 : table.fields.size();
    }

    public static int GetTableIndexCount(long tbl) {
        TableH table = table(tbl);
        return table == null ? -1 : table.indexes.size();
    }

    public static int SetTableDefaultDataExtentSize(long tbl, int newExtentSize) {
        TableH table = table(tbl);
        if (table == null)
            return NOTTABLE;
        table.props.dataExtent = newExtentSize;
        return 0;
    }

    public static int GetTableDefaultDataExtentSize(long tbl) {
        TableH table = table(tbl);
        return table == null ? -1 : table.props.dataExtent;
    }

    public static int SetTableDefaultIndexExtentSize(long tbl, int newExtentSize) {
        TableH table = table(tbl);
        if (table == null)
            return NOTTABLE;
        table.props.indexExtent = newExtentSize;
        return 0;
    }

    public static int GetTableDefaultIndexExtentSize(long tbl) {
        TableH table = table(tbl);
        return table == null ? -1 : table.props.indexExtent;
    }

    public static int SetTableOwner(long tbl, String newOwner) {
        TableH table = table(tbl);
        if (table == null)
            return NOTTABLE;
        table.props.owner = newOwner == null ? "" : newOwner;
        return 0;
    }

    public static String GetTableOwner(long tbl) {
        TableH table = table(tbl);
        return table == null ? null : table.props.owner;
    }

    public static int SetTableGroupid(long tbl, String newGroupid) {
        TableH table = table(tbl);
        if (table == null)
            return NOTTABLE;
        table.props.groupId = newGroupid == null ? "" : newGroupid;
        return 0;
    }

    public static String GetTableGroupid(long tbl) {
        TableH table = table(tbl);
        return table == null ? null : table.props.groupId;
    }

    public static int SetTablePassword(long tbl, String newPassword) {
        TableH table = table(tbl);
        if (table == null)
            return NOTTABLE;
        table.props.password = newPassword == null ? "" : newPassword;
        return 0;
    }

    public static String GetTablePassword(long tbl) {
        TableH table = table(tbl);
        return table == null ? null : table.props.password;
    }

    public static int SetTablePath(long tbl, String newPath) {
        TableH table = table(tbl);
        if (table == null)
            return NOTTABLE;
        table.props.path = newPath == null ? "" : newPath;
        return 0;
    }

    public static String GetTablePath(long tbl) {
        TableH table = table(tbl);
        return table == null ? null : table.props.path;
    }

    public static int SetTablePermission(long tbl, int newPermission) {
        TableH table = table(tbl);
        if (table == null)
            return NOTTABLE;
        table.props.permission = newPermission;
        return 0;
    }

    public static int GetTablePermission(long tbl) {
        TableH table = table(tbl);
        return table == null ? -1 : table.props.permission;
    }

    public static int SetTableExtension(long tbl, String newExt) {
        TableH table = table(tbl);
        if (table == null)
            return NOTTABLE;
        if (newExt == null || newExt.isEmpty())
            return fail(tbl, INVARG);
        table.props.dataExtension = newExt;
        return 0;
    }

    public static String GetTableExtension(long tbl) {
        TableH table = table(tbl);
        return table == null ? null : table.props.dataExtension;
    }

    /** Given an index, its extension; given a table, the default one of its indexes. */
    public static int SetIndexExtension(long indx, String Ext) {
        if (Ext == null || Ext.isEmpty())
            return fail(indx, INVARG);
        IndexH index = find(indx, IndexH.class);
        if (index != null) {
            index.index.extension = Ext;
            return 0;
        }
        TableH table = table(indx);
        if (table == null)
            return NOTTABLE;
        table.props.indexExtension = Ext;
        return 0;
    }

    public static String GetIndexExtension(long indx) {
        IndexH index = find(indx, IndexH.class);
        if (index != null)
            return index.index.extension;
        TableH table = table(indx);
        return table == null ? null : table.props.indexExtension;
    }

    /** The first char is the pad char, the second the field delimiter. */
    public static int SetPadChar(long tbl, char emptyChar, char emptyCharFlag) {
        TableH table = table(tbl);
        if (table == null)
            return NOTTABLE;
        table.props.padChar = emptyChar;
        table.props.delChar = emptyCharFlag;
        return 0;
    }

    /** As SetPadChar, on the stored table too while the table is open. */
    public static int UpdatePadChar(long fld, char soldPadChar, char newPadChar, boolean emptyCharIsDifferent) {
        int result = SetPadChar(fld, soldPadChar, newPadChar);
        TableH table = find(fld, TableH.class);
        if (result == 0 && table.open) {
            table.data.props.padChar = soldPadChar;
            table.data.props.delChar = newPadChar;
        }
        return result;
    }

    /** Flag 0 reads the pad char, 1 the delimiter. */
    public static char GetPadChar(long fld, int emptyCharFlag) {
        TableH table = table(fld);
        if (table == null)
            return 0;
        return emptyCharFlag == 0 ? table.props.padChar : table.props.delChar;
    }

    // ---- identity field ----

    public static int SetIdentityField(long tbl, String fieldName, long seed, long step) {
        TableH table = table(tbl);
        if (table == null)
            return NOTTABLE;
        if (fieldNumber(table, fieldName) < 0)
            return fail(tbl, NOSUCHFIELD);
        table.props.identityField = fieldName;
        table.props.identitySeed = seed;
        table.props.identityIncrement = step;
        return 0;
    }

    public static String GetIdentityField(long tbl) {
        TableH table = table(tbl);
        return table == null ? null : table.props.identityField;
    }

    public static long GetIdentityFieldSeed(long tbl) {
        TableH table = table(tbl);
        return table == null ? -1 : table.props.identitySeed;
    }

    public static long GetIdentityFieldIncrement(long tbl) {
        TableH table = table(tbl);
        return table == null ? -1 : table.props.identityIncrement;
    }

    // ---- fields ----

    static long newField(long tbl, int before, String name, int type, int length) {
        TableH table = table(tbl);
        if (table == null)
            return 0;
        if (name == null || name.isEmpty()) {
            fail(tbl, INVARG);
            return 0;
        }
        if (fieldNumber(table, name) > 0) {
            fail(tbl, DUPLICATE);
            return 0;
        }
        if (before < 1 || before > table.fields.size() + 1) {
            fail(tbl, NOSUCHFIELD);
            return 0;
        }
        FieldDef field = new FieldDef();
        field.name = name;
        field.type = type;
        field.length = length;
        table.fields.add(before - 1, field);
        return fieldHandle(table, field);
    }

    public static long AddField(long tbl, String fieldname, int fieldtype, int fieldlength) {
        TableH table = table(tbl);
        return table == null ? 0 : newField(tbl, table.fields.size() + 1, fieldname, fieldtype, fieldlength);
    }

    /** The new field takes number newFieldNumber: it goes before the field that had it. */
    public static long InsField(long tbl, int newFieldNumber, String fieldname, int fieldtype, int fieldlength) {
        TableH table = table(tbl);
        if (table == null)
            return 0;
        if (newFieldNumber > table.fields.size()) {
            fail(tbl, NOSUCHFIELD);
            return 0;
        }
        return newField(tbl, newFieldNumber, fieldname, fieldtype, fieldlength);
    }

    /** The new field goes before the named one. */
    public static long InsFieldByName(long tbl, String after_fieldname, String new_fieldname, int fieldtype, int length) {
        TableH table = table(tbl);
        if (table == null)
            return 0;
        int before = fieldNumber(table, after_fieldname);
        if (before < 0) {
            fail(tbl, NOSUCHFIELD);
            return 0;
        }
        return newField(tbl, before, new_fieldname, fieldtype, length);
    }

    public static int DelField(long tbl, int Fieldnumber) {
        TableH table = table(tbl);
        if (table == null)
            return NOTTABLE;
        if (fieldAt(tbl, table, Fieldnumber) == null)
            return NOSUCHFIELD;
        table.fields.remove(Fieldnumber - 1);
        return 0;
    }

    public static int DelFieldByName(long tbl, String fieldname) {
        TableH table = table(tbl);
        if (table == null)
            return NOTTABLE;
        int number = fieldNumber(table, fieldname);
        return number < 0 ? fail(tbl, NOSUCHFIELD) : DelField(tbl, number);
    }

    /** Given a field, moves it to take number newFieldNumber. */
    public static int MoveField(long ses, int newFieldNumber) {
        FieldDef field = field(ses);
        if (field == null)
            return NULHANDLE;
        TableH table = find(ses, TableH.class);
        if (!table.fields.contains(field))
            return fail(ses, NOSUCHFIELD);
        if (newFieldNumber < 1 || newFieldNumber > table.fields.size())
            return fail(ses, INVARG);
        table.fields.remove(field);
        table.fields.add(newFieldNumber - 1, field);
        return 0;
    }

    public static long GetField(long tbl, int fldno) {
        TableH table = table(tbl);
        return table == null ? 0 : fieldHandle(table, fieldAt(tbl, table, fldno));
    }

    public static long GetFieldByName(long tbl, String fieldname) {
        TableH table = table(tbl);
        if (table == null)
            return 0;
        int number = fieldNumber(table, fieldname);
        if (number < 0) {
            fail(tbl, NOSUCHFIELD);
            return 0;
        }
        return fieldHandle(table, table.fields.get(number - 1));
    }

    public static int GetFieldNumber(long tbl, String fieldname) {
        TableH table = table(tbl);
        if (table == null)
            return -1;
        int number = fieldNumber(table, fieldname);
        if (number < 0)
            fail(tbl, NOSUCHFIELD);
        return number;
    }

    public static int GetFieldNumberByName(long tbl, String fieldname) {
        return GetFieldNumber(tbl, fieldname);
    }

    public static int GetFieldNbr(long fld) {
        FieldDef field = field(fld);
        if (field == null)
            return -1;
        int number = find(fld, TableH.class).fields.indexOf(field) + 1;
        if (number == 0)
            fail(fld, NOSUCHFIELD);
        return number > 0 ? number : -1;
    }

    public static String GetFieldName(long fld) {
        FieldDef field = field(fld);
        return field == null ? null : field.name;
    }

    public static int SetFieldName(long fld, String name) {
        FieldDef field = field(fld);
        if (field == null)
            return NULHANDLE;
        if (name == null || name.isEmpty())
            return fail(fld, INVARG);
        field.name = name;
        return 0;
    }

    public static int GetFieldType(long fld) {
        FieldDef field = field(fld);
        return field == null ? 0 : field.type;
    }

    public static int SetFieldType(long fld, int type) {
        FieldDef field = field(fld);
        if (field == null)
            return NULHANDLE;
        field.type = type;
        return 0;
    }

    public static boolean IsFieldNumeric(long fld) {
        FieldDef field = field(fld);
        return field != null && NUMERIC.contains(field.type);
    }

    public static int GetFieldLength(long fld) {
        FieldDef field = field(fld);
        return field == null ? 0 : field.length;
    }

    public static int SetFieldLength(long fld, int len) {
        FieldDef field = field(fld);
        if (field == null)
            return NULHANDLE;
        field.length = len;
        return 0;
    }

    public static int GetFieldPrecision(long tbl) {
        FieldDef field = field(tbl);
        return field == null ? 0 : field.precision;
    }

    public static int SetFieldPrecision(long tbl, int newPrecision) {
        FieldDef field = field(tbl);
        if (field == null)
            return NULHANDLE;
        field.precision = newPrecision;
        return 0;
    }

    public static int GetFieldScale(long tbl) {
        FieldDef field = field(tbl);
        return field == null ? 0 : field.scale;
    }

    public static int SetFieldScale(long tbl, int newScale) {
        FieldDef field = field(tbl);
        if (field == null)
            return NULHANDLE;
        field.scale = newScale;
        return 0;
    }

    public static boolean GetFieldNullFlag(long fld) {
        FieldDef field = field(fld);
        return field != null && field.nullFlag;
    }

    public static int SetFieldNullFlag(long fld, boolean supportEmptyChar) {
        FieldDef field = field(fld);
        if (field == null)
            return NULHANDLE;
        field.nullFlag = supportEmptyChar;
        return 0;
    }

    public static int GetFieldBinaryFlag(long fld) {
        FieldDef field = field(fld);
        return field == null ? 0 : field.binary;
    }

    public static int SetFieldBinaryFlag(long fld, int f) {
        FieldDef field = field(fld);
        if (field == null)
            return NULHANDLE;
        field.binary = f;
        return 0;
    }

    public static String GetFieldStringEncoding(long fld) {
        FieldDef field = field(fld);
        return field == null ? null : field.encoding;
    }

    public static int SetFieldStringEncoding(long fld, String p_encoding) {
        FieldDef field = field(fld);
        if (field == null)
            return NULHANDLE;
        field.encoding = p_encoding;
        return 0;
    }

    /** Given a field handle; the number is not used. */
    public static String GetFieldDefaultValue(long tbl, int fieldnumber) {
        FieldDef field = field(tbl);
        return field == null ? null : field.defaultValue;
    }

    public static int SetFieldDefaultValue(long fld, String p_infoStr, int int_timeType) {
        FieldDef field = field(fld);
        if (field == null)
            return NULHANDLE;
        if (p_infoStr == null || int_timeType < 0)
            return fail(fld, INVARG);
        field.defaultValue = p_infoStr.substring(0, Math.min(int_timeType, p_infoStr.length()));
        return 0;
    }

    public static boolean IsFieldDefaultValueSet(long tbl) {
        FieldDef field = field(tbl);
        return field != null && field.defaultValue != null;
    }

    public static int ClearFieldDefaultValue(long fld) {
        FieldDef field = field(fld);
        if (field == null)
            return NULHANDLE;
        field.defaultValue = null;
        return 0;
    }

    public static int ClearAllFieldDefaultValue(long tbl) {
        TableH table = table(tbl);
        if (table == null)
            return NOTTABLE;
        for (FieldDef field : table.fields)
            field.defaultValue = null;
        return 0;
    }

    public static int GetFieldDefaultDateType(long fld) {
        FieldDef field = field(fld);
        return field == null ? 0 : field.defaultDateType;
    }

    public static int GetFieldDefaultTimeType(long fld) {
        FieldDef field = field(fld);
        return field == null ? 0 : field.defaultTimeType;
    }

    public static int SetFieldDefaultDateTimeType(long env, int dateType, int timeType) {
        FieldDef field = field(env);
        if (field == null)
            return NULHANDLE;
        field.defaultDateType = dateType;
        field.defaultTimeType = timeType;
        return 0;
    }

    public static int GetFieldStatus(long fld) {
        FieldDef field = field(fld);
        return field == null ? 0 : field.status;
    }

    // ---- indexes ----

    public static long AddIndex(long tbl, String indexName, int flags, boolean allowsEmptyChar, boolean allowsNulls) {
        TableH table = table(tbl);
        if (table == null)
            return 0;
        if (indexName == null || indexName.isEmpty()) {
            fail(tbl, INVARG);
            return 0;
        }
        if (indexNumber(table, indexName) >= 0) {
            fail(tbl, DUPLICATE);
            return 0;
        }
        IndexDef index = new IndexDef();
        index.name = indexName;
        index.keyType = flags;
        index.duplicates = allowsEmptyChar;
        index.nulls = allowsNulls;
        index.extension = table.props.indexExtension;
        table.indexes.add(index);
        return indexHandle(table, index);
    }

    public static int DelIndex(long tbl, int idxnbr) {
        TableH table = table(tbl);
        if (table == null)
            return NOTTABLE;
        if (indexAt(tbl, table, idxnbr) == null)
            return NOSUCHINDEX;
        table.indexes.remove(idxnbr);
        return 0;
    }

    public static long GetIndex(long tbl, int idxNbr) {
        TableH table = table(tbl);
        return table == null ? 0 : indexHandle(table, indexAt(tbl, table, idxNbr));
    }

    public static long GetIndexByName(long tbl, String idxname) {
        TableH table = table(tbl);
        return table == null ? 0 : indexHandle(table, indexAt(tbl, table, indexNumber(table, idxname)));
    }

    public static long GetIndexByUID(long tbl, int idxUID) {
        TableH table = table(tbl);
        if (table == null)
            return 0;
        for (IndexDef index : table.indexes)
            if (index.uid == idxUID)
                return indexHandle(table, index);
        fail(tbl, NOSUCHINDEX);
        return 0;
    }

    public static int GetIndexNbrByName(long tbl, String idxname) {
        TableH table = table(tbl);
        if (table == null)
            return -1;
        int number = indexNumber(table, idxname);
        if (number < 0)
            fail(tbl, NOSUCHINDEX);
        return number;
    }

    /** The index's uid by name: handed a table, or any handle below one. */
    public static long GetIndexUID(long tbl, String idxname) {
        TableH table = table(tbl);
        if (table == null)
            return 0;
        IndexDef index = indexAt(tbl, table, indexNumber(table, idxname));
        return index == null ? 0 : index.uid;
    }

    public static int GetIndexNbr(long indx) {
        IndexH index = index(indx);
        if (index == null)
            return -1;
        int number = find(indx, TableH.class).indexes.indexOf(index.index);
        if (number < 0)
            fail(indx, NOSUCHINDEX);
        return number;
    }

    /** An index's file number: the table's data file number plus 1 plus the index number. */
    static int idxno(long h, TableH table, int number) {
        if (!table.open) {
            fail(h, NOTACTIVE);
            return -1;
        }
        if (indexAt(h, table, number) == null)
            return -1;
        return table.datno + 1 + number;
    }

    public static int GetIdxno(long tbl) {
        IndexH index = index(tbl);
        if (index == null)
            return -1;
        TableH table = find(tbl, TableH.class);
        return idxno(tbl, table, table.indexes.indexOf(index.index));
    }

    public static int GetIdxnoByNumber(long tbl, int number) {
        TableH table = table(tbl);
        return table == null ? -1 : idxno(tbl, table, number);
    }

    public static int GetIdxnoByName(long tbl, String idxname) {
        TableH table = table(tbl);
        return table == null ? -1 : idxno(tbl, table, indexNumber(table, idxname));
    }

    public static String GetIndexName(long indx) {
        IndexH index = index(indx);
        return index == null ? null : index.index.name;
    }

    public static int SetIndexName(long indx, String Name) {
        IndexH index = index(indx);
        if (index == null)
            return NULHANDLE;
        if (Name == null || Name.isEmpty())
            return fail(indx, INVARG);
        index.index.name = Name;
        return 0;
    }

    static int keyLength(SegDef segment) {
        return segment.field != null && segment.jsonPath == null ? segment.field.length : segment.length;
    }

    /** The sum of the lengths of the index's segments. */
    public static int GetIndexKeyLength(long indx) {
        IndexH index = index(indx);
        if (index == null)
            return -1;
        int length = 0;
        for (SegDef segment : index.index.segments)
            length += keyLength(segment);
        return length;
    }

    public static int GetIndexKeyType(long indx) {
        IndexH index = index(indx);
        return index == null ? 0 : index.index.keyType;
    }

    public static int SetIndexKeyType(long indx, int type) {
        IndexH index = index(indx);
        if (index == null)
            return NULHANDLE;
        index.index.keyType = type;
        return 0;
    }

    public static boolean GetIndexDuplicateFlag(long indx) {
        IndexH index = index(indx);
        return index != null && index.index.duplicates;
    }

    public static int SetIndexDuplicateFlag(long indx, boolean dupFlag) {
        IndexH index = index(indx);
        if (index == null)
            return NULHANDLE;
        index.index.duplicates = dupFlag;
        return 0;
    }

    public static boolean GetIndexNullFlag(long indx) {
        IndexH index = index(indx);
        return index != null && index.index.nulls;
    }

    public static int SetIndexNullFlag(long indx, boolean na) {
        IndexH index = index(indx);
        if (index == null)
            return NULHANDLE;
        index.index.nulls = na;
        return 0;
    }

    public static char GetIndexEmptyChar(long indx) {
        IndexH index = index(indx);
        return index == null ? 0 : index.index.emptyChar;
    }

    public static int SetIndexEmptyChar(long indx, char ec) {
        IndexH index = index(indx);
        if (index == null)
            return NULHANDLE;
        index.index.emptyChar = ec;
        return 0;
    }

    public static boolean GetIndexTemporaryFlag(long indx) {
        IndexH index = index(indx);
        return index != null && index.index.temporary;
    }

    public static int SetIndexTemporaryFlag(long indx, boolean tempFlag) {
        IndexH index = index(indx);
        if (index == null)
            return NULHANDLE;
        index.index.temporary = tempFlag;
        return 0;
    }

    public static String GetIndexFilename(long indx) {
        IndexH index = index(indx);
        return index == null ? null : index.index.fileName;
    }

    /** Index.setFilename hands the folder first and the file name second; the name is kept. */
    public static int SetIndexFilename(long indx, String path, String name) {
        IndexH index = index(indx);
        if (index == null)
            return NULHANDLE;
        // The path argument is ignored in this stub, so GetIndexFilename returns the bare name.
        // The native library also keeps the folder given for the index file.
        index.index.fileName = name;
        return 0;
    }

    public static int GetIndexStatus(long indx) {
        IndexH index = index(indx);
        return index == null ? 0 : index.index.status;
    }

    public static int GetIndexSegmentCount(long indx) {
        IndexH index = index(indx);
        return index == null ? -1 : index.index.segments.size();
    }

    // ---- segments ----

    static long newSegment(long idx, int before, SegDef segment) {
        IndexH index = index(idx);
        if (index == null)
            return 0;
        if (before < 0 || before > index.index.segments.size()) {
            fail(idx, INVARG);
            return 0;
        }
        index.index.segments.add(before, segment);
        return register(new SegH(index, segment));
    }

    static SegDef fieldSegment(long idx, long fld, int mode) {
        FieldDef field = field(fld);
        if (field == null) {
            fail(idx, NOSUCHFIELD);
            return null;
        }
        SegDef segment = new SegDef();
        segment.field = field;
        segment.mode = mode;
        return segment;
    }

    static SegDef offsetSegment(int offset, int length, int mode) {
        SegDef segment = new SegDef();
        segment.offset = offset;
        segment.length = length;
        segment.mode = mode;
        return segment;
    }

    static int segmentCount(long idx) {
        IndexH index = index(idx);
        return index == null ? -1 : index.index.segments.size();
    }

    public static long AddSegment(long tbl, long fld, int withPrefixtag) {
        SegDef segment = fieldSegment(tbl, fld, withPrefixtag);
        return segment == null ? 0 : newSegment(tbl, segmentCount(tbl), segment);
    }

    /** A segment of the record bytes from offset for length, as the caller hands them. */
    public static long AddSegmentEx(long tbl, int fieldNumber, int mode, int displen) {
        return newSegment(tbl, segmentCount(tbl), offsetSegment(fieldNumber, mode, displen));
    }

    /** The new segment goes before segment number currentSegmentNumber. */
    public static long InsSegment(long tbl, int currentSegmentNumber, long newSegment, int withPrefixtag) {
        SegDef segment = fieldSegment(tbl, newSegment, withPrefixtag);
        return segment == null ? 0 : newSegment(tbl, currentSegmentNumber, segment);
    }

    /** Position, offset, length and mode, as the caller hands them. */
    public static long InsSegmentEx(long tbl, int newSeg, int newFieldNumber, int mode, int displen) {
        return newSegment(tbl, newSeg, offsetSegment(newFieldNumber, mode, displen));
    }

    /** The caller hands the JSON key, its type and the key's size. */
    public static long AddJSONSegment(long tbl, long fld, String pj_path, int path_len, int data_type) {
        SegDef segment = fieldSegment(tbl, fld, 0);
        if (segment == null)
            return 0;
        segment.jsonPath = pj_path;
        segment.jsonType = path_len;
        segment.length = data_type;
        return newSegment(tbl, segmentCount(tbl), segment);
    }

    public static long GetSegment(long fld, int segno) {
        IndexH index = index(fld);
        if (index == null)
            return 0;
        if (segno < 0 || segno >= index.index.segments.size()) {
            fail(fld, INVARG);
            return 0;
        }
        return register(new SegH(index, index.index.segments.get(segno)));
    }

    public static int DelSegment(long tbl, int currentSegmentNumber) {
        IndexH index = index(tbl);
        if (index == null)
            return NULHANDLE;
        if (currentSegmentNumber < 0 || currentSegmentNumber >= index.index.segments.size())
            return fail(tbl, INVARG);
        index.index.segments.remove(currentSegmentNumber);
        return 0;
    }

    public static int GetSegmentNbr(long fld) {
        SegH segment = segment(fld);
        if (segment == null)
            return -1;
        int number = segment.index.index.segments.indexOf(segment.segment);
        if (number < 0)
            fail(fld, INVARG);
        return number;
    }

    /** Given a segment, moves it to take number currentSegmentNumber. */
    public static int MoveSegment(long tbl, int currentSegmentNumber) {
        SegH segment = segment(tbl);
        if (segment == null)
            return NULHANDLE;
        List<SegDef> segments = segment.index.index.segments;
        if (!segments.contains(segment.segment) || currentSegmentNumber < 0 || currentSegmentNumber >= segments.size())
            return fail(tbl, INVARG);
        segments.remove(segment.segment);
        segments.add(currentSegmentNumber, segment.segment);
        return 0;
    }

    public static int GetSegmentMode(long seg) {
        SegH segment = segment(seg);
        return segment == null ? -1 : segment.segment.mode;
    }

    public static int SetSegmentMode(long seg, int f) {
        SegH segment = segment(seg);
        if (segment == null)
            return NULHANDLE;
        segment.segment.mode = f;
        return 0;
    }

    public static int GetSegmentStatus(long seg) {
        SegH segment = segment(seg);
        return segment == null ? 0 : segment.segment.status;
    }

    /** The segment's field; for a segment by offset, the field that it covers exactly. */
    public static long GetSegmentField(long seg) {
        return segmentField(seg, true);
    }

    /** The segment's field; for a segment by offset, the field that its offset falls in. */
    public static long GetSegmentPartialField(long seg) {
        return segmentField(seg, false);
    }

    static long segmentField(long seg, boolean exact) {
        SegH segment = segment(seg);
        if (segment == null)
            return 0;
        TableH table = find(seg, TableH.class);
        SegDef s = segment.segment;
        if (s.field != null)
            return fieldHandle(table, s.field);
        int offset = 0;
        for (FieldDef field : table.fields) {
            if (exact ? offset == s.offset && field.length == s.length
                    : s.offset >= offset && s.offset < offset + field.length)
                return fieldHandle(table, field);
            offset += field.length;
        }
        fail(seg, NOSUCHFIELD);
        return 0;
    }

    /** Given a segment, then a field. */
    public static int SetSegmentField(long tbl, long fld) {
        SegH segment = find(tbl, SegH.class);
        FieldDef field = field(fld);
        if (segment == null || field == null)
            return fail(tbl, segment == null ? NULHANDLE : NOSUCHFIELD);
        segment.segment.field = field;
        segment.segment.jsonPath = null;
        return 0;
    }

    /** Given the segment, the field, the JSON key, its type and the key's size, as callers hand them. */
    public static int SetJSONSegmentField(long t, long seg, String pjPath, int path_len, int data_type) {
        int result = SetSegmentField(t, seg);
        if (result == 0) {
            SegDef segment = find(t, SegH.class).segment;
            segment.jsonPath = pjPath;
            segment.jsonType = path_len;
            segment.length = data_type;
        }
        return result;
    }

    // ---- records: allocation ----

    public static long AllocRecord(long tbl) {
        TableH table = table(tbl);
        return table == null ? 0 : register(new RecordH(table));
    }

    public static void FreeRecord(long rec) {
        if (find(rec, RecordH.class) != null)
            release(rec);
    }
}
