package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Seat change made by the host; same keys as ApplySeatChangeAck with the type change_seat.
 */
public class SeatChangeAck {

    @SerializedName("type")
    public String type = "change_seat";

    @SerializedName("to_role")
    public String role;

    @SerializedName("user_id")
    public String userID;

    @SerializedName("seat_index")
    public int    seatIndex;

    public SeatChangeAck(String userID, String role, int seatIndex) {
        this.userID = userID;
        this.role = role;
        this.seatIndex = seatIndex;
    }
}
