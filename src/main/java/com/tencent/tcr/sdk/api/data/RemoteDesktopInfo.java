/*
 * Carries remote desktop layout: whether the cursor shows, the app window's left and top offsets,
 * and the screen size. Gson reads these from snake_case JSON keys into the m-prefixed fields.
 */
package com.tencent.tcr.sdk.api.data;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class RemoteDesktopInfo {
    /**
     * Example: the JSON {"screen_width":1920} fills mScreenWidth with 1920 through the
     * SerializedName mapping.
     */
    @SerializedName("cursor_showing")
    public boolean mCursorShowing;
    @SerializedName("app_window_left_offset")
    public int mAppWindowLeftOffset;
    @SerializedName("app_window_top_offset")
    public int mAppWindowTopOffset;
    @SerializedName("screen_width")
    public int mScreenWidth;
    @SerializedName("screen_height")
    public int mScreenHeight;

    public RemoteDesktopInfo(boolean cursorShowing, int appWindowLeftOffset, int appWindowTopOffset, int screenWidth, int screenHeight) {
        mCursorShowing = cursorShowing;
        mAppWindowLeftOffset = appWindowLeftOffset;
        mAppWindowTopOffset = appWindowTopOffset;
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
    }

    @NonNull
    @Override
    public String toString() {
        // Lists all five fields by their field names, not by their JSON keys.
        return "RemoteDesktopInfo{" +
                "mCursorShowing=" + mCursorShowing +
                ", mAppWindowLeftOffset=" + mAppWindowLeftOffset +
                ", mAppWindowTopOffset=" + mAppWindowTopOffset +
                ", mScreenWidth=" + mScreenWidth +
                ", mScreenHeight=" + mScreenHeight +
                '}';
    }
}
