/*
 * The stand-in for the c-tree native library: index look-ups: exact and partial matches and result sets.
 */
package ctreestandin;

import java.util.Arrays;

/**
 * Natives of index look-ups: exact and partial matches and result sets.
 * <p>
 * A result set belongs to the table handle it was allocated on and is found there by name. Its
 * criteria compare a field's value as key bytes ({@link Records#segmentKey}), so they order as the
 * field's index keys do; operator 193 (the only one known) means low &lt;= value &lt;= high, and a
 * null value meets no criterion. Enabled on a record, it narrows that record's walk
 * ({@link Core#sees}) to the rows meeting every criterion, in the record's default index order;
 * its auto sort flag and find mode are kept but change nothing.
 * <p>
 * Exact matches find by the key of a record's current values in its default index (or by a key the
 * caller built), in key order ({@link Records#key}, {@link Records#sorted}). A record set keeps in
 * the record's walk the rows whose key shares its first n bytes with the current values' key.
 */
public class Lookups extends Records {

    static final int BETWEEN = 193;   // criterion operator: low <= value <= high

    // ---- result sets ----

    /** The result set a handle means while it is still allocated, or null with NULHANDLE set. */
    static ResultSetH resultSet(long rs) {
        ResultSetH handle = find(rs, ResultSetH.class);
        if (handle == null || !handle.table.resultSets.contains(handle.set)) {
            fail(rs, NULHANDLE);
            return null;
        }
        return handle;
    }

    static boolean meets(Criterion criterion, Row row) {
        Object v = row.values.get(criterion.field);
        if (v == null)
            return false;
        byte[] key = segmentKey(criterion.field, v);
        return Arrays.compareUnsigned(criterion.low, key) <= 0 && Arrays.compareUnsigned(key, criterion.high) <= 0;
    }

    /** Sets a criterion's bounds from text; the code for the caller. */
    static int bounds(long h, Criterion criterion, String low, String high) {
        if (low == null || high == null)
            return fail(h, NULARG);
        try {
            criterion.low = segmentKey(criterion.field, store(criterion.field, low));
            criterion.high = segmentKey(criterion.field, store(criterion.field, high));
        } catch (BadValue e) {
            return fail(h, INVARG);
        }
        return 0;
    }

    public static long AllocateResultSet(long tbl, String rsName) {
        TableH table = openTable(tbl);
        if (table == null)
            return 0;
        if (rsName == null || table.resultSets.stream().anyMatch(s -> s.name.equals(rsName))) {
            fail(tbl, rsName == null ? NULARG : DUPLICATE);
            return 0;
        }
        ResultSet set = new ResultSet();
        set.name = rsName;
        set.test = row -> set.criteria.stream().allMatch(c -> meets(c, row));
        table.resultSets.add(set);
        return register(new ResultSetH(table, set));
    }

    /** Frees the result set itself: it is off on its record and gone from its table. */
    public static void FreeResultSet(long t) {
        ResultSetH handle = resultSet(t);
        if (handle == null)
            return;
        if (handle.set.record != null && handle.set.record.resultSet == handle.set)
            handle.set.record.resultSet = null;
        handle.set.record = null;
        handle.table.resultSets.remove(handle.set);
        release(t);
    }

    public static long GetResultSetByName(long tbl, String rsName) {
        TableH table = table(tbl);
        if (table == null)
            return 0;
        for (ResultSet set : table.resultSets)
            if (set.name.equals(rsName))
                return register(new ResultSetH(table, set));
        fail(tbl, NOT_FOUND);
        return 0;
    }

    /** The result set enabled on a record; 0 with NOTACTIVE when none is. */
    public static long GetActiveResultSet(long tbl) {
        RecordH record = find(tbl, RecordH.class);
        if (record == null || record.resultSet == null) {
            fail(tbl, record == null ? NULHANDLE : NOTACTIVE);
            return 0;
        }
        return register(new ResultSetH(record.table, record.resultSet));
    }

    /** Adds a criterion on a field of the result set's table: operator 193, low <= value <= high. */
    public static long AddCriteria(long tbl, long fld, String columnNames, String filterCritera, int num_critseg) {
        ResultSetH handle = resultSet(tbl);
        if (handle == null)
            return 0;
        FieldH field = find(fld, FieldH.class);
        FieldDef def = null;
        if (field != null)
            for (FieldDef f : handle.table.data.fields)
                if (f.name.equals(field.field.name))
                    def = f;
        if (def == null || num_critseg != BETWEEN) {
            fail(tbl, def == null ? NOSUCHFIELD : INVARG);
            return 0;
        }
        Criterion criterion = new Criterion();
        criterion.field = def;
        criterion.operator = num_critseg;
        if (bounds(tbl, criterion, columnNames, filterCritera) != 0)
            return 0;
        handle.set.criteria.add(criterion);
        return register(new CriterionH(handle, criterion));
    }

    public static int UpdateCriteria(long tbl, String field_name, String new_str) {
        CriterionH handle = find(tbl, CriterionH.class);
        if (handle == null)
            return fail(tbl, NULHANDLE);
        return bounds(tbl, handle.criterion, field_name, new_str);
    }

    public static int RemoveCriteria(long tbl, long c) {
        ResultSetH handle = resultSet(tbl);
        CriterionH criterion = find(c, CriterionH.class);
        if (handle == null)
            return GetError(tbl);
        if (criterion == null || !handle.set.criteria.remove(criterion.criterion))
            return fail(tbl, INVARG);
        release(c);
        return 0;
    }

    /**
     * Turns a result set on or off for a record: {@code tbl} is the result set, {@code rset} the
     * record, {@code asTree} on or off, then the auto sort flag and the find mode (kept, unused).
     */
    public static int ResultSetOnOff(long tbl, long rset, boolean asTree, boolean turnOnResultset, int quickLookRows) {
        ResultSetH handle = resultSet(tbl);
        if (handle == null)
            return GetError(tbl);
        RecordH record = record(rset);
        if (record == null || record.table.data != handle.table.data)
            return fail(tbl, record == null ? GetError(rset) : INVARG);
        ResultSet set = handle.set;
        if (!asTree) {
            if (record.resultSet == set) {
                record.resultSet = null;
                set.record = null;
            }
            return 0;
        }
        if (quickLookRows < 0 || quickLookRows > 4)
            return fail(tbl, INVARG);
        if (set.record != null && set.record.resultSet == set)
            set.record.resultSet = null;
        record.resultSet = set;
        set.record = record;
        set.autoSort = turnOnResultset;
        set.findMode = quickLookRows;
        return 0;
    }

    // ---- the default index ----

    public static int SetDefaultIndex(long tbl, int ti) {
        RecordH record = find(tbl, RecordH.class);
        if (record == null)
            return fail(tbl, NULHANDLE);
        if (indexAt(tbl, record.table, ti) == null)
            return GetError(tbl);
        record.index = ti;
        return 0;
    }

    public static int SetDefaultIndexByName(long tbl, String idxname) {
        RecordH record = find(tbl, RecordH.class);
        return record == null ? fail(tbl, NULHANDLE) : SetDefaultIndex(tbl, indexNumber(record.table, idxname));
    }

    /** The default index of a record with an open table, or null with the error set. */
    static IndexDef defaultIndex(long rec, RecordH record) {
        if (record == null)
            return null;
        if (record.index < 0 || record.index >= record.table.data.indexes.size()) {
            fail(rec, NOSUCHINDEX);
            return null;
        }
        return record.table.data.indexes.get(record.index);
    }

    // ---- exact match ----

    /**
     * Reads the row that a find mode picks for a target key in the default index's key order: 0
     * the first equal, 1 the last less, 2 the last less or equal, 3 the first greater, 4 the first
     * greater or equal; NO_MORE when there is none.
     */
    static int findKey(long rec, RecordH record, IndexDef index, byte[] target, int mode) {
        if (mode < 0 || mode > 4)
            return fail(rec, INVARG);
        Row picked = null;
        for (Row row : sorted(record.table.data, record.index)) {
            if (!sees(record, row))
                continue;
            int c = Arrays.compareUnsigned(key(index, row.values), target);
            if (mode == 0 && c == 0 || mode == 3 && c > 0 || mode == 4 && c >= 0) {
                picked = row;
                break;
            }
            if (mode == 1 && c < 0 || mode == 2 && c <= 0)
                picked = row;
        }
        if (picked == null)
            return fail(rec, NO_MORE);
        load(record, picked);
        return 0;
    }

    /** Finds by the key of the record's current values in its default index. */
    public static int FindRecord(long tbl, int keyNumber) {
        RecordH record = record(tbl);
        IndexDef index = defaultIndex(tbl, record);
        return index == null ? GetError(tbl) : findKey(tbl, record, index, key(index, record.values), keyNumber);
    }

    /** Finds by a key the caller built; one shorter than the default index's key fails with ARGSMALL. */
    public static int FindTarget(long tbl, byte[] bytes, int keyNumber) {
        RecordH record = record(tbl);
        IndexDef index = defaultIndex(tbl, record);
        if (index == null)
            return GetError(tbl);
        int length = key(index, record.values).length;
        if (bytes == null || bytes.length < length)
            return fail(tbl, bytes == null ? NULARG : ARGSMALL);
        return findKey(tbl, record, index, Arrays.copyOf(bytes, length), keyNumber);
    }

    /** Writes the key of the record's current values in its default index into the buffer. */
    public static int BuildTargetKey(long tbl, byte[] buffer, int searchmode) {
        RecordH record = record(tbl);
        IndexDef index = defaultIndex(tbl, record);
        if (index == null)
            return GetError(tbl);
        byte[] key = key(index, record.values);
        if (buffer == null || buffer.length < key.length || searchmode < 0 || searchmode > 4)
            return fail(tbl, buffer == null ? NULARG : searchmode < 0 || searchmode > 4 ? INVARG : ARGSMALL);
        System.arraycopy(key, 0, buffer, 0, key.length);
        return 0;
    }

    // ---- partial match (record sets) ----

    /** Keeps in the record's walk the rows whose default index key shares its first n bytes with the current values' key. */
    public static int RecordSetOn(long fci, int quickLookRows) {
        RecordH record = record(fci);
        IndexDef index = defaultIndex(fci, record);
        if (index == null)
            return GetError(fci);
        byte[] key = key(index, record.values);
        if (quickLookRows < 0 || quickLookRows > key.length)
            return fail(fci, INVARG);
        byte[] prefix = Arrays.copyOf(key, quickLookRows);
        record.recordSet = row -> Arrays.equals(prefix, Arrays.copyOf(key(index, row.values), prefix.length));
        return 0;
    }

    public static int RecordSetOff(long fci) {
        RecordH record = find(fci, RecordH.class);
        if (record == null)
            return fail(fci, NULHANDLE);
        record.recordSet = null;
        return 0;
    }

    public static boolean IsRecordSetOn(long tbl) {
        RecordH record = find(tbl, RecordH.class);
        if (record == null)
            fail(tbl, NULHANDLE);
        return record != null && record.recordSet != null;
    }
}
