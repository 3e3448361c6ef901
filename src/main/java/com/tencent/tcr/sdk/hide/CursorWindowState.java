/*
 * Holds a snapshot of cursor visibility, the app window's left and top offsets and the screen
 * size, and turns it into JSON text. The constructor sets all five public fields, and callers may
 * also write them directly.
 */
package com.tencent.tcr.sdk.hide;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.tencent.tcr.utils.GsonUtils;

public class CursorWindowState {
    /**
     * The SerializedName annotations choose the JSON keys, so Gson writes "cursor_showing" rather
     * than the Java field name.
     */
    @SerializedName("cursor_showing")
    public boolean cursorShowing;
    @SerializedName("app_window_left_offset")
    public int appWindowLeftOffset;
    @SerializedName("app_window_top_offset")
    public int appWindowTopOffset;
    @SerializedName("screen_width")
    public int screenWidth;
    @SerializedName("screen_height")
    public int screenHeight;

    public CursorWindowState(boolean cursorShowing, int appWindowLeftOffset, int appWindowTopOffset,
                             int screenWidth, int screenHeight) {
        this.cursorShowing = cursorShowing;
        this.appWindowLeftOffset = appWindowLeftOffset;
        this.appWindowTopOffset = appWindowTopOffset;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    @NonNull
    @Override
    public String toString() {
        // Serializes through the shared Gson instance, so the text is JSON keyed by the names
        // above.
        return GsonUtils.getGson().toJson(this);
    }
}
