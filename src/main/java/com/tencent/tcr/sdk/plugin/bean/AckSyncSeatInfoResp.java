/*
 * Gson-mapped seat sync: viewer and player lists, how many player seats remain and the maximum
 * number of players.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;
import com.tencent.tcr.sdk.api.data.MultiUser;

import java.util.List;

public class AckSyncSeatInfoResp {
    @SerializedName("type")
    public String type;
    @SerializedName("viewers")
    public List<MultiUser> viewers;
    @SerializedName("players")
    public List<MultiUser> players;
    @SerializedName("player_left")
    public int playerLeft;
    @SerializedName("max_players")
    public int maxPlayer;
}
