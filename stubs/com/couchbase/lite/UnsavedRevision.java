// Stand-in for Couchbase Lite's UnsavedRevision: the properties a Document.update saves.
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

public class UnsavedRevision {
    Map<String, Object> properties;

    UnsavedRevision(Map<String, Object> properties) {
        this.properties = properties;
    }

    public void setUserProperties(Map<String, ?> properties) {
        this.properties = new LinkedHashMap<>(properties);
    }
}
