// Stand-in for Couchbase Lite's Emitter: a map function emits a view row's key and value through it.
package com.couchbase.lite;

public interface Emitter {
    void emit(Object key, Object value);
}
