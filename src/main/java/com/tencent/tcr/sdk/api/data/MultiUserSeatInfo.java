/*
 * Seat snapshot for a multi-player session: a user ID, the player and viewer lists of MultiUser,
 * the total player seats and how many remain, under JSON keys equal to the field names.
 */
package com.tencent.tcr.sdk.api.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MultiUserSeatInfo{
    @SerializedName("userID")
    public String userID;
    /**
     * The constructor always replaces this null initializer with its argument, which may itself be
     * null.
     */
    @SerializedName("players")
    public List<MultiUser> players = null;
    @SerializedName("viewers")
    public List<MultiUser> viewers = null;
    @SerializedName("maxPlayerSeats")
    public int maxPlayerSeats;
    @SerializedName("playerSeatLeft")
    public int playerSeatLeft;
    public MultiUserSeatInfo(String userID, List<MultiUser> players, List<MultiUser> viewers, int maxPlayerSeats, int playerSeatLeft) {
        this.userID = userID;
        this.players = players;
        this.viewers = viewers;
        this.maxPlayerSeats = maxPlayerSeats;
        this.playerSeatLeft = playerSeatLeft;
    }
}
