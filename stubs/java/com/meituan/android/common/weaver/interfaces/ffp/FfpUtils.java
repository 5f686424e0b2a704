/*
 * Stand-in for the weaver core's page-load helpers (an outside library).
 */
package com.meituan.android.common.weaver.interfaces.ffp;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FfpUtils {
    private static final long ZERO_TIME_MILLIS = System.currentTimeMillis();

    /**
     * Nested objects become maps too. Null gives null.
     */
    public static Map<String, Object> toMap(JSONObject object) {
        if (object == null) return null;
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
        }
        return map;
    }

    /**
     * The wall-clock time at which measuring began in this process, in ms.
     */
    public static long zeroTimeMillis() {
        return ZERO_TIME_MILLIS;
    }
}
