/*
 * The stand-in for the c-tree native library: transactions, locks and batches.
 */
package ctreestandin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Natives of transactions, locks and batches.
 * <p>
 * A transaction keeps snapshots of the rows of every table of the session's databases: one taken
 * at Begin (level 0) and one per save point (levels from 1). Abort and RestoreSavePoint put a
 * snapshot back; the rows keep their identity, so records that read them stay on them.
 * <p>
 * Batch modes (bits): 1 read, 2 delete, 4 insert; 16 added to a read batch locks what it loads.
 */
public class Transactions extends Filters {

    static final int BATCH_READ = 1;
    static final int BATCH_DELETE = 2;
    static final int BATCH_INSERT = 4;
    static final int BATCH_LOCK = 16;

    /** A session's transaction settings and, while a transaction is active, its snapshots. */
    static class TransState {
        List<Map<TableData, Snapshot>> levels; // null while no transaction is active
        boolean autoCommit;
        int mode;
        int keepLock;
    }

    /** A table's rows, each with a copy of its values, and its next row id. */
    static class Snapshot {
        final List<Row> rows;
        final Map<Row, Map<FieldDef, Object>> values = new HashMap<>();
        final long nextRowid;

        Snapshot(TableData data) {
            rows = new ArrayList<>(data.rows);
            for (Row row : rows)
                values.put(row, new HashMap<>(row.values));
            nextRowid = data.nextRowid;
        }

        void restore(TableData data) {
            data.rows.clear();
            data.rows.addAll(rows);
            for (Row row : rows) {
                row.values.clear();
                row.values.putAll(values.get(row));
            }
            data.nextRowid = nextRowid;
        }
    }

    /** A batch on a record handle. */
    static class Batch {
        int mode;
        final List<Row> loaded = new ArrayList<>();
        final List<Map<FieldDef, Object>> inserts = new ArrayList<>();
        int next;
        int total;
    }

    private static final Map<SessionH, TransState> states = new WeakHashMap<>();
    private static final Map<RecordH, Batch> batches = new WeakHashMap<>();

    /** The state of the session a handle belongs to, or null with NULHANDLE set. */
    static TransState state(long ses) {
        SessionH session = find(ses, SessionH.class);
        if (session == null) {
            fail(ses, NULHANDLE);
            return null;
        }
        return states.computeIfAbsent(session, s -> new TransState());
    }

    /** The state of a session with an active transaction, or null with the error set. */
    static TransState active(long ses) {
        TransState state = state(ses);
        if (state != null && state.levels == null) {
            fail(ses, NOTACTIVE);
            return null;
        }
        return state;
    }

    /** A snapshot of every table of the session's databases. */
    static Map<TableData, Snapshot> snapshot(SessionH session) {
        Set<Db> dbs = new LinkedHashSet<>(session.dict == null ? List.of() : session.dict.databases.values());
        for (DbH db : session.connected)
            if (db.db != null)
                dbs.add(db.db);
        Map<TableData, Snapshot> snapshot = new HashMap<>();
        for (Db db : dbs)
            for (TableData data : db.tables.values())
                snapshot.put(data, new Snapshot(data));
        return snapshot;
    }

    static void restore(Map<TableData, Snapshot> snapshot) {
        snapshot.forEach((data, snap) -> snap.restore(data));
    }

    // ---- transactions ----

    public static int Begin(long ses) {
        TransState state = state(ses);
        if (state == null || dict(ses) == null)
            return GetError(ses);
        if (state.levels != null)
            return fail(ses, ISACTIVE);
        state.levels = new ArrayList<>();
        state.levels.add(snapshot(find(ses, SessionH.class)));
        return 0;
    }

    public static int Commit(long ses) {
        TransState state = active(ses);
        if (state == null)
            return GetError(ses);
        state.levels = null;
        return 0;
    }

    public static int Abort(long ses) {
        TransState state = active(ses);
        if (state == null)
            return GetError(ses);
        restore(state.levels.get(0));
        state.levels = null;
        return 0;
    }

    public static int PrepareCommit(long ses) {
        return active(ses) == null ? GetError(ses) : 0;
    }

    public static boolean IsTransActive(long ses) {
        TransState state = state(ses);
        return state != null && state.levels != null;
    }

    /** A save point's number, from 1; 0 with the error set when no transaction is active. */
    public static int SetSavePoint(long ses) {
        TransState state = active(ses);
        if (state == null)
            return 0;
        state.levels.add(snapshot(find(ses, SessionH.class)));
        return state.levels.size() - 1;
    }

    /** Puts back the rows as they were at the save point, which stays; later save points go. */
    public static int RestoreSavePoint(long ses, int newLevel) {
        TransState state = active(ses);
        if (state == null)
            return GetError(ses);
        if (newLevel < 1 || newLevel >= state.levels.size())
            return fail(ses, INVARG);
        restore(state.levels.get(newLevel));
        state.levels.subList(newLevel + 1, state.levels.size()).clear();
        return 0;
    }

    /** Drops the latest save point, if any. */
    public static int ClearSavePoint(long ses) {
        TransState state = active(ses);
        if (state == null)
            return GetError(ses);
        if (state.levels.size() > 1)
            state.levels.remove(state.levels.size() - 1);
        return 0;
    }

    public static boolean GetAutoCommit(long ses) {
        TransState state = state(ses);
        return state != null && state.autoCommit;
    }

    public static int SetAutoCommit(long ses, boolean autoCommit) {
        TransState state = state(ses);
        if (state == null)
            return GetError(ses);
        state.autoCommit = autoCommit;
        return 0;
    }

    public static int GetTransactionMode(long ses) {
        TransState state = state(ses);
        return state == null ? -GetError(ses) : state.mode;
    }

    public static int SetTransactionMode(long ses, int mode) {
        TransState state = state(ses);
        if (state == null)
            return GetError(ses);
        state.mode = mode;
        return 0;
    }

    public static int GetKeepLock(long tbl) {
        TransState state = state(tbl);
        return state == null ? 0 : state.keepLock;
    }

    public static int SetKeepLock(long tbl, int keeplock) {
        TransState state = state(tbl);
        if (state == null)
            return GetError(tbl);
        state.keepLock = keeplock;
        return 0;
    }

    // ---- locks ----

    /** Starts a session lock in the given mode (a new one: earlier reads no longer hold it); 0 ends it. */
    public static int Lock(long tbl, int lockMode) {
        SessionH session = find(tbl, SessionH.class);
        if (session == null)
            return fail(tbl, NULHANDLE);
        if (lockMode < 0)
            return fail(tbl, INVARG);
        session.lock = lockMode == 0 ? null : new Lock(lockMode);
        return 0;
    }

    public static boolean IsLockActive(long tbl) {
        SessionH session = find(tbl, SessionH.class);
        return session != null && session.lock != null;
    }

    public static int GetLockMode(long tbl) {
        SessionH session = find(tbl, SessionH.class);
        return session == null || session.lock == null ? 0 : session.lock.mode;
    }

    /** The mode of the session lock that the record's row was read under while it lasts, else 0. */
    public static int GetRecordLock(long tbl) {
        RecordH record = find(tbl, RecordH.class);
        if (record == null)
            return -fail(tbl, NULHANDLE);
        Lock lock = record.lock;
        return lock != null && lock == find(tbl, SessionH.class).lock ? lock.mode : 0;
    }

    public static int UnlockRecord(long fci) {
        RecordH record = find(fci, RecordH.class);
        if (record == null)
            return fail(fci, NULHANDLE);
        record.lock = null;
        return 0;
    }

    // ---- batches ----

    /**
     * Starts a batch on a record: read or delete the rows whose key in the record's index shares
     * its first {@code numRecs} bytes (the target length; 0 for all rows) with the record's key, or
     * insert records one by one. The buffer length is not needed here.
     */
    public static int SetBatch(long obj, int stSize, int numRecs, int withBatching) {
        RecordH record = record(obj);
        if (record == null)
            return GetError(obj);
        if (batches.containsKey(record))
            return fail(obj, ISACTIVE);
        int kind = stSize & ~BATCH_LOCK;
        if ((kind != BATCH_READ && kind != BATCH_DELETE && kind != BATCH_INSERT)
                || (stSize & BATCH_LOCK) != 0 && kind != BATCH_READ || numRecs < 0)
            return fail(obj, INVARG);
        Batch batch = new Batch();
        batch.mode = stSize;
        if (kind != BATCH_INSERT) {
            TableData data = record.table.data;
            List<Row> rows = sorted(data, record.index);
            if (numRecs > 0) {
                if (record.index < 0 || record.index >= data.indexes.size())
                    return fail(obj, NOSUCHINDEX);
                IndexDef index = data.indexes.get(record.index);
                byte[] target = key(index, record.values);
                if (numRecs > target.length)
                    return fail(obj, INVARG);
                rows.removeIf(row -> !Arrays.equals(key(index, row.values), 0, numRecs, target, 0, numRecs));
            }
            batch.total = rows.size();
            if (kind == BATCH_READ)
                batch.loaded.addAll(rows);
            else
                data.rows.removeAll(rows);
        }
        batches.put(record, batch);
        return 0;
    }

    /** Moves a read batch's record to its next row; 428 past the last. */
    public static int NextBatch(long tbl) {
        RecordH record = record(tbl);
        if (record == null)
            return GetError(tbl);
        Batch batch = batches.get(record);
        if (batch == null || (batch.mode & BATCH_READ) == 0)
            return fail(tbl, batch == null ? NOTACTIVE : INVARG);
        while (batch.next < batch.loaded.size()) {
            Row row = batch.loaded.get(batch.next++);
            if (record.table.data.rows.contains(row)) {
                load(record, row);
                return 0;
            }
        }
        return fail(tbl, BATCH_END);
    }

    /** Adds the record's values to an insert batch; EndBatch writes them. */
    public static int InsertBatch(long tbl) {
        RecordH record = record(tbl);
        if (record == null)
            return GetError(tbl);
        Batch batch = batches.get(record);
        if (batch == null || batch.mode != BATCH_INSERT)
            return fail(tbl, batch == null ? NOTACTIVE : INVARG);
        batch.inserts.add(new HashMap<>(record.values));
        batch.total++;
        return 0;
    }

    /** Ends the batch; an insert batch writes its records first and stops at the first refusal. */
    public static int EndBatch(long sql_database) {
        RecordH record = record(sql_database);
        if (record == null)
            return GetError(sql_database);
        Batch batch = batches.remove(record);
        if (batch == null)
            return fail(sql_database, NOTACTIVE);
        for (Map<FieldDef, Object> values : batch.inserts) {
            record.values.clear();
            record.values.putAll(values);
            record.isNew = true;
            int code = WriteRecord(sql_database);
            if (code != 0)
                return code;
        }
        return 0;
    }

    public static boolean IsBatchActive(long tbl) {
        RecordH record = find(tbl, RecordH.class);
        return record != null && batches.containsKey(record);
    }

    public static int BatchMode(long sql_database) {
        Batch batch = batch(sql_database);
        return batch == null ? 0 : batch.mode;
    }

    /** Rows a read batch loaded, or records an insert batch holds. */
    public static int BatchLoaded(long sql_database) {
        Batch batch = batch(sql_database);
        return batch == null ? 0 : batch.loaded.size() + batch.inserts.size();
    }

    /** Rows a read batch locked: those it loaded when it was asked to lock them. */
    public static int BatchLocked(long sql_database) {
        Batch batch = batch(sql_database);
        return batch == null || (batch.mode & BATCH_LOCK) == 0 ? 0 : batch.loaded.size();
    }

    /** Rows that matched a read or delete batch, or records given to an insert batch. */
    public static int BatchTotal(long sql_database) {
        Batch batch = batch(sql_database);
        return batch == null ? 0 : batch.total;
    }

    private static Batch batch(long rec) {
        RecordH record = find(rec, RecordH.class);
        if (record == null) {
            fail(rec, NULHANDLE);
            return null;
        }
        return batches.get(record);
    }
}
