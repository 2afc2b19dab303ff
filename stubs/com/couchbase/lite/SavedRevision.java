// Stand-in for Couchbase Lite's SavedRevision: returned by a successful Document.update.
package com.couchbase.lite;

public class SavedRevision {
    SavedRevision() {
    }
}
