/*
 * Pairs a user ID with a requested MultiUser.Role and seat index; the JSON key for the ID is
 * userId, with a lowercase d.
 */
package com.tencent.tcr.sdk.api.data;

import com.google.gson.annotations.SerializedName;

public class RoleApplyInfo {
    @SerializedName("userId")
    public String userID;
    @SerializedName("role")
    public MultiUser.Role role;
    @SerializedName("seatIndex")
    public int seatIndex;
    public RoleApplyInfo(String userID, MultiUser.Role role, int seatIndex) {
        this.userID = userID;
        this.role = role;
        this.seatIndex = seatIndex;
    }
}
