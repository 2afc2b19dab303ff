// Stand-in for Couchbase Lite's Mapper: a view's map function over each document's properties.
package com.couchbase.lite;

import java.util.Map;

public interface Mapper {
    void map(Map<String, Object> document, Emitter emitter);
}
