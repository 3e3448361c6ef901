/*
 * Describes one user of a multi-player session by user ID, seat index and mic status. Gson reads
 * it through the JSON keys, and Android components can pass it along as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, a string then
 * two ints, or reading back would mix them up.
 */
package com.tencent.tcr.sdk.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * 多人云游戏用户结构
 */
public class MultiUser implements Parcelable {
    /**
     * Each role's toString gives a lowercase name; for example PLAYER.toString() returns "player".
     */
    public enum Role {
        VIEWER {@Override public @NonNull String toString() { return "viewer"; } },
        PLAYER {@Override public @NonNull String toString() { return "player"; } }
    }
    /**
     * Gson fills this field from the JSON key name, not userID.
     */
    @SerializedName("name")
    public String userID;
    @SerializedName("seat_index")
    public int seatIndex;
    @SerializedName("mic_status")
    public int micStatus;

    public static final int MIC_STATUS_DISABLE = 0; // 麦克风不可用
    public static final int MIC_STATUS_OFF = 1; // 麦克风关闭
    public static final int MIC_STATUS_ON = 2;

    public MultiUser(Parcel src) {
        userID = src.readString();
        seatIndex = src.readInt();
        micStatus = src.readInt();
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        dst.writeString(userID);
        dst.writeInt(seatIndex);
        dst.writeInt(micStatus);
    }

    public static final Parcelable.Creator<MultiUser> CREATOR = new Parcelable.Creator<MultiUser>() {
        @Override
        public MultiUser createFromParcel(Parcel src) { return new MultiUser(src); }

        @Override
        public MultiUser[] newArray(int dim) { return new MultiUser[dim]; }
    };

    @Override
    public @NonNull String toString() { return "user:" + userID + " seat:" + seatIndex + " mic:" + micStatus; }
}
