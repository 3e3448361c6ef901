/*
 * Gson-serialized request to move a user into a seat with a target role. The type field is preset,
 * so every instance serializes as a submit_seat_change message. equals and hashCode use the same
 * three fields, so instances can serve as set or map keys.
 */
package com.tencent.tcr.sdk.plugin.bean;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class ApplySeatChangeAck {

    @SerializedName("type")
    public String type = "submit_seat_change";

    @SerializedName("to_role")
    public String role;

    @SerializedName("user_id")
    public String userID;

    @SerializedName("seat_index")
    public int    seatIndex;

    public ApplySeatChangeAck(String userID, String role, int seatIndex) {
        this.userID = userID;
        this.role = role;
        this.seatIndex = seatIndex;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        ApplySeatChangeAck that = (ApplySeatChangeAck) obj;
        // Both userID and role must be non-null on this side, or the equals calls throw.
        return this.seatIndex == that.seatIndex
                && this.userID.equals(that.userID)
                && this.role.equals(that.role);
    }

    @Override
    public int hashCode() {
        // Summing the two string hashes and the seat index keeps the hash consistent with equals:
        // equal objects always give equal sums.
        return userID.hashCode() + role.hashCode() + seatIndex;
    }
}
