/*
 * Gson-mapped cursor state message with its type, state string and a millisecond value.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class CursorStateResponse {
    @SerializedName(value = "type")
    public String type;
    @SerializedName(value = "state")
    public String state;
    @SerializedName(value = "millisecond")
    public int millisecond;

    /**
     * True only for the exact, case-sensitive string showing; a null state throws
     * NullPointerException.
     */
    public static boolean getState(String state) {
        return state.equals("showing");
    }

    @Override
    public String toString() {
        return "CursorState{" +
                "type='" + type + '\'' +
                ", state='" + state + '\'' +
                ", millisecond=" + millisecond +
                '}';
    }
}
