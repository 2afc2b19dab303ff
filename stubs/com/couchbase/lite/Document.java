// Stand-in for Couchbase Lite's Document: reads its saved properties from the Database and saves updated ones.
package com.couchbase.lite;

import android.database.SQLException;

import java.util.LinkedHashMap;
import java.util.Map;

public class Document {
    public interface DocumentUpdater {
        boolean update(UnsavedRevision newRevision);
    }

    private final Database database;
    private final String id;

    Document(Database database, String id) {
        this.database = database;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getUserProperties() {
        return database.read(id);
    }

    public Object getProperty(String key) {
        Map<String, Object> properties = database.read(id);
        return properties == null ? null : properties.get(key);
    }

    /** Hands the updater a copy of the saved properties; saves them when it returns true, else returns null. */
    public SavedRevision update(DocumentUpdater updater) throws CouchbaseLiteException {
        Map<String, Object> saved = database.read(id);
        UnsavedRevision revision = new UnsavedRevision(saved == null ? new LinkedHashMap<String, Object>() : saved);
        if (!updater.update(revision)) return null;
        try {
            database.write(id, revision.properties);
        } catch (SQLException e) {
            throw new CouchbaseLiteException(e);
        }
        return new SavedRevision();
    }
}
