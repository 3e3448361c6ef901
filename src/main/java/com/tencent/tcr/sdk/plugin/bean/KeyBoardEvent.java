/*
 * Keyboard event of a caller-chosen type: an integer key code, the press state and a caps mode,
 * each written by Gson under its own JSON key.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class KeyBoardEvent extends EventBase {

    @SerializedName("key")
    public int key;

    @SerializedName("down")
    public boolean down;

    /**
     * 0 leaves the caps state alone, 1 asks for upper case, 2 for lower case.
     */
    @SerializedName("caps")
    public int caps;

    public KeyBoardEvent(String type, int key, boolean down, int caps) {
        super(type);
        this.key = key;
        this.down = down;
        this.caps = caps;
    }
}
