// Stand-in for Couchbase Lite's View: a map function run over all documents at each query.
package com.couchbase.lite;

public class View {
    private final Database database;
    Mapper mapper;

    View(Database database) {
        this.database = database;
    }

    /** The rows are mapped afresh at each query, so no index of an older version can go stale. */
    public void setMap(Mapper mapper, String version) {
        this.mapper = mapper;
    }

    public Query createQuery() {
        return new Query(database, this);
    }
}
