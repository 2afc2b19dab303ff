// Stand-in for Couchbase Lite's Database: keeps each document's properties as JSON text in an Android SQLite file.
package com.couchbase.lite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Database {
    private final SQLiteDatabase db;
    private final Map<String, View> views = new HashMap<>();

    Database(Context context, String name) {
        db = context.openOrCreateDatabase(name + ".cblite", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS docs (id TEXT PRIMARY KEY, json TEXT NOT NULL)");
    }

    public Document createDocument() {
        return getDocument(UUID.randomUUID().toString());
    }

    /** The document exists in storage once a revision of it is saved. */
    public Document getDocument(String id) {
        // This gives a new Document object on every call, whereas Couchbase Lite hands back the
        // same cached instance for an id.
        return new Document(this, id);
    }

    public synchronized View getView(String name) {
        View view = views.get(name);
        if (view == null) views.put(name, view = new View(this));
        return view;
    }

    public Query createAllDocumentsQuery() {
        return new Query(this, null);
    }

    public void close() {
        if (db.isOpen()) db.close();
    }

    /** The saved properties of a document, null when none are saved. */
    Map<String, Object> read(String id) {
        try (Cursor c = db.rawQuery("SELECT json FROM docs WHERE id = ?", new String[]{id})) {
            return c.moveToFirst() ? parse(c.getString(0)) : null;
        }
    }

    /** The JSON text of every saved document by id, in id order. */
    Map<String, String> readAll() {
        Map<String, String> all = new LinkedHashMap<>();
        try (Cursor c = db.rawQuery("SELECT id, json FROM docs ORDER BY id", null)) {
            while (c.moveToNext()) all.put(c.getString(0), c.getString(1));
        }
        return all;
    }

    /**
     * This overwrites the row outright, with no revision history or conflict check, unlike
     * Couchbase Lite, which keeps revisions and rejects a save based on a stale revision.
     */
    void write(String id, Map<String, Object> properties) {
        db.execSQL("INSERT OR REPLACE INTO docs (id, json) VALUES (?, ?)", new Object[]{id, toJson(properties)});
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parse(String json) {
        try {
            return (Map<String, Object>) plain(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // JSON objects become maps, arrays lists, JSON null null
    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(plain(array.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    // Written by hand so that a double such as 3.0 is read back as a double, not as 3
    static String toJson(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        if (value instanceof Object[]) value = Arrays.asList((Object[]) value);
        StringBuilder json = new StringBuilder();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                json.append(json.length() == 0 ? "{" : ",").append(JSONObject.quote(String.valueOf(e.getKey())))
                        .append(':').append(toJson(e.getValue()));
            }
            return json.length() == 0 ? "{}" : json.append('}').toString();
        }
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) json.append(json.length() == 0 ? "[" : ",").append(toJson(item));
            return json.length() == 0 ? "[]" : json.append(']').toString();
        }
        return JSONObject.quote(value.toString());
    }
}
