// Stand-in for Couchbase Lite's Manager: opens the named databases (SQLite files) of an Android context.
package com.couchbase.lite;

import android.content.Context;
import android.database.SQLException;

import com.couchbase.lite.android.AndroidContext;

import java.util.HashMap;
import java.util.Map;

public class Manager {
    public static final ManagerOptions DEFAULT_OPTIONS = new ManagerOptions();

    private final Context context;
    private final Map<String, Database> databases = new HashMap<>();

    /**
     * The options are ignored here, unlike Couchbase Lite, where they set things such as read-only
     * access.
     */
    public Manager(AndroidContext context, ManagerOptions options) {
        this.context = context.getWrappedContext();
    }

    public synchronized Database getDatabase(String name) throws CouchbaseLiteException {
        Database database = databases.get(name);
        if (database == null) {
            try {
                database = new Database(context, name);
            } catch (SQLException e) {
                throw new CouchbaseLiteException(e);
            }
            databases.put(name, database);
        }
        return database;
    }

    public synchronized void close() {
        for (Database database : databases.values()) database.close();
        databases.clear();
    }
}
