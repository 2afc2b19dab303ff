// Stand-in for Couchbase Lite's QueryEnumerator: the rows a Query run found.
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

public class QueryEnumerator implements Iterable<QueryRow> {
    private final List<QueryRow> rows;

    QueryEnumerator(List<QueryRow> rows) {
        this.rows = rows;
    }

    public Iterator<QueryRow> iterator() {
        return rows.iterator();
    }
}
