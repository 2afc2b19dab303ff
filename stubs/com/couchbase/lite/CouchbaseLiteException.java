// Stand-in for Couchbase Lite's CouchbaseLiteException: thrown when the SQLite storage fails.
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {
    public CouchbaseLiteException(Throwable cause) {
        super(cause);
    }
}
