// Stand-in for Braze's AppboyProperties: the properties of a custom event.
package com.appboy.models.outgoing;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppboyProperties {
    public final Map<String, Object> properties = new LinkedHashMap<>();

    public AppboyProperties addProperty(String key, Object value) {
        properties.put(key, value);
        return this;
    }
}
