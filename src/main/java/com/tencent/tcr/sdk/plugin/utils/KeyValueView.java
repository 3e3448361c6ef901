/*
 * Shows key/value pairs as lines of text; each addInfo stores or updates one pair and rebuilds the
 * whole text.
 */
package com.tencent.tcr.sdk.plugin.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class KeyValueView extends TextLineView {
    /**
     * LinkedHashMap keeps insertion order, and a put on an existing key keeps its place, so
     * updates show in place unless the key is pending.
     */
    private final Map<String, String> lines = new LinkedHashMap<>();

    /**
     * Keys here render as the value alone, without the "key: " prefix.
     */
    private final Set<String> boldKeys = new HashSet<>();

    /**
     * Keys are never removed from this set or boldKeys, not even by clearLines.
     */
    private final Set<String> pendingKeys = new HashSet<>();

    public KeyValueView(Context context) {
        this(context, null);
    }

    public KeyValueView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyValueView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void renderLines() {
        // Pending keys are moved to the end on every render. Among themselves they follow HashSet
        // order, not insertion order. A pending key cleared by clearLines is not shown again.
        for (String key : pendingKeys) {
            if (!lines.containsKey(key)) {
                continue;
            }
            String value = lines.get(key);
            lines.remove(key);
            // Removing and putting again moves the key to the end of the map.
            lines.put(key, value);
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : lines.entrySet()) {
            String key = entry.getKey();
            if (boldKeys.contains(key)) {
                stringBuilder.append(entry.getValue()).append("\n");
            } else {
                // Plain lines end in " \n", value-only lines in "\n".
                stringBuilder.append(key).append(": ").append(entry.getValue()).append(" \n");
            }
        }

        setText(stringBuilder);
    }

    public void addInfo(String key, String value, boolean isBold, boolean pending) {
        lines.put(key, value);
        if (isBold) {
            boldKeys.add(key);
        }
        if (pending) {
            pendingKeys.add(key);
        }
        renderLines();
    }

    public void addInfo(String key, String value) {
        // Default is not bold and pending, so the line moves to the end on each render.
        addInfo(key, value, false, true);
    }

    public void clearLines() {
        lines.clear();
        setText("");
    }

}
