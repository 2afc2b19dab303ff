// Stand-in for Couchbase Lite's QueryRow: one row's key and document.
package com.couchbase.lite;

public class QueryRow {
    final Object key;
    private final Document document;

    QueryRow(Object key, Document document) {
        this.key = key;
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}
