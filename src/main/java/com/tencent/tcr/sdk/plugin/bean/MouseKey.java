/*
 * Mouse button or wheel event. Unlike the other events, its type is the key name itself, and its
 * only extra field is down.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class MouseKey extends EventBase {

    @SerializedName("down")
    public boolean down;

    /**
     * The key name is the event type, e.g. "mouseleft" or "mousescroll"; for the wheel, down
     * carries the direction (true = up).
     */
    public MouseKey(String key, boolean down) {
        super(key);
        this.down = down;
    }
}
