/*
 * The stand-in for the c-tree native library: records: their values, writing and walking.
 */
package ctreestandin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Natives of records: their values, writing and walking.
 * <p>
 * A record handle holds a buffer of values by field definition: a field that is absent is unset
 * (it takes its default value on insert), one mapped to null is null. Values are kept as Long
 * (integers, dates, times), Double (floats, timestamps), BigDecimal, Boolean, or as given (String
 * or byte[]) for text, binary and JSON fields; every read and write converts through {@link #as}.
 */
public class Records extends Tables {

    static final LocalDate DATE_BASE = LocalDate.of(1700, 3, 1);       // day 1 of a packed date
    static final LocalDate DATETIME_BASE = LocalDate.of(1899, 12, 30); // day 0 of a timestamp

    /** A value that can't be converted to the kind asked for. */
    static class BadValue extends Exception {
    }

    // ---- field types ----

    /** The Java kind that a field of this c-tree type stores. */
    static Class<?> kind(int type) {
        switch (type) {
            case 8:
                return Boolean.class;
            case 16: case 24: case 33: case 41: case 51: case 59: case 67: case 231: case 239:
            case 75: case 83: case 258:
                return Long.class;
            case 91: case 103: case 119: case 124: case 257:
                return Double.class;
            case 105: case 143:
                return BigDecimal.class;
            default:
                return Object.class; // text, binary and JSON: kept as given
        }
    }

    static boolean isVariable(int type) {
        return type == 146 || type == 154 || type == 162 || type == 170 || type == 185 || type == 201
                || type == 259;
    }

    /** A value converted to the given kind (Long, Double, BigDecimal, Boolean, String, byte[]). */
    static Object as(Object v, Class<?> kind) throws BadValue {
        try {
            if (kind == Object.class)
                return v instanceof String || v instanceof byte[] ? v : as(v, String.class);
            if (kind.isInstance(v))
                return v;
            if (v instanceof byte[])
                v = new String((byte[]) v, StandardCharsets.UTF_8);
            if (kind == String.class) {
                if (v instanceof BigDecimal)
                    return ((BigDecimal) v).toPlainString();
                if (v instanceof Boolean)
                    return (Boolean) v ? "1" : "0";
                return String.valueOf(v);
            }
            if (kind == byte[].class)
                return ((String) as(v, String.class)).getBytes(StandardCharsets.UTF_8);
            if (v instanceof Boolean)
                v = (Boolean) v ? 1L : 0L;
            if (v instanceof String) {
                String s = ((String) v).trim();
                if (kind == Boolean.class && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")))
                    return Boolean.valueOf(s);
                v = new BigDecimal(s);
            }
            Number n = (Number) v;
            if (kind == Long.class)
                return n.longValue();
            if (kind == Double.class)
                return n.doubleValue();
            if (kind == Boolean.class)
                return n.doubleValue() != 0;
            return n instanceof BigDecimal ? n : n instanceof Double ? BigDecimal.valueOf(n.doubleValue())
                    : BigDecimal.valueOf(n.longValue());
        } catch (RuntimeException e) {
            throw new BadValue();
        }
    }

    /** A value converted to what the field stores. */
    static Object store(FieldDef field, Object v) throws BadValue {
        Object value = as(v, kind(field.type));
        if (field.type == 91) // a 4-byte float
            value = (double) (float) (double) (Double) value;
        return value;
    }

    // ---- keys ----

    /** The key of the values for an index: each segment's value in its field's length, in value order. */
    static byte[] key(IndexDef index, Map<FieldDef, Object> values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (SegDef segment : index.segments)
            out.writeBytes(segmentKey(segment.field, values.get(segment.field)));
        return out.toByteArray();
    }

    static byte[] segmentKey(FieldDef field, Object v) {
        int length = Math.max(field.length, 1);
        byte[] bytes = new byte[length];
        if (v == null)
            return bytes;
        try {
            Class<?> kind = kind(field.type);
            if (kind == Long.class || kind == Boolean.class) {
                long n = kind == Boolean.class ? ((Boolean) v ? 1 : 0) : (Long) v;
                int width = Math.min(length, 8);
                BigInteger u = BigInteger.valueOf(n).add(BigInteger.ONE.shiftLeft(8 * width - 1));
                put(bytes, u.toByteArray(), width);
            } else if (kind == Double.class || kind == BigDecimal.class) {
                long bits = Double.doubleToLongBits(((Number) v).doubleValue());
                bits = bits < 0 ? ~bits : bits | Long.MIN_VALUE;
                byte[] b = BigInteger.valueOf(bits).toByteArray();
                byte[] eight = new byte[8];
                put(eight, b, 8);
                System.arraycopy(eight, 0, bytes, 0, Math.min(8, length));
            } else {
                byte[] b = (byte[]) as(v, byte[].class);
                System.arraycopy(b, 0, bytes, 0, Math.min(b.length, length));
            }
        } catch (BadValue e) {
            // stored values always convert
        }
        return bytes;
    }

    /** Writes the low {@code width} bytes of a big-endian number right-aligned into the first width bytes. */
    private static void put(byte[] to, byte[] number, int width) {
        for (int i = 0; i < width; i++) {
            int from = number.length - 1 - i;
            to[width - 1 - i] = from >= 0 ? number[from] : (byte) (number[0] < 0 ? -1 : 0);
        }
    }

    /** The rows of a table in the order of the given index (row id order when there is none). */
    static List<Row> sorted(TableData data, int index) {
        List<Row> rows = new ArrayList<>(data.rows);
        rows.removeIf(row -> !holds(data, index, row));
        rows.sort(order(data, index));
        return rows;
    }

    static Comparator<Row> order(TableData data, int index) {
        Comparator<Row> byRowid = Comparator.comparingLong(row -> row.rowid);
        if (index < 0 || index >= data.indexes.size())
            return byRowid;
        IndexDef def = data.indexes.get(index);
        return Comparator.<Row, byte[]>comparing(row -> key(def, row.values), Arrays::compareUnsigned)
                .thenComparing(byRowid);
    }

    // ---- record handles ----

    /** The record a handle means, with an open table, or null with the error set. */
    static RecordH record(long rec) {
        RecordH record = find(rec, RecordH.class);
        if (record == null)
            fail(rec, NULHANDLE);
        else if (record.table.data == null || !record.table.open) {
            fail(rec, NOTACTIVE);
            return null;
        }
        return record;
    }

    /** The field of a record by number (from 1), or null with NOSUCHFIELD set. */
    static FieldDef field(long rec, int number) {
        TableH table = find(rec, TableH.class);
        if (table == null) {
            fail(rec, NOTTABLE);
            return null;
        }
        if (number < 1 || number > table.fields.size()) {
            fail(rec, NOSUCHFIELD);
            return null;
        }
        return table.fields.get(number - 1);
    }

    /** Loads a stored row into a record's buffer. */
    static void load(RecordH record, Row row) {
        record.values.clear();
        record.values.putAll(row.values);
        record.row = row;
        record.isNew = false;
        record.edited = false;
        lockOnRead(record);
    }

    /** Sets a field from a value of any kind; the code for the caller. */
    static int set(long rec, int number, Object v) {
        RecordH record = find(rec, RecordH.class);
        FieldDef field = field(rec, number);
        if (record == null || field == null)
            return record == null ? fail(rec, NULHANDLE) : GetError(rec);
        try {
            record.values.put(field, v == null ? null : store(field, v));
        } catch (BadValue e) {
            return fail(rec, INVARG);
        }
        record.edited = true;
        return 0;
    }

    /** A field's value in the given kind; null with FLDISNULL (or another error) set when none. */
    static Object get(long rec, int number, Class<?> kind) {
        RecordH record = find(rec, RecordH.class);
        FieldDef field = field(rec, number);
        if (record == null || field == null) {
            if (record == null)
                fail(rec, NULHANDLE);
            return null;
        }
        Object v = record.values.get(field);
        if (v == null) {
            fail(rec, FLDISNULL);
            return null;
        }
        try {
            return as(v, kind);
        } catch (BadValue e) {
            fail(rec, INVARG);
            return null;
        }
    }

    private static long num(Object v) {
        return v == null ? 0 : (Long) v;
    }

    private static double dbl(Object v) {
        return v == null ? 0 : (Double) v;
    }

    // ---- values ----

    public static int SetFieldValue(long tbl, int fieldnumber, String val) {
        return set(tbl, fieldnumber, val);
    }

    public static int SetFieldValue(long tbl, int fieldnumber, int val) {
        return set(tbl, fieldnumber, (long) val);
    }

    public static int SetFieldValue(long tbl, int fieldnumber, long val) {
        return set(tbl, fieldnumber, val);
    }

    public static int SetFieldValue(long tbl, int fieldnumber, double val) {
        return set(tbl, fieldnumber, val);
    }

    public static int SetFieldValue(long tbl, int fieldnumber, boolean val) {
        return set(tbl, fieldnumber, val);
    }

    public static int SetFieldValue(long tbl, int fieldnumber, byte[] val) {
        return set(tbl, fieldnumber, val == null ? null : val.clone());
    }

    public static int SetFieldAsJSON(long tbl, int fieldnumber, String jsonStr) {
        return set(tbl, fieldnumber, jsonStr);
    }

    public static int SetFieldAsDate(long tbl, int fieldnumber, long date) {
        return set(tbl, fieldnumber, date);
    }

    public static int SetFieldAsTime(long tbl, int fieldnumber, long time) {
        return set(tbl, fieldnumber, time);
    }

    public static int SetFieldAsTimeMsec(long tbl, int fieldnumber, long time) {
        return set(tbl, fieldnumber, time);
    }

    public static int SetFieldAsDateTime(long tbl, int fieldnumber, double dateTime) {
        return set(tbl, fieldnumber, dateTime);
    }

    public static int SetFieldAsDateTimeMsec(long tbl, int fieldnumber, double dateTime) {
        return set(tbl, fieldnumber, dateTime);
    }

    public static String GetFieldAsString(long tbl, int fieldnumber) {
        return (String) get(tbl, fieldnumber, String.class);
    }

    public static String GetFieldAsJSON(long tbl, int fieldnumber) {
        return (String) get(tbl, fieldnumber, String.class);
    }

    public static byte[] GetFieldAsBytes(long tbl, int fieldnumber) {
        byte[] bytes = (byte[]) get(tbl, fieldnumber, byte[].class);
        return bytes == null ? null : bytes.clone();
    }

    public static int GetFieldAsInt(long tbl, int fieldnumber) {
        return (int) num(get(tbl, fieldnumber, Long.class));
    }

    public static long GetFieldAsLong(long tbl, int fieldnumber) {
        return num(get(tbl, fieldnumber, Long.class));
    }

    public static double GetFieldAsDouble(long tbl, int fieldnumber) {
        return dbl(get(tbl, fieldnumber, Double.class));
    }

    public static float GetFieldAsFloat(long tbl, int fieldnumber) {
        return (float) dbl(get(tbl, fieldnumber, Double.class));
    }

    public static boolean GetFieldAsBoolean(long tbl, int fieldnumber) {
        return Boolean.TRUE.equals(get(tbl, fieldnumber, Boolean.class));
    }

    public static double GetFieldAsDate(long tbl, int fieldnumber) {
        return dbl(get(tbl, fieldnumber, Double.class));
    }

    public static double GetFieldAsTime(long tbl, int fieldnumber) {
        return dbl(get(tbl, fieldnumber, Double.class));
    }

    public static double GetFieldAsTimeMsec(long tbl, int fieldnumber) {
        return dbl(get(tbl, fieldnumber, Double.class));
    }

    public static double GetFieldAsCalendar(long tbl, int fieldnumber) {
        return dbl(get(tbl, fieldnumber, Double.class));
    }

    public static double GetFieldAsCalendarMsec(long tbl, int fieldnumber) {
        return dbl(get(tbl, fieldnumber, Double.class));
    }

    public static boolean IsNullField(long tbl, int fieldnumber) {
        RecordH record = find(tbl, RecordH.class);
        FieldDef field = field(tbl, fieldnumber);
        return record != null && field != null && record.values.get(field) == null;
    }

    public static int ClearField(long tbl, int number) {
        RecordH record = find(tbl, RecordH.class);
        FieldDef field = field(tbl, number);
        if (record == null || field == null)
            return record == null ? fail(tbl, NULHANDLE) : GetError(tbl);
        record.values.put(field, null);
        record.edited = true;
        return 0;
    }

    /** Length of the field's data: its text or bytes for variable fields, else its size. */
    public static int GetFieldDataLength(long tbl, int fieldnumber) {
        RecordH record = find(tbl, RecordH.class);
        FieldDef field = field(tbl, fieldnumber);
        if (record == null || field == null)
            return record == null ? -fail(tbl, NULHANDLE) : -GetError(tbl);
        return dataLength(field, record.values.get(field));
    }

    static int dataLength(FieldDef field, Object v) {
        if (v == null)
            return 0;
        if (kind(field.type) != Object.class)
            return field.length;
        try {
            int length = ((byte[]) as(v, byte[].class)).length;
            return isVariable(field.type) ? length : Math.min(length, field.length);
        } catch (BadValue e) {
            return 0;
        }
    }

    public static int GetFieldSize(long tbl, int fieldnumber) {
        FieldDef field = field(tbl, fieldnumber);
        return field == null ? -GetError(tbl) : field.length;
    }

    /** Offset of the field in a fixed layout: the defined sizes of the fields before it. */
    public static int GetFieldOffset(long tbl, int fieldnumber) {
        FieldDef field = field(tbl, fieldnumber);
        if (field == null)
            return -GetError(tbl);
        int offset = 0;
        for (FieldDef before : find(tbl, TableH.class).fields.subList(0, fieldnumber - 1))
            offset += before.length;
        return offset;
    }

    public static boolean IsVariableField(long tbl, int emptyBinary) {
        FieldDef field = field(tbl, emptyBinary);
        return field != null && isVariable(field.type);
    }

    // ---- packing (the inverse of the project's DateTimeUtils) ----

    public static long DatePack(long tbl, int MM, int DD, int YYYY) {
        try {
            return ChronoUnit.DAYS.between(DATE_BASE, LocalDate.of(YYYY, MM, DD)) + 1;
        } catch (RuntimeException e) {
            fail(tbl, INVDATE);
            return 0;
        }
    }

    public static long TimePack(long tbl, int HH, int MM, int SS) {
        if (HH < 0 || HH > 23 || MM < 0 || MM > 59 || SS < 0 || SS > 59) {
            fail(tbl, HH < 0 || HH > 23 ? 4030 : MM < 0 || MM > 59 ? 4031 : 4032);
            return 0;
        }
        return HH * 3600L + MM * 60L + SS;
    }

    public static double TimePackMsec(long tbl, int HH, int MM, int SS, int msec) {
        if (msec < 0 || msec > 999) {
            fail(tbl, 4048);
            return 0;
        }
        long seconds = TimePack(tbl, HH, MM, SS);
        return GetError(tbl) != 0 ? 0 : seconds * 1000.0 + msec;
    }

    public static double DateTimePack(long tbl, int MM, int DD, int YYYY, int HH, int MM2, int SS) {
        return DateTimePackMsec(tbl, MM, DD, YYYY, HH, MM2, SS, 0);
    }

    public static double DateTimePackMsec(long tbl, int MM, int DD, int YYYY, int HH, int MM2, int SS, int msec) {
        double time = TimePackMsec(tbl, HH, MM2, SS, msec);
        if (GetError(tbl) != 0)
            return 0;
        try {
            long days = ChronoUnit.DAYS.between(DATETIME_BASE, LocalDate.of(YYYY, MM, DD));
            // DateTimeUtils reads the whole part as the day and the fraction's size as the time
            return days < 0 ? days - time / 86400000.0 : days + time / 86400000.0;
        } catch (RuntimeException e) {
            fail(tbl, INVDATE);
            return 0;
        }
    }

    // ---- record state ----

    public static int ClearRecord(long tbl) {
        RecordH record = find(tbl, RecordH.class);
        if (record == null)
            return fail(tbl, NULHANDLE);
        record.values.clear();
        record.isNew = true;
        record.edited = false;
        return 0;
    }

    public static int ResetRecord(long tbl) {
        int code = ClearRecord(tbl);
        if (code == 0)
            find(tbl, RecordH.class).row = null;
        return code;
    }

    public static boolean IsNewRecord(long tbl) {
        RecordH record = find(tbl, RecordH.class);
        return record != null && record.isNew;
    }

    public static int SetNewRecord(long tbl, boolean yesno) {
        RecordH record = find(tbl, RecordH.class);
        if (record == null)
            return fail(tbl, NULHANDLE);
        record.isNew = yesno;
        return 0;
    }

    public static boolean IsEditedRecord(long tbl) {
        RecordH record = find(tbl, RecordH.class);
        return record != null && record.edited;
    }

    public static int SetEditedRecord(long tbl, boolean yesno) {
        RecordH record = find(tbl, RecordH.class);
        if (record == null)
            return fail(tbl, NULHANDLE);
        record.edited = yesno;
        return 0;
    }

    // ---- writing ----

    /** Inserts a new record (or one whose row is gone), rewrites one that was read. */
    public static int WriteRecord(long tbl) {
        RecordH record = record(tbl);
        if (record == null)
            return GetError(tbl);
        TableData data = record.table.data;
        boolean insert = record.isNew || record.row == null || !data.rows.contains(record.row);
        Map<FieldDef, Object> values = new HashMap<>(record.values);
        FieldDef identity = null;
        if (insert) {
            for (FieldDef field : record.table.fields)   // the defaults of the open handle's definition
                if (!values.containsKey(field) && field.defaultValue != null)
                    try {
                        values.put(field, store(field, field.defaultValue));
                    } catch (BadValue e) {
                        return fail(tbl, INVARG);
                    }
            Props props = identityProps(record.table);
            for (FieldDef field : data.fields)
                if (field.name.equals(props.identityField))
                    identity = field;
            if (identity != null)
                values.put(identity, props.identityGiven ? props.lastIdentity + props.identityIncrement
                        : props.identitySeed);
        }
        for (IndexDef index : data.indexes) {
            if (index.duplicates)
                continue;
            byte[] key = key(index, values);
            for (Row other : data.rows)
                if (other != record.row || insert)
                    if (Arrays.equals(key, key(index, other.values)))
                        return fail(tbl, DUPLICATE);
        }
        Row row = insert ? new Row() : record.row;
        if (insert) {
            row.rowid = data.nextRowid++;
            data.rows.add(row);
            if (identity != null) {
                Props props = identityProps(record.table);
                props.lastIdentity = (Long) values.get(identity);
                props.identityGiven = true;
            }
        }
        row.values.clear();
        row.values.putAll(values);
        load(record, row);
        return 0;
    }

    /** The table's identity settings; those set on the handle before the table was made carry over. */
    static Props identityProps(TableH table) {
        Props props = table.data.props;
        if (props.identityField == null && table.props.identityField != null) {
            props.identityField = table.props.identityField;
            props.identitySeed = table.props.identitySeed;
            props.identityIncrement = table.props.identityIncrement;
        }
        return props;
    }

    public static int DeleteRecord(long tbl) {
        RecordH record = record(tbl);
        if (record == null)
            return GetError(tbl);
        if (record.isNew || record.row == null || !record.table.data.rows.remove(record.row))
            return fail(tbl, NO_MORE);
        record.isNew = true;
        return 0;
    }

    public static long GetRecordCount(long tbl) {
        TableH table = find(tbl, TableH.class);
        if (table == null || table.data == null) {
            fail(tbl, table == null ? NOTTABLE : NOTACTIVE);
            return -1;
        }
        return table.data.rows.size();
    }

    // ---- walking and finding ----

    /** Moves to the first (or last) row of the default index, or the one after (before) the current one. */
    static int walk(long tbl, boolean forward, boolean fromEnd) {
        RecordH record = record(tbl);
        if (record == null)
            return GetError(tbl);
        TableData data = record.table.data;
        List<Row> rows = sorted(data, record.index);
        rows.removeIf(row -> !sees(record, row));
        if (!forward)
            java.util.Collections.reverse(rows);
        Row current = fromEnd ? null : record.row;
        if (!fromEnd && current == null)
            return fail(tbl, NO_MORE);
        Comparator<Row> order = order(data, record.index);
        for (Row row : rows)
            if (current == null || (forward ? order.compare(row, current) > 0 : order.compare(row, current) < 0)) {
                load(record, row);
                return 0;
            }
        return fail(tbl, NO_MORE);
    }

    public static int FirstRecord(long tbl) {
        return walk(tbl, true, true);
    }

    public static int LastRecord(long tbl) {
        return walk(tbl, false, true);
    }

    public static int NextRecord(long tbl) {
        return walk(tbl, true, false);
    }

    public static int PrevRecord(long tbl) {
        return walk(tbl, false, false);
    }

    /**
     * The keyNumber argument is ignored here: only a row whose id equals Rowid is found, and any
     * other id gives NO_MORE. The c-tree call takes a find mode as its third argument and can also
     * find the nearest row id before or after the one given.
     */
    public static int FindRowid(long tbl, long Rowid, int keyNumber) {
        RecordH record = record(tbl);
        if (record == null)
            return GetError(tbl);
        for (Row row : record.table.data.rows)
            if (row.rowid == Rowid) {
                load(record, row);
                return 0;
            }
        return fail(tbl, NO_MORE);
    }

    /** Re-reads the current row. */
    public static int ReadRecord(long tbl) {
        RecordH record = record(tbl);
        if (record == null)
            return GetError(tbl);
        if (record.row == null || !record.table.data.rows.contains(record.row))
            return fail(tbl, NO_MORE);
        load(record, record.row);
        return 0;
    }

    public static long GetRowid(long tbl) {
        RecordH record = find(tbl, RecordH.class);
        if (record == null || record.row == null || record.isNew) {
            fail(tbl, record == null ? NULHANDLE : NO_MORE);
            return -1;
        }
        return record.row.rowid;
    }

    // ---- table settings that records rely on ----

    public static long GetLastIdentity(long sql_database) {
        TableH table = find(sql_database, TableH.class);
        if (table == null || table.data == null) {
            fail(sql_database, table == null ? NOTTABLE : NOTACTIVE);
            return -1;
        }
        return identityProps(table).lastIdentity;
    }

    // ---- the record as a whole ----

    public static long DuplicateRecord(long tbl) {
        RecordH record = find(tbl, RecordH.class);
        if (record == null) {
            fail(tbl, NULHANDLE);
            return 0;
        }
        RecordH copy = new RecordH(record.table);
        copy.values.putAll(record.values);
        copy.row = record.row;
        copy.isNew = record.isNew;
        copy.edited = record.edited;
        copy.index = record.index;
        return register(copy);
    }

    /** 0 when both records hold the same values, 1 when they differ. */
    public static int CompareRecords(long tbl, long tbl2) {
        RecordH one = find(tbl, RecordH.class);
        RecordH two = find(tbl2, RecordH.class);
        if (one == null || two == null)
            return fail(tbl, NULHANDLE);
        if (one.table.fields != two.table.fields && !one.table.fields.equals(two.table.fields))
            return 1;
        for (FieldDef field : one.table.fields)
            if (!Arrays.deepEquals(new Object[] {one.values.get(field)}, new Object[] {two.values.get(field)}))
                return 1;
        return 0;
    }

    /** The record's data length: the sizes of fixed fields and the data of variable ones. */
    public static int GetRecordLength(long tbl) {
        RecordH record = find(tbl, RecordH.class);
        if (record == null)
            return -fail(tbl, NULHANDLE);
        int length = 0;
        for (FieldDef field : record.table.fields)
            length += isVariable(field.type) ? dataLength(field, record.values.get(field)) : field.length;
        return length;
    }

    /** The record's allocated size: its defined sizes, or its length when that is more. */
    public static int GetRecordSize(long tbl) {
        RecordH record = find(tbl, RecordH.class);
        if (record == null)
            return -fail(tbl, NULHANDLE);
        return Math.max(fixedSize(record.table), GetRecordLength(tbl));
    }

    static int fixedSize(TableH table) {
        int size = 0;
        for (FieldDef field : table.fields)
            size += field.length;
        return size;
    }

    /** The record's offset in the data file: rows of the defined size, in row id order. */
    public static long GetRecordPos(long tbl) {
        // The offset is derived only from the row id and the defined field sizes. For example, row
        // id 3 in a table whose fields sum to 20 bytes gives 40. It does not move when earlier
        // rows are deleted, and variable-length data is not counted. The c-tree call reports where
        // the record actually sits in the data file.
        long rowid = GetRowid(tbl);
        return rowid < 0 ? rowid : (rowid - 1) * fixedSize(find(tbl, TableH.class));
    }

    /** The record's key offset in its default index: its ordinal there times the key length. */
    public static long GetRecordKeyPos(long tbl) {
        if (GetRowid(tbl) < 0)
            return -1;
        RecordH record = find(tbl, RecordH.class);
        TableData data = record.table.data;
        int ordinal = sorted(data, record.index).indexOf(record.row);
        int length = record.index < data.indexes.size() ? key(data.indexes.get(record.index), record.values).length : 1;
        return (long) ordinal * length;
    }

    /** The buffer: for each field a tag (0 unset, 1 null, 2 a value as text, 3 bytes) and the value's bytes. */
    public static byte[] GetRecordBuffer(long obj) {
        RecordH record = find(obj, RecordH.class);
        if (record == null) {
            fail(obj, NULHANDLE);
            return null;
        }
        // This format exists only in the stub: each field gets a tag byte, a four-byte length and
        // the value's bytes, so values keep their unset and null states. The c-tree call returns
        // the record's data in the table's own record layout, so code that parses a real buffer
        // will not read this one.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            for (FieldDef field : record.table.fields) {
                Object v = record.values.get(field);
                byte[] data = v instanceof byte[] ? (byte[]) v : v == null ? new byte[0]
                        : String.valueOf(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v)
                                .getBytes(StandardCharsets.UTF_8);
                out.writeByte(!record.values.containsKey(field) ? 0 : v == null ? 1 : v instanceof byte[] ? 3 : 2);
                out.writeInt(data.length);
                out.write(data);
            }
        } catch (IOException e) {
            fail(obj, INTERNAL);
            return null;
        }
        return bytes.toByteArray();
    }

    public static int SetRecordBuffer(long tbl, byte[] newInBuffer) {
        RecordH record = find(tbl, RecordH.class);
        if (record == null || newInBuffer == null)
            return fail(tbl, record == null ? NULHANDLE : NULARG);
        // Only buffers in the tagged format that GetRecordBuffer writes are accepted. A c-tree
        // record image fails here with INVARG or is read wrongly, unlike the real call, which
        // takes the data in the table's record layout.
        Map<FieldDef, Object> values = new HashMap<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(newInBuffer))) {
            for (FieldDef field : record.table.fields) {
                int tag = in.readByte();
                byte[] data = in.readNBytes(in.readInt());
                String text = new String(data, StandardCharsets.UTF_8);
                if (tag > 0)
                    values.put(field, tag == 1 ? null : tag == 3 ? data : store(field, text));
            }
        } catch (IOException | BadValue | RuntimeException e) {
            return fail(tbl, INVARG);
        }
        record.values.clear();
        record.values.putAll(values);
        record.edited = true;
        return 0;
    }
}
