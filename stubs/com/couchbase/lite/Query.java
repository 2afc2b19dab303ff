// Stand-in for Couchbase Lite's Query: rows of a view (or of all documents by id) by key range, sorted by key, or by key list, in its order.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {
    private final Database database;
    private final View view;
    private boolean prefetch;
    private Object startKey;
    private Object endKey;
    private List<Object> keys;

    Query(Database database, View view) {
        this.database = database;
        this.view = view;
    }

    /** Documents are always read from storage, so prefetching changes nothing. */
    public boolean getPrefetch() { return prefetch; }
    public void setPrefetch(boolean prefetch) { this.prefetch = prefetch; }
    public Object getStartKey() { return startKey; }
    public void setStartKey(Object startKey) { this.startKey = startKey; }
    public Object getEndKey() { return endKey; }
    public void setEndKey(Object endKey) { this.endKey = endKey; }
    public List<Object> getKeys() { return keys; }
    public void setKeys(List<Object> keys) { this.keys = keys; }

    public QueryEnumerator run() throws CouchbaseLiteException {
        final List<QueryRow> rows = new ArrayList<>();
        for (Map.Entry<String, String> e : database.readAll().entrySet()) {
            final Document document = database.getDocument(e.getKey());
            if (view == null) add(rows, e.getKey(), document);
            else view.mapper.map(Collections.unmodifiableMap(Database.parse(e.getValue())), (key, value) -> add(rows, key, document));
        }
        Collections.sort(rows, (a, b) -> keys != null ? keys.indexOf(a.key) - keys.indexOf(b.key) : compare(a.key, b.key));
        return new QueryEnumerator(rows);
    }

    private void add(List<QueryRow> rows, Object key, Document document) {
        if (keys != null ? keys.contains(key)
                : (startKey == null || compare(key, startKey) >= 0) && (endKey == null || compare(key, endKey) <= 0)) {
            rows.add(new QueryRow(key, document));
        }
    }

    // null first, numbers by value, anything else by its text
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a.toString().compareTo(b.toString());
    }
}
