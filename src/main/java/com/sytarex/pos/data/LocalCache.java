/*
 * Keeps a small SQLite database that stores JSON strings under fixed keys and records offline
 * actions in an append-only queue. cacheMenu and cacheTables turn model lists into JSON with Gson
 * and write them through saveJson. The getCached methods read them back through getJson and
 * rebuild typed lists, returning an empty list when nothing usable is stored. The database is
 * opened on first use by SQLiteOpenHelper, and the synchronized methods let only one thread at a
 * time use a given instance's database. The queue is only written here, never read.
 */
package com.sytarex.pos.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sytarex.pos.model.Category;
import com.sytarex.pos.model.MenuItem;
import com.sytarex.pos.model.Table;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LocalCache extends SQLiteOpenHelper {
    private static final String DB_NAME = "sytarex_cache.db";
    /**
     * Raising this version makes onUpgrade run on existing installs, which deletes every cached
     * value and every queued action.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE_CACHE = "kv_cache";
    private static final String TABLE_QUEUE = "offline_queue";
    private final Gson gson = GsonHelper.create();

    public LocalCache(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is the primary key, so saveJson's replace-on-conflict keeps exactly one row per key;
        // the queue's autoincrement id keeps entries in insertion order.
        db.execSQL("CREATE TABLE " + TABLE_CACHE + " (key TEXT PRIMARY KEY, json_value TEXT, updated_at INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_QUEUE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, action TEXT, payload TEXT, created_at INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades do not migrate anything: both tables are dropped and recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUEUE);
        onCreate(db);
    }

    /**
     * Any exception is swallowed, so a failed write leaves the earlier value for that key in place
     * and the caller gets no signal.
     */
    public synchronized void saveJson(String key, String json) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("json_value", json);
            values.put("updated_at", System.currentTimeMillis());
            // REPLACE deletes the old row for the key and inserts the new one, which also
            // refreshes updated_at.
            db.insertWithOnConflict(TABLE_CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null both when the key is absent and when the query throws, so callers cannot tell
     * the two apart.
     */
    public synchronized String getJson(String key) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT json_value FROM " + TABLE_CACHE + " WHERE key=?", new String[]{key});
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) {
        } finally {
            // Closing in finally also covers the early return inside the try block.
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * A null list is skipped and the previous cache is kept, while an empty list is stored as an
     * empty JSON array and replaces it.
     */
    public void cacheMenu(List<Category> categories, List<MenuItem> items) {
        if (categories != null) saveJson("categories", gson.toJson(categories));
        if (items != null) saveJson("menu_items", gson.toJson(items));
    }

    public void cacheTables(List<Table> tables) {
        if (tables != null) saveJson("tables_status", gson.toJson(tables));
    }

    public List<Category> getCachedCategories() {
        String json = getJson("categories");
        if (json == null || json.isEmpty()) return new ArrayList<>();
        try {
            // The anonymous TypeToken subclass captures the full generic type, so Gson builds
            // Category objects rather than generic maps.
            Type type = new TypeToken<List<Category>>() {}.getType();
            return gson.fromJson(json, type);
        } catch (Exception e) {
            // Malformed stored JSON is treated the same as an empty cache.
            return new ArrayList<>();
        }
    }

    public List<MenuItem> getCachedMenuItems() {
        String json = getJson("menu_items");
        if (json == null || json.isEmpty()) return new ArrayList<>();
        try {
            Type type = new TypeToken<List<MenuItem>>() {}.getType();
            return gson.fromJson(json, type);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public List<Table> getCachedTables() {
        String json = getJson("tables_status");
        if (json == null || json.isEmpty()) return new ArrayList<>();
        try {
            Type type = new TypeToken<List<Table>>() {}.getType();
            return gson.fromJson(json, type);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * created_at is wall-clock milliseconds. Insert failures are swallowed, so the action is
     * silently dropped.
     */
    public synchronized void enqueueOfflineAction(String action, String payload) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("action", action);
            values.put("payload", payload);
            values.put("created_at", System.currentTimeMillis());
            db.insert(TABLE_QUEUE, null, values);
        } catch (Exception ignored) {
        }
    }
}
