// Stand-in for Couchbase Lite's AndroidContext: wraps the Android context the Manager stores its databases in.
package com.couchbase.lite.android;

import android.content.Context;

public class AndroidContext {
    private final Context context;

    public AndroidContext(Context context) {
        this.context = context;
    }

    public Context getWrappedContext() {
        return context;
    }
}
