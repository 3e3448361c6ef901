/*
 * Both helpers pick the SharedPreferences accessor from an instanceof chain on the runtime class,
 * so a key should be read with a default of the same type it was put with.
 */
package com.tencent.tcr.micro.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Values in the default shared preferences, typed by the default (get) or the value (put):
 * Integer, Long, Float, Boolean or String.
 */
public class SharedPreferenceUtils {

    /**
     * Returns the stored value, or def when the key is absent.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String key, T def) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Object value;
        if (def instanceof Integer) {
            value = sp.getInt(key, (Integer) def);
        } else if (def instanceof Long) {
            value = sp.getLong(key, (Long) def);
        } else if (def instanceof Float) {
            value = sp.getFloat(key, (Float) def);
        } else if (def instanceof Boolean) {
            value = sp.getBoolean(key, (Boolean) def);
        } else {
            // A null def lands here, so get with a null default reads a String; for example
            // get(ctx, "k", null) returns the stored string or null.
            value = sp.getString(key, def == null ? null : def.toString());
        }
        return (T) value;
    }

    /**
     * Stores the value; any other type is stored as its string.
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // A null value reaches putString as null, which SharedPreferences treats as removing
            // the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply writes to disk asynchronously and reports no failure; the in-memory value is
        // visible to get at once.
        editor.apply();
    }
}
