/*
 * Keeps one shared Gson instance and wraps its parsing so that callers get null instead of an
 * exception for null or unparseable input.
 */
package com.tencent.tcr.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

/**
 * One Gson for the SDK (Gson is thread-safe).
 */
public class GsonUtils {

    /**
     * Built with default settings: no pretty printing, null fields omitted, and JSON keys equal to
     * the Java field names.
     */
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }

    /**
     * Returns null for null or malformed JSON, or JSON that does not fit the class.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            // JsonSyntaxException, thrown for malformed text or mismatched types, is a subclass of
            // JsonParseException, so it is caught here.
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Same as {@link #fromJson(String, Class)} for an already parsed tree.
     */
    public static <T> T fromJson(JsonElement json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
