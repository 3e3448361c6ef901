/*
 * Gson-mapped reply to a player's seat application: user, seat index and the role assigned.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 玩家申请上麦回包
 */
public class AckGuestApplyResp {
    @SerializedName("type")
    public String type;
    @SerializedName("user_id")
    public String userID;
    @SerializedName("seat_index")
    public int seatIndex;
    @SerializedName("to_role")
    public String role;
}
