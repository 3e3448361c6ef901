/*
 * Wraps the app's default SharedPreferences behind a singleton for string, boolean and int values.
 * init must run first: until then writes are logged and dropped, while reads throw
 * IllegalStateException. Writes use apply, so later reads see the new value at once while the disk
 * write happens in the background.
 */
package com.tencent.tcr.sdk.plugin.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tencent.component.utils.LogUtils;

/*

管理sp的读写, sp使用默认的文件即可

 */
public class PrefManager {
    private static final String TAG = "PrefManager";
    /**
     * Null until init runs. Each method copies it to a local before the null check, so the check
     * and the use see the same object.
     */
    private SharedPreferences prefs;

    public static PrefManager getInstance() {
        return InstanceHolder.getInstance();
    }

    private PrefManager() {
        
    }


    public void init(Context context) {
        // Uses the application context, so no Activity or other short-lived context is held.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public void putString(String key, String value) {
        SharedPreferences pref = this.prefs;
        if (pref == null) {
            LogUtils.w(TAG, "put() mPref=null k:" + key + " v:" + value);
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences pref = this.prefs;
        if (pref == null) {
            LogUtils.w(TAG, "put() mPref=null k:" + key + " v:" + value);
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void putInt(String key, int value) {
        SharedPreferences pref = this.prefs;
        if (pref == null) {
            LogUtils.w(TAG, "put() mPref=null k:" + key + " v:" + value);
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Unlike the put methods, reading before init throws instead of falling back to def.
     */
    public String getString(String key, String def) {
        SharedPreferences pref = this.prefs;
        if (pref == null) {
            throw new IllegalStateException("mPref=null");
        }
        return pref.getString(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        SharedPreferences pref = this.prefs;
        if (pref == null) {
            throw new IllegalStateException("mPref=null");
        }
        return pref.getBoolean(key, def);
    }

    public int getInt(String key, int def) {
        SharedPreferences pref = this.prefs;
        if (pref == null) {
            throw new IllegalStateException("mPref=null");
        }
        return pref.getInt(key, def);
    }



    /**
     * Same holder idiom as elsewhere: the single instance is created on the first getInstance
     * call.
     */
    public static class InstanceHolder {
        private static final PrefManager instance = new PrefManager();

        private InstanceHolder() {
        }

        public static PrefManager getInstance() {
            return instance;
        }
    }
}
