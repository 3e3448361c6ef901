// Stand-in for the shared utility library com.tencent.component; only the members this project calls.
// Settings are read from Java system properties (System.setProperty / -Dkey=value) instead of the
// device's system properties, so runs and tests can set them.
package com.tencent.component.utils;

/**
 * Reads named settings.
 */
public class PropertyUtils {

    /**
     * Returns the value of the setting {@code key}, or {@code def} when it is unset or empty. Cheap
     * enough to call on every log line.
     */
    public static String getQuickly(String key, String def) {
        if (key == null || key.isEmpty()) {
            return def;
        }
        String value;
        try {
            value = System.getProperty(key);
        } catch (SecurityException e) {
            return def;
        }
        return value == null || value.isEmpty() ? def : value;
    }
}
