// Stand-in for Couchbase Lite's ManagerOptions: the stand-in Manager takes no options.
package com.couchbase.lite;

public class ManagerOptions {
}
