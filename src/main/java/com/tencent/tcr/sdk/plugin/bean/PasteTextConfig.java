/*
 * Message with the fixed type "paste_text" that carries the text given to the constructor,
 * serialized by Gson.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Pastes plain text into the remote desktop.
 */
public class PasteTextConfig {

    @SerializedName("type")
    public String type = "paste_text";

    @SerializedName("text")
    public String text;

    public PasteTextConfig(String text) {
        this.text = text;
    }
}
