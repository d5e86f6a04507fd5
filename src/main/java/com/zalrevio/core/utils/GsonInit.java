/*
 * Each method works through one shared Gson. The org.json overloads go through toString, and the
 * toJSON methods serialise with Gson and then re-parse with org.json.
 */
package com.zalrevio.core.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson helpers. Like Gson itself, a null input gives null; bad JSON throws JsonSyntaxException.
 */
public final class GsonInit {
    /**
     * Gson instances are thread-safe, so one serves all callers.
     */
    private static final Gson GSON = new Gson();

    private GsonInit() {
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }

    public static <T> T fromJson(JSONObject json, Class<T> cls) {
        return fromJson(json == null ? null : json.toString(), cls);
    }

    /**
     * The list is a mutable ArrayList.
     */
    public static <T> List<T> toList(String json, Class<T> cls) {
        // getParameterized builds ArrayList<cls> at runtime because a class literal cannot carry
        // the element type; "[{…}]" with User.class gives ArrayList<User>.
        return GSON.fromJson(json, TypeToken.getParameterized(ArrayList.class, cls).getType());
    }

    public static <T> List<T> toList(JSONArray array, Class<T> cls) {
        return toList(array == null ? null : array.toString(), cls);
    }

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    public static JSONObject toJSONObject(Object obj) throws JSONException {
        // Throws JSONException when obj serialises to something other than an object, such as a
        // list or a string.
        return new JSONObject(toJson(obj));
    }

    public static JSONArray toJSONArray(Object obj) throws JSONException {
        return new JSONArray(toJson(obj));
    }
}
