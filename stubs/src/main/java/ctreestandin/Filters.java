/*
 * The stand-in for the c-tree native library: table filters: conditional expressions, full text search and positions.
 */
package ctreestandin;

import java.util.List;

/**
 * Natives of table filters: conditional expressions, full text search and positions.
 * <p>
 * Expressions go through {@link Expr}: one that doesn't parse fails with INVARG, one that names an
 * unknown field with NOSUCHFIELD. A conditional index keeps its expression in
 * {@link IndexDef#condition}; {@link Records#sorted} leaves out the rows that don't meet it, and a
 * record's walk leaves out those that its full text search doesn't find ({@link Core#sees}). A query
 * is words of letters and digits; any other character is a fault at its position (code INVARG), as
 * is a query without words (position 0). Full text indexes and
 * dictionaries know options 1 to {@link #OPTIONS} and keep their values; any other fails with INVARG.
 */
public class Filters extends Catalog {

    static final int OPTIONS = 4;

    // ---- helpers ----

    /** The table's indexes, full text indexes and fields: the stored ones once it is open. */
    static List<IndexDef> indexes(TableH table) {
        return table.data != null ? table.data.indexes : table.indexes;
    }

    static List<Fti> ftis(TableH table) {
        return table.data != null ? table.data.ftis : table.ftis;
    }

    static List<FieldDef> fields(TableH table) {
        return table.data != null ? table.data.fields : table.fields;
    }

    /** An expression compiled against a table's fields, or null with INVARG or NOSUCHFIELD set. */
    static Expr compile(long handle, TableH table, String text) {
        try {
            return Expr.compile(text, name -> fields(table).stream().anyMatch(f -> f.name.equals(name)));
        } catch (IllegalArgumentException e) {
            try {
                Expr.compile(text, name -> true);
                fail(handle, NOSUCHFIELD);
            } catch (IllegalArgumentException syntax) {
                fail(handle, INVARG);
            }
            return null;
        }
    }

    /** The rows that a record's walk sees, in its default index's order. */
    static List<Row> seen(RecordH record) {
        List<Row> rows = sorted(record.table.data, record.index);
        rows.removeIf(row -> !sees(record, row));
        return rows;
    }

    // ---- conditional expressions ----

    public static int CndxCompile(long tbl, String expression) {
        RecordH record = find(tbl, RecordH.class);
        if (record == null)
            return fail(tbl, NULHANDLE);
        Expr expr = compile(tbl, record.table, expression);
        if (expr == null)
            return GetError(tbl);
        record.cndx = expr;
        record.cndxText = expression;
        return 0;
    }

    /** 0 when the record's current values meet the expression, CNDXFALSE when not. */
    public static int CndxEval(long tbl) {
        RecordH record = find(tbl, RecordH.class);
        if (record == null || record.cndx == null)
            return fail(tbl, record == null ? NULHANDLE : INVARG);
        return record.cndx.test(name -> exprValue(fields(record.table), record.values, name)) ? 0 : CNDXFALSE;
    }

    public static String CndxGetExpression(long tbl) {
        RecordH record = find(tbl, RecordH.class);
        if (record == null)
            fail(tbl, NULHANDLE);
        return record == null ? null : record.cndxText;
    }

    public static int CndxFree(long tbl) {
        RecordH record = find(tbl, RecordH.class);
        if (record == null)
            return fail(tbl, NULHANDLE);
        record.cndx = null;
        record.cndxText = null;
        return 0;
    }

    // ---- conditional indexes ----

    /** Sets (or, given null or blank, drops) the condition of index {@code number}. */
    static int condition(long tbl, int number, String expression) {
        TableH table = find(tbl, TableH.class);
        if (table == null)
            return fail(tbl, NOTTABLE);
        if (number < 0 || number >= indexes(table).size())
            return fail(tbl, NOSUCHINDEX);
        boolean none = expression == null || expression.isBlank();
        if (!none && compile(tbl, table, expression) == null)
            return GetError(tbl);
        indexes(table).get(number).condition = none ? null : expression;
        return 0;
    }

    /** Given an index handle, that index; given a record handle, the record's default index. */
    public static int SetIndexCndxExpression(long indx, String en) {
        IndexH index = find(indx, IndexH.class);
        TableH table = find(indx, TableH.class);
        RecordH record = find(indx, RecordH.class);
        if (table == null)
            return fail(indx, NOTTABLE);
        int number = index != null ? indexes(table).indexOf(index.index) : record != null ? record.index : -1;
        return condition(indx, number, en);
    }

    public static int UpdateCndxIndex(long tbl, int indexNumber, String newExpression) {
        return condition(tbl, indexNumber, newExpression);
    }

    public static int UpdateCndxIndexByName(long tbl, String newIndexName, String newExpression) {
        return condition(tbl, indexNumber(tbl, newIndexName), newExpression);
    }

    static int indexNumber(long tbl, String name) {
        TableH table = find(tbl, TableH.class);
        if (table != null)
            for (int i = 0; i < indexes(table).size(); i++)
                if (indexes(table).get(i).name.equals(name))
                    return i;
        return -1;
    }

    /** The condition of index {@code indexNbr}; null, without an error, when it has none. */
    public static String GetCndxIndex(long tbl, int indexNbr) {
        TableH table = find(tbl, TableH.class);
        if (table == null || indexNbr < 0 || indexNbr >= indexes(table).size()) {
            fail(tbl, table == null ? NOTTABLE : NOSUCHINDEX);
            return null;
        }
        return indexes(table).get(indexNbr).condition;
    }

    public static String GetCndxIndexByName(long tbl, String indexName) {
        return GetCndxIndex(tbl, indexNumber(tbl, indexName));
    }

    /** The keys that an index holds: the rows that meet its condition. */
    public static long NumberOfKeyEntries(long tbl, int keyNo) {
        TableH table = find(tbl, TableH.class);
        if (table == null || table.data == null || keyNo < 0 || keyNo >= table.data.indexes.size()) {
            fail(tbl, table == null ? NOTTABLE : table.data == null ? NOTACTIVE : NOSUCHINDEX);
            return -1;
        }
        return table.data.rows.stream().filter(row -> holds(table.data, keyNo, row)).count();
    }

    // ---- full text indexes ----

    public static long AddFTI(long tbl, String ftiName) {
        TableH table = find(tbl, TableH.class);
        if (table == null || ftiName == null || ftis(table).stream().anyMatch(f -> f.name.equals(ftiName))) {
            fail(tbl, table == null ? NOTTABLE : ftiName == null ? NULARG : DUPLICATE);
            return 0;
        }
        Fti fti = new Fti();
        fti.name = ftiName;
        ftis(table).add(fti);
        return register(new FtiH(table, fti));
    }

    public static int DelFTI(long tbl, int indexNumber) {
        TableH table = find(tbl, TableH.class);
        if (table == null || indexNumber < 0 || indexNumber >= ftis(table).size())
            return fail(tbl, table == null ? NOTTABLE : NOSUCHINDEX);
        ftis(table).remove(indexNumber);
        return 0;
    }

    public static int GetTableFTICount(long tbl) {
        TableH table = find(tbl, TableH.class);
        return table == null ? -fail(tbl, NOTTABLE) : ftis(table).size();
    }

    public static int GetFTINbrByName(long tbl, String ftiName) {
        TableH table = find(tbl, TableH.class);
        if (table != null)
            for (int i = 0; i < ftis(table).size(); i++)
                if (ftis(table).get(i).name.equals(ftiName))
                    return i;
        fail(tbl, table == null ? NOTTABLE : NOSUCHINDEX);
        return -1;
    }

    public static long GetFTI(long tbl, int ftiNbr) {
        TableH table = find(tbl, TableH.class);
        if (table == null || ftiNbr < 0 || ftiNbr >= ftis(table).size()) {
            fail(tbl, table == null ? NOTTABLE : NOSUCHINDEX);
            return 0;
        }
        return register(new FtiH(table, ftis(table).get(ftiNbr)));
    }

    public static long GetFTIByName(long tbl, String ftiName) {
        int number = GetFTINbrByName(tbl, ftiName);
        return number < 0 ? 0 : GetFTI(tbl, number);
    }

    public static int GetFTINbr(long fti) {
        FtiH index = find(fti, FtiH.class);
        int number = index == null ? -1 : ftis(index.table).indexOf(index.fti);
        if (number < 0)
            fail(fti, index == null ? NULHANDLE : NOSUCHINDEX);
        return number;
    }

    public static String GetFTIName(long fti) {
        FtiH index = find(fti, FtiH.class);
        if (index == null)
            fail(fti, NULHANDLE);
        return index == null ? null : index.fti.name;
    }

    public static int GetFTIStatus(long ftiDict) {
        FtiH index = find(ftiDict, FtiH.class);
        return index == null ? fail(ftiDict, NULHANDLE) : index.fti.status;
    }

    public static int AddFTIField(long fti, long fld, int np) {
        FtiH index = find(fti, FtiH.class);
        FieldH field = find(fld, FieldH.class);
        if (index == null || field == null)
            return fail(fti, index == null ? NULHANDLE : NOSUCHFIELD);
        index.fti.fields.add(field.field);
        index.fti.modes.add(np);
        return 0;
    }

    /** A field of the full text index, by number from 0. */
    public static long GetFTIField(long fti, int fieldNumber) {
        FtiH index = find(fti, FtiH.class);
        if (index == null || fieldNumber < 0 || fieldNumber >= index.fti.fields.size()) {
            fail(fti, index == null ? NULHANDLE : NOSUCHFIELD);
            return 0;
        }
        return register(new FieldH(index, index.fti.fields.get(fieldNumber)));
    }

    public static int GetFTIFieldCount(long fti) {
        FtiH index = find(fti, FtiH.class);
        return index == null ? -fail(fti, NULHANDLE) : index.fti.fields.size();
    }

    public static int GetFTIFieldMode(long fti, int fieldNumber) {
        FtiH index = find(fti, FtiH.class);
        if (index == null || fieldNumber < 0 || fieldNumber >= index.fti.modes.size())
            return -fail(fti, index == null ? NULHANDLE : NOSUCHFIELD);
        return index.fti.modes.get(fieldNumber);
    }

    public static int SetFTIOption(long ftiDict, int opt, String optStr, int optInt) {
        FtiH index = find(ftiDict, FtiH.class);
        if (index == null || opt < 1 || opt > OPTIONS)
            return fail(ftiDict, index == null ? NULHANDLE : INVARG);
        index.fti.options.put(opt, optStr != null ? optStr : optInt);
        return 0;
    }

    // ---- full text search on a record ----

    public static int SetDefaultFTI(long tbl, int ftiNbr) {
        RecordH record = find(tbl, RecordH.class);
        if (record == null || ftiNbr < 0 || ftiNbr >= ftis(record.table).size())
            return fail(tbl, record == null ? NULHANDLE : NOSUCHINDEX);
        record.fti = ftiNbr;
        return 0;
    }

    /** Turns the search on: the record's walk then sees only rows whose indexed fields hold every word. */
    public static int FTSearchOn(long t, String Query, int maxrow) {
        RecordH record = record(t);
        if (record == null)
            return GetError(t);
        if (record.fti < 0 || record.fti >= record.table.data.ftis.size())
            return fail(t, NOSUCHINDEX);
        int fault = Query == null || words(Query).isEmpty() ? 0 : -1;
        for (int i = 0; Query != null && i < Query.length() && fault < 0; i++)
            if (!Character.isLetterOrDigit(Query.charAt(i)) && !Character.isWhitespace(Query.charAt(i)))
                fault = i;
        if (fault >= 0) {
            record.ftsWords = null;
            record.ftsError = new int[] {fault, INVARG};
            return fail(t, INVARG);
        }
        record.ftsWords = words(Query);
        record.ftsError = new int[] {0, 0};
        return 0;
    }

    public static int FTSearchOff(long t) {
        RecordH record = find(t, RecordH.class);
        if (record == null)
            return fail(t, NULHANDLE);
        record.ftsWords = null;
        return 0;
    }

    public static boolean IsFTSearchOn(long tbl) {
        RecordH record = find(tbl, RecordH.class);
        return record != null && record.ftsWords != null;
    }

    public static int[] GetFTSErrorDetails(long tbl) {
        RecordH record = find(tbl, RecordH.class);
        if (record == null) {
            fail(tbl, NULHANDLE);
            return new int[] {0, 0};
        }
        return record.ftsError.clone();
    }

    // ---- full text dictionaries ----

    public static long AllocFTIDict(long tbl) {
        Object owner = find(tbl, Object.class);
        if (owner == null) {
            fail(tbl, NULHANDLE);
            return 0;
        }
        return register(new FtiDictH(owner));
    }

    public static int SetFTIDictOption(long ftiDict, int opt, String str, int int_) {
        FtiDictH dict = find(ftiDict, FtiDictH.class);
        if (dict == null || opt < 1 || opt > OPTIONS)
            return fail(ftiDict, dict == null ? NULHANDLE : INVARG);
        dict.options.put(opt, str != null ? str : int_);
        return 0;
    }

    // ---- positions ----

    /** Moves {@code recNbr} records on (back when negative) from the current one in the record's walk. */
    public static int JumpToRecord(long tbl, int recNbr) {
        RecordH record = record(tbl);
        if (record == null)
            return GetError(tbl);
        List<Row> rows = seen(record);
        int at = rows.indexOf(record.row);
        if (at < 0 && record.row != null && !record.isNew)
            return fail(tbl, NO_MORE);
        long target = (long) at + recNbr;
        if (target < 0 || target >= rows.size())
            return fail(tbl, NO_MORE);
        load(record, rows.get((int) target));
        return 0;
    }

    /** A row's offset, as {@link Records#GetRecordPos} gives it. */
    static long offset(TableH table, Row row) {
        return (row.rowid - 1) * fixedSize(table);
    }

    /** Reads the record at an offset that GetRecordPos gave. */
    public static int SeekRecord(long t, long keyDataSegment) {
        RecordH record = record(t);
        if (record == null)
            return GetError(t);
        for (Row row : record.table.data.rows)
            if (offset(record.table, row) == keyDataSegment) {
                load(record, row);
                return 0;
            }
        return fail(t, NO_MORE);
    }

    /** Reads the record at a percentile (0 to 100) of the walk; 0 on success. */
    public static long GetRecordPosAtPercentile(long tbl, int Percentile) {
        RecordH record = record(tbl);
        if (record == null)
            return GetError(tbl);
        List<Row> rows = seen(record);
        if (Percentile < 0 || Percentile > 100 || rows.isEmpty())
            return fail(tbl, NO_MORE);
        load(record, rows.get(Math.min((int) ((long) Percentile * rows.size() / 100), rows.size() - 1)));
        return 0;
    }

    /** The offset of the record at a position (from 0) in the walk. */
    public static long GetRecordPosAtOffset(long tbl, long position) {
        RecordH record = record(tbl);
        if (record == null)
            return -1;
        List<Row> rows = seen(record);
        if (position < 0 || position >= rows.size()) {
            fail(tbl, NO_MORE);
            return -1;
        }
        return offset(record.table, rows.get((int) position));
    }

    public static int GetDefaultIndex(long tbl) {
        RecordH record = find(tbl, RecordH.class);
        return record == null ? -fail(tbl, NULHANDLE) : record.index;
    }

    public static String GetDefaultIndexName(long tbl) {
        RecordH record = find(tbl, RecordH.class);
        if (record == null || record.index < 0 || record.index >= indexes(record.table).size()) {
            fail(tbl, record == null ? NULHANDLE : NOSUCHINDEX);
            return null;
        }
        return indexes(record.table).get(record.index).name;
    }
}
