/*
 * Message with the fixed type "mobile_pointer" and a visible flag; the constructor sets only the
 * flag.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Shows or hides the touch pointer on an Android remote.
 */
public class MobilePointerCmd {

    @SerializedName("type")
    public String  type = "mobile_pointer";

    @SerializedName("visible")
    public boolean visible;

    public MobilePointerCmd(boolean visible) {
        this.visible = visible;
    }
}
