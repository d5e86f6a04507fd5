package com.zalrevio.core.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * Each key with its value as a string; an empty map for null.
     */
    public static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns numbers and nested objects into text; JSON null becomes "null".
                map.put(key, json.optString(key));
            }
        }
        // A HashMap keeps no key order.
        return map;
    }
}
