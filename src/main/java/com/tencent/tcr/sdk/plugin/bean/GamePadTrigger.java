/*
 * Gamepad trigger event of a caller-chosen type: an integer value and a down flag, serialized as
 * "value" and "down".
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class GamePadTrigger extends EventBase {

    @SerializedName("value")
    public int value;

    @SerializedName("down")
    public boolean down;

    public GamePadTrigger(String type, int value, boolean down) {
        super(type);
        this.value = value;
        this.down = down;
    }
}
