/*
 * Request params; add returns the map for chaining, and WebService sends it as JSON.
 */
package com.zenradex.core.web;

import java.util.HashMap;

public class ParamMap extends HashMap<String, Object> {

    public static ParamMap create() {
        return new ParamMap();
    }

    public ParamMap add(String key, Object value) {
        put(key, value);
        return this;
    }
}
