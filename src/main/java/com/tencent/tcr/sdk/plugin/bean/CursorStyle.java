/*
 * Gson-serialized event whose type is fixed to "cursor_style" by the constructor and which carries
 * one style string.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class CursorStyle extends EventBase {

    @SerializedName("style")
    public String style;

    public CursorStyle(String style) {
        super("cursor_style");
        this.style = style;
    }
}
