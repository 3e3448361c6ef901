/*
 * Wraps one cursor show flag under the JSON key cursorShowState; toString labels the same value
 * cursorShowStatus, so log text and the JSON key differ.
 */
package com.tencent.tcr.sdk.api.data;

import com.google.gson.annotations.SerializedName;

public class CursorState {
    @SerializedName("cursorShowState")
    public boolean cursorShowState;
    public CursorState(boolean cursorShowState) {
        this.cursorShowState = cursorShowState;
    }
    @Override
    public String toString() {
        return "CursorState{" +
                "cursorShowStatus=" + cursorShowState +
                '}';
    }
}
