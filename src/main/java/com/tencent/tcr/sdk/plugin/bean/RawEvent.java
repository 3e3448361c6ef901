/*
 * Gson target for an input event with a type string and an integer key.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class RawEvent {

    @SerializedName("type")
    public String type;

    @SerializedName("key")
    public int key;


    public boolean hasKey() {
        // True only for the types keyboard and gamepadkey. A null type gives false, because the
        // string literal is the receiver of equals.
        return isKeyBoard() || isGamePadKey();
    }

    public boolean isKeyBoard() {
        return "keyboard".equals(type);
    }

    public boolean isGamePadKey() {
        return "gamepadkey".equals(type);
    }
}
