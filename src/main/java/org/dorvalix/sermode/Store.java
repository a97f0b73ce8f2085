/*
 * Keeps the app's data in a single SQLite table kv, where each value is stored as JSON text in the
 * form {"value": ...}. write and writeConditional change rows inside one transaction through
 * apply, and readValue unwraps stored text on reads. loadRows pages through the raw rows in key
 * order. A static revision counter goes up after every write transaction, which lets a paging
 * reader find out that data changed between pages. exportManuscriptBackup streams selected
 * sections as one JSON document. inherit copies another store's rows into this one, and only once.
 * Public methods are synchronized per instance.
 */
package org.dorvalix.sermode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store extends SQLiteOpenHelper {
    /**
     * Page limits for loadRows: at most 32 keys, and about 128K characters of stored value text.
     */
    private static final int LOAD_ROWS = 32;
    private static final int LOAD_CHARACTERS = 128 * 1024;
    /**
     * A single worker thread, so tasks submitted to it run one at a time in submission order.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();

    Store(Context c) { this(c, "sermode.db"); }

    Store(Context c, String name) {
        // Schema version 1. onUpgrade throws, so opening a file with an older version fails
        // instead of migrating.
        super(c, name, null, 1);
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Copies every kv row from the other store and keeps rows that already exist here
     * (CONFLICT_IGNORE). The legacy-claimed marker is inserted in the same transaction, so the
     * copy and the claim commit together. If any step throws, neither is kept and a later call
     * tries again.
     */
    synchronized void inherit(Store cleartext) throws Exception {
        SQLiteDatabase database = getWritableDatabase();
        // Created here because onCreate makes only kv.
        database.execSQL("CREATE TABLE IF NOT EXISTS account_control ("
                + "key TEXT PRIMARY KEY NOT NULL,value TEXT NOT NULL)");
        database.beginTransaction();
        try {
            try (SQLiteStatement claimed = database.compileStatement(
                    "SELECT COUNT(*) FROM account_control WHERE key='legacy-claimed'")) {
                // Already claimed: the empty transaction commits and returns. The finally block
                // still increases revision.
                if (claimed.simpleQueryForLong() != 0) {
                    database.setTransactionSuccessful();
                    return;
                }
            }
            try (Cursor keys = cleartext.getReadableDatabase().rawQuery("SELECT key FROM kv", null);
                 SQLiteStatement read = cleartext.getReadableDatabase().compileStatement(
                         "SELECT value FROM kv WHERE key=?")) {
                while (keys.moveToNext()) {
                    String key = keys.getString(0);
                    read.clearBindings();
                    read.bindString(1, key);
                    ContentValues row = new ContentValues();
                    row.put("key", key);
                    // The stored text is copied as is, already in its wrapped form, with no
                    // unwrapping.
                    row.put("value", read.simpleQueryForString());
                    database.insertWithOnConflict("kv", null, row, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            ContentValues claim = new ContentValues();
            claim.put("key", "legacy-claimed");
            claim.put("value", "1");
            database.insertOrThrow("account_control", null, claim);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // The increase is in finally, so even a failed or empty inherit makes open paging
            // tokens stale.
            revision.incrementAndGet();
        }
    }

    @Override public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE kv (key TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)");
    }

    @Override public void onConfigure(SQLiteDatabase database) {
        super.onConfigure(database);
        // Each commit is synced fully to disk before it returns.
        database.execSQL("PRAGMA synchronous=FULL");
    }

    @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        throw new IllegalStateException("A database migration is required");
    }

    /**
     * Returns every key mapped to its unwrapped value.
     */
    synchronized JSONObject load() throws Exception {
        JSONObject result = new JSONObject();
        SQLiteDatabase database = getReadableDatabase();
        try (Cursor keys = database.rawQuery("SELECT key FROM kv", null);
             SQLiteStatement read = database.compileStatement("SELECT value FROM kv WHERE key=?")
        ) {
            while (keys.moveToNext()) {
                String key = keys.getString(0);
                result.put(key, readValue(read, key));
            }
        }
        return result;
    }

    /**
     * Static, so a write through any Store instance makes tokens handed out by every instance
     * stale.
     */
    private static final AtomicLong revision = new AtomicLong();

    /**
     * An empty token starts a scan. A token that does not match the current revision gets only
     * stale and revision back. The returned after key is the next afterKey. Values are returned as
     * raw stored text, not unwrapped. Example: afterKey "" gives up to the first 32 keys in
     * ascending order.
     */
    synchronized JSONObject loadRows(String afterKey, String revisionToken) throws Exception {
        if (afterKey == null || afterKey.length() > 240) throw new IllegalArgumentException("Invalid key");
        long snapshot = revision.get();
        String current = Long.toString(snapshot);
        JSONObject result = new JSONObject()
                .put("protocol", "sermode-kv-rows")
                .put("schema", 1)
                .put("revision", current);
        if (!revisionToken.isEmpty() && !revisionToken.equals(current)) return result.put("stale", true);
        SQLiteDatabase database = getReadableDatabase();
        JSONArray rows = new JSONArray();
        String cursor = afterKey;
        int characters = 0;
        boolean done = false;
        try (Cursor keys = database.rawQuery("SELECT key FROM kv WHERE key>? ORDER BY key LIMIT "
                + LOAD_ROWS, new String[]{afterKey});
             SQLiteStatement read = database.compileStatement("SELECT value FROM kv WHERE key=?")) {
            int count = 0;
            while (true) {
                // Only a page that ran out of keys before the limit is the last one.
                if (!keys.moveToNext()) {
                    // When the loop stops on size, done stays false even if no keys remain. The
                    // next call then returns an empty page with done true.
                    done = count < LOAD_ROWS;
                    break;
                }
                count++;
                String key = keys.getString(0);
                read.clearBindings();
                read.bindString(1, key);
                String value = read.simpleQueryForString();
                // A value that would push the total past the limit waits for the next page, unless
                // it is the first row. This way a single oversized value still makes progress.
                // Example: values of 100K and then 40K characters give a page with only the first
                // row.
                if (rows.length() > 0 && characters + value.length() > LOAD_CHARACTERS) break;
                rows.put(new JSONArray().put(key).put(value));
                characters += value.length();
                cursor = key;
                // Reaching the limit exactly also ends the page without reading the next key.
                if (characters >= LOAD_CHARACTERS) break;
            }
        }
        // Checked again after reading. Locking is per instance, so a write through another
        // instance can finish during the scan, and in that case the page is reported as stale.
        if (revision.get() != snapshot) return result.put("stale", true);
        return result.put("rows", rows).put("after", cursor).put("done", done);
    }

    /**
     * Unwraps the prefs row. A missing row (JSONObject.NULL) or any value that is not an object
     * gives a new empty object.
     */
    private JSONObject preferences() throws Exception {
        try (SQLiteStatement read = getReadableDatabase().compileStatement(
                "SELECT value FROM kv WHERE key=?")) {
            Object value = readValue(read, "prefs");
            return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
        }
    }

    // events, drafts, historyRemoved 행과 확인된 cloudSelected 항목만 하나의 트랜잭션 안에서 내보낸다.
    synchronized void exportManuscriptBackup(OutputStream output) throws Exception {
        SQLiteDatabase database = getReadableDatabase();
        // One transaction around all the scans and the selection check keeps them on a consistent
        // view. Nothing is written, so committing changes no data.
        database.beginTransaction();
        try {
            // The writer is flushed but not closed, so the caller keeps ownership of the stream.
            Writer writer = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8), 16 * 1024);
            writer.write("{\"format\":\"sermode-backup\",\"schema\":1,\"exportedAt\":");
            writer.write(JSONObject.quote(Instant.now().toString()));
            // Each section scans all keys and keeps those with the prefix "section:". Events
            // become an array of values. The other two sections become objects keyed by the rest
            // of the key, so "drafts:abc" is written as "abc": value.
            for (String section : new String[]{"events", "drafts", "historyRemoved"}) {
                boolean events = section.equals("events");
                writer.write(",\"" + section + "\":" + (events ? "[" : "{"));
                boolean firstRow = true;
                try (Cursor keys = database.rawQuery("SELECT key FROM kv", null);
                     SQLiteStatement read = database.compileStatement("SELECT value FROM kv WHERE key=?")) {
                    while (keys.moveToNext()) {
                        String key = keys.getString(0);
                        if (!key.startsWith(section + ":")) continue;
                        Object value = readValue(read, key);
                        // Throws and leaves the transaction uncommitted. Text already written to
                        // the stream stays written.
                        if (!(value instanceof JSONObject)) throw new IllegalStateException("Invalid backup row");
                        if (!firstRow) writer.write(',');
                        if (!events) {
                            writer.write(JSONObject.quote(key.substring(section.length() + 1)));
                            writer.write(':');
                        }
                        writer.write(value.toString());
                        firstRow = false;
                    }
                }
                writer.write(events ? "]" : "}");
            }
            // cloudSelected maps an id to an events key suffix. An entry is kept only if that
            // events row exists and its entityId equals the id. Example: {"a":"r1"} is kept when
            // events:r1 holds entityId "a". When cloudSelected is absent, selectedRevisions is
            // left out entirely.
            JSONObject configured = preferences().optJSONObject("cloudSelected");
            if (configured != null) {
                JSONObject selected = new JSONObject();
                try (SQLiteStatement read = database.compileStatement(
                        "SELECT value FROM kv WHERE key=?")) {
                    for (java.util.Iterator<String> keys = configured.keys(); keys.hasNext();) {
                        String id = keys.next();
                        Object row = readValue(read, "events:" + configured.optString(id));
                        if (row instanceof JSONObject && id.equals(((JSONObject) row).optString("entityId")))
                            selected.put(id, configured.getString(id));
                    }
                }
                writer.write(",\"selectedRevisions\":");
                writer.write(selected.toString());
            }
            writer.write('}');
            writer.flush();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Stored text must be a JSON object with a value field; malformed text throws JSONException. A
     * missing row returns JSONObject.NULL, so callers can compare absence against an expected
     * null.
     */
    private static Object readValue(SQLiteStatement read, String key) throws Exception {
        read.clearBindings();
        read.bindString(1, key);
        try {
            return new JSONObject(read.simpleQueryForString()).get("value");
        } catch (SQLiteDoneException missing) {
            return JSONObject.NULL;
        }
    }

    /**
     * Reads prefs, sets a fixed message, and writes prefs back. Any failure is swallowed, so the
     * caller is never interrupted.
     */
    synchronized void noteSyncFailure() {
        try {
            JSONObject current = preferences();
            current.put("lastSyncError",
                    "종료 동기화를 마치지 못했습니다. 원고는 이 기기에 저장되어 있습니다.");
            write(new JSONObject().put("prefs", current));
        } catch (Exception ignored) {
        }
    }

    /**
     * A null or JSONObject.NULL value deletes the key; any other value is wrapped and replaces the
     * row. A key over 240 characters throws, and the caller's transaction then rolls back every
     * key in the patch.
     */
    private void apply(SQLiteDatabase database, JSONObject value) throws Exception {
        for (java.util.Iterator<String> keys = value.keys(); keys.hasNext();) {
            String key = keys.next();
            if (key.length() > 240) throw new IllegalArgumentException("Invalid key");
            if (value.isNull(key)) database.delete("kv", "key=?", new String[]{key});
            else {
                ContentValues row = new ContentValues();
                row.put("key", key);
                row.put("value", new JSONObject().put("value", value.get(key)).toString());
                database.insertWithOnConflict("kv", null, row, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    synchronized void noteExitOutcome(boolean successful, boolean synced) {
        try {
            JSONObject current = preferences();
            current.put("lastExitAttemptMillis", System.currentTimeMillis())
                    .put("lastExitOutcome", !successful ? "failed" : synced ? "complete" : "skipped");
            write(new JSONObject().put("prefs", current));
        } catch (Exception ignored) {
        }
    }

    /**
     * All keys in the patch commit together or not at all.
     */
    synchronized void write(JSONObject value) throws Exception {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            apply(database, value);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            revision.incrementAndGet();
        }
    }

    /**
     * Compare-and-set: every patch key must be present in expected, or IllegalArgumentException is
     * thrown. An expected null means the row must be absent. On any mismatch it returns false and
     * the transaction is not marked successful, so nothing is applied. revision still increases in
     * both cases.
     */
    synchronized boolean writeConditional(JSONObject patch, JSONObject expected) throws Exception {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            try (SQLiteStatement read = database.compileStatement("SELECT value FROM kv WHERE key=?")) {
                for (java.util.Iterator<String> keys = patch.keys(); keys.hasNext();) {
                    String key = keys.next();
                    if (!expected.has(key)) throw new IllegalArgumentException();
                    if (!equal(readValue(read, key), expected.get(key))) return false;
                }
            }
            apply(database, patch);
            database.setTransactionSuccessful();
            return true;
        } finally {
            database.endTransaction();
            revision.incrementAndGet();
        }
    }

    /**
     * Deep comparison: objects must match on key count and on each value, and arrays must match
     * element by element. Everything else uses equals, so boxed number types must match, and an
     * Integer 1 differs from a Long 1.
     */
    private static boolean equal(Object a, Object b) throws Exception {
        // Also covers both sides being the shared JSONObject.NULL.
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject left = (JSONObject) a, right = (JSONObject) b;
            if (left.length() != right.length()) return false;
            for (java.util.Iterator<String> keys = left.keys(); keys.hasNext();) {
                String key = keys.next();
                if (!right.has(key) || !equal(left.get(key), right.get(key))) return false;
            }
            return true;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray left = (JSONArray) a, right = (JSONArray) b;
            if (left.length() != right.length()) return false;
            for (int i = 0; i < left.length(); i++) if (!equal(left.get(i), right.get(i))) return false;
            return true;
        }
        return a.equals(b);
    }
}
