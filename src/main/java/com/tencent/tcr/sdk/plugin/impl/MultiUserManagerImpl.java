/*
 * Provides the multiplayer seat and mic operations of a cloud session. changeSeat, applyChangeSeat
 * and setMicMute check their arguments, send a JSON request through the session's ackSend, parse
 * the reply with Gson into SeatResponse or MicStatusResponse, and turn a nonzero code into an SDK
 * error through seatErrorFor or micErrorFor. Incoming JSON travels the other way:
 * onSubmitSeatChange and onSyncSeatInfo parse it and hand the result to the SeatsListener set
 * through setMultiUserListener. onSyncSeatInfo also applies this user's own mic state to the
 * session before the listener sees the snapshot. setMicMute checks the session's server session
 * for null, while the seat sync reads it directly.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.TcrCode;
import com.tencent.tcr.sdk.api.data.MultiUser;
import com.tencent.tcr.sdk.api.data.MultiUser.Role;
import com.tencent.tcr.sdk.api.multiplayer.MultiUserManager;
import com.tencent.tcr.sdk.api.multiplayer.SeatsListener;
import com.tencent.tcr.sdk.plugin.bean.ApplySeatChangeAck;
import com.tencent.tcr.sdk.plugin.bean.EventBase;
import com.tencent.tcr.utils.GsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sends seat and mic requests over the session's acknowledged channel and maps server result codes
 * to SDK codes. Every failure goes through notifyFailure, so it is logged even when the caller
 * passed no callback.
 */
public class MultiUserManagerImpl implements MultiUserManager {
    private static final String LOG_TAG = "MultiUserManagerImpl";
    @NonNull
    private final TcrSessionImpl session;
    /**
     * Null until setMultiUserListener is called. Both incoming handlers test it, so messages that
     * arrive before a listener is set are never handed to a later one.
     */
    private SeatsListener seatsListener;

    /**
     * Reply to a mic_status request. Only code 0 counts as success; micErrorFor maps the rest.
     */
    public static class MicStatusResponse {
        /**
         * These are the only codes a mic reply can carry besides success that get their own error.
         * Any other nonzero value falls through micErrorFor to the unknown error.
         */
        public static final int CODE_NOT_HOST = 1002;
        public static final int CODE_NO_SUCH_USER = 1004;
        public static final int CODE_SUCCESS = 0;
        /**
         * Gson leaves an int at 0 when its key is absent, so a reply without a code field is read
         * as CODE_SUCCESS.
         */
        @SerializedName("code")
        public int code;
        @SerializedName("status")
        public int status;
        @SerializedName("type")
        public String type;
        @SerializedName("user_id")
        public String userId;

        /**
         * Only Gson creates this, from reply JSON; the private constructor stops other classes
         * from building one with new.
         */
        private MicStatusResponse() {
        }

        @Override
        @NonNull
        public String toString() {
            return "MicStatusResp{type='" + this.type + '\'' + ", code=" + this.code + ", micStatus=" + this.status + ", userId='" + this.userId + '\'' + '}';
        }
    }

    /**
     * The type is fixed to "mic_status". setMicMute only builds this after checking that status is
     * 0, 1 or 2.
     */
    public static class MicStatusRequest {
        @SerializedName("status")
        public int status;
        @SerializedName("type")
        public String type = "mic_status";
        @SerializedName("user_id")
        public String userId;

        /**
         * Takes the status before the user id and checks neither; setMicMute validates both before
         * calling it.
         */
        public MicStatusRequest(int status, String userId) {
            this.status = status;
            this.userId = userId;
        }
    }

    /**
     * Pushed when a user applies for a seat. toRole is compared with Role.PLAYER.toString(), and
     * any other value is treated as a viewer.
     */
    public static class SeatChangeNotice {
        /**
         * Passed to onRoleApplied unchanged; no range check is made on the index in this class.
         */
        @SerializedName("seat_index")
        public int seatIndex;
        @SerializedName("to_role")
        public String toRole;
        @SerializedName("type")
        public String type;
        @SerializedName("user_id")
        public String userId;

        private SeatChangeNotice() {
        }
    }

    /**
     * Reply shape shared by changeSeat and applyChangeSeat. Only code is read, and as with the mic
     * reply, a missing code parses as 0 and counts as success.
     */
    public static class SeatResponse {
        /**
         * 1006 has a constant but no case in seatErrorFor, so it reaches the caller as the unknown
         * error.
         */
        public static final int CODE_HOST_APPLY = 1007;
        public static final int CODE_INVALID_SEAT = 1001;
        public static final int CODE_NOT_HOST = 1002;
        public static final int CODE_NO_SUCH_ROLE = 1003;
        public static final int CODE_NO_SUCH_USER = 1004;
        public static final int CODE_RESERVED = 1006;
        public static final int CODE_SEAT_FAILED = 1005;
        public static final int CODE_SUCCESS = 0;
        @SerializedName("code")
        public int code;
        @SerializedName("type")
        public String type;

        private SeatResponse() {
        }
    }

    /**
     * Seat snapshot from the server. players and viewers may be absent from the JSON;
     * onSyncSeatInfo copies them into fresh lists and uses an empty list when one is missing.
     */
    public static class SeatsSyncInfo {
        /**
         * maxPlayers and playerLeft go to onSeatChanged exactly as parsed, so a missing key
         * arrives as 0.
         */
        @SerializedName("max_players")
        public int maxPlayers;
        @SerializedName("player_left")
        public int playerLeft;
        @SerializedName("players")
        public List<MultiUser> players;
        @SerializedName("type")
        public String type;
        @SerializedName("viewers")
        public List<MultiUser> viewers;

        private SeatsSyncInfo() {
        }
    }

    /**
     * Every request, every mic change and every volume change in this class goes through this
     * session.
     */
    public MultiUserManagerImpl(@NonNull TcrSessionImpl session) {
        this.session = session;
    }

    /**
     * Server codes 1001 to 1005 map to the SDK code plus 100000, for example 1003 becomes 101003.
     * 1007 maps to 101006. Any code without a case, including 1006, becomes 100012.
     */
    @NonNull
    private static Pair<Integer, String> seatErrorFor(int errorCode) {
        Pair<Integer, String> pair;
        switch (errorCode) {
            case SeatResponse.CODE_INVALID_SEAT:
                pair = new Pair<>(TcrCode.MULTI_PLAYER_INVALID_SEAT_INDEX, "Invalid seat index.");
                break;
            case SeatResponse.CODE_NOT_HOST:
                pair = new Pair<>(TcrCode.MULTI_PLAYER_NO_AUTHORIZED, "Only host user can call changeSeat().");
                break;
            case SeatResponse.CODE_NO_SUCH_ROLE:
                pair = new Pair<>(TcrCode.MULTI_PLAYER_NO_SUCH_ROLE, "No such role.");
                break;
            case SeatResponse.CODE_NO_SUCH_USER:
                pair = new Pair<>(TcrCode.MULTI_PLAYER_NO_SUCH_USER, "No such user, wrong userId.");
                break;
            case SeatResponse.CODE_SEAT_FAILED:
                pair = new Pair<>(TcrCode.MULTI_PLAYER_ASSIGN_SEAT_FAILED, "Seat assignment failed.");
                break;
            // changeSeat shares this mapping, so a 1007 reply to changeSeat is also reported as
            // the host-apply error.
            case SeatResponse.CODE_HOST_APPLY:
                pair = new Pair<>(TcrCode.MULTI_PLAYER_IGNORED_HOST_SUBMIT, "Host user can not call applyChangeSeat().");
                break;
            default:
                pair = new Pair<>(TcrCode.ERR_UNKNOWN, "Unknown error.");
                break;
        }
        return pair;
    }

    /**
     * Only 1002 and 1004 are told apart; every other nonzero code becomes 100012.
     */
    @NonNull
    private static Pair<Integer, String> micErrorFor(int errorCode) {
        Pair<Integer, String> pair;
        // Tests 1002 first, then 1004. For example, 1003 passes both tests and becomes the unknown
        // error.
        if (errorCode != MicStatusResponse.CODE_NOT_HOST) {
            if (errorCode != MicStatusResponse.CODE_NO_SUCH_USER) {
                pair = new Pair<>(TcrCode.ERR_UNKNOWN, "Unknown error.");
            } else {
                pair = new Pair<>(TcrCode.MULTI_PLAYER_NO_SUCH_USER, "No such user, wrong userId.");
            }
        } else {
            pair = new Pair<>(TcrCode.MULTI_PLAYER_NO_AUTHORIZED, "Only host user can call setMicMute() for others.");
        }
        return pair;
    }

    /**
     * Needs a started server session, because its userID is read directly. Every entry whose
     * userID equals that id is applied in turn, players first and then viewers, so the last
     * match decides the mic state.
     */
    private void applyOwnMicStatus(List<MultiUser> players, List<MultiUser> viewers) {
        // Players are added before viewers, so when this user appears in both lists the viewer
        // entry is applied last and wins.
        ArrayList<MultiUser> all = new ArrayList<>();
        all.addAll(players);
        all.addAll(viewers);
        String myUserId = this.session.getServerSession().userID;
        Iterator<MultiUser> it = all.iterator();
        while (it.hasNext()) {
            MultiUser user = it.next();
            // TextUtils.equals treats two nulls as equal, so a null own id matches entries whose
            // userID is null.
            if (TextUtils.equals(myUserId, user.userID)) {
                applyMicStatus(user.micStatus);
            }
        }
    }

    /**
     * Status 2 enables the mic, and 0 or 1 disable it. Any other value is only logged and leaves
     * the mic unchanged.
     */
    private void applyMicStatus(int status) {
        if (status == 0 || status == 1 || status == 2) {
            this.session.enableMic(status == 2);
        } else {
            LogUtils.w(LOG_TAG, "setMicStatus() error micStatus:" + status);
        }
    }

    /**
     * A Void callback receives null as its result. A null callback is skipped, and unlike a
     * failure, a success is not logged.
     */
    private static void notifySuccess(AsyncCallback<Void> callback) {
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    private static void notifyFailure(int errorCode, String message, AsyncCallback<Void> callback) {
        LogUtils.w(LOG_TAG, "notifyFailure() code=" + errorCode + " msg=" + message);
        if (callback != null) {
            callback.onFailure(errorCode, message);
        }
    }

    /**
     * Rejects an empty userId, a null role or a negative index without sending, reporting
     * ERR_INVALID_PARAMS at once on the calling thread; index 0 is accepted. The role is sent as
     * Role.toString(), the same form onSubmitSeatChange compares against.
     */
    @Override
    public void changeSeat(String userId, Role targetRole, int targetPlayerIndex, final AsyncCallback<Void> callback) {
        LogUtils.i(LOG_TAG, "changeSeat() userId:" + userId + " targetRole:" + targetRole + " targetPlayerIndex:" + targetPlayerIndex);
        if (!TextUtils.isEmpty(userId) && targetRole != null && targetPlayerIndex >= 0) {
            ApplySeatChangeAck seatChange = new ApplySeatChangeAck(userId, targetRole.toString(), targetPlayerIndex);
            // Overriding the type is what sets this request apart from applyChangeSeat, whose
            // request keeps the type that ApplySeatChangeAck sets itself.
            seatChange.type = "change_seat";
            // The outcome arrives later through onResponse or onTimeout, and each of these ends in
            // exactly one notifySuccess or notifyFailure call.
            this.session.ackSend(seatChange, new TcrSessionImpl.SendCallback() {
                @Override
                public void onResponse(String rsp, String request) {
                    SeatResponse result = GsonUtils.fromJson(rsp, SeatResponse.class);
                    // A reply that Gson cannot turn into a SeatResponse is reported as
                    // ERR_INTERNAL_ERROR and never reaches the code mapping.
                    if (result == null) {
                        LogUtils.e(MultiUserManagerImpl.LOG_TAG, "changeSeat() onResponse() fromJson fail.");
                        notifyFailure(TcrCode.ERR_INTERNAL_ERROR, "changeSeat() rsp parse fail.", callback);
                        return;
                    }
                    int code = result.code;
                    if (code == SeatResponse.CODE_SUCCESS) {
                        notifySuccess(callback);
                        return;
                    }
                    // Example: a reply of {"code":1001} yields MULTI_PLAYER_INVALID_SEAT_INDEX
                    // with the message "Invalid seat index.".
                    Pair<Integer, String> error = seatErrorFor(code);
                    notifyFailure(error.first, error.second, callback);
                }

                @Override
                public void onTimeout() {
                    notifyFailure(TcrCode.ERR_TIMEOUT, "changeSeat() timeout.", callback);
                }
            });
        } else {
            notifyFailure(TcrCode.ERR_INVALID_PARAMS, "changeSeat() invalid params.", callback);
        }
    }

    /**
     * Uses the same checks, reply handling and error mapping as changeSeat. The only difference is
     * the request type, which is not overridden here.
     */
    @Override
    public void applyChangeSeat(String userId, Role targetRole, int targetPlayerIndex, final AsyncCallback<Void> callback) {
        LogUtils.i(LOG_TAG, "applyChangeSeat() userId:" + userId + " targetRole:" + targetRole + " targetPlayerIndex:" + targetPlayerIndex);
        if (!TextUtils.isEmpty(userId) && targetRole != null && targetPlayerIndex >= 0) {
            ApplySeatChangeAck request = new ApplySeatChangeAck(userId, targetRole.toString(), targetPlayerIndex);
            this.session.ackSend(request, new TcrSessionImpl.SendCallback() {
                @Override
                public void onResponse(String rsp, String request) {
                    SeatResponse result = GsonUtils.fromJson(rsp, SeatResponse.class);
                    if (result == null) {
                        LogUtils.e(MultiUserManagerImpl.LOG_TAG, "applyChangeSeat() onResponse() fromJson fail.");
                        notifyFailure(TcrCode.ERR_INTERNAL_ERROR, "applyChangeSeat() rsp parse fail.", callback);
                        return;
                    }
                    int code = result.code;
                    if (code == SeatResponse.CODE_SUCCESS) {
                        notifySuccess(callback);
                        return;
                    }
                    Pair<Integer, String> error = seatErrorFor(code);
                    notifyFailure(error.first, error.second, callback);
                }

                @Override
                public void onTimeout() {
                    notifyFailure(TcrCode.ERR_TIMEOUT, "applyChangeSeat() timeout.", callback);
                }
            });
        } else {
            notifyFailure(TcrCode.ERR_INVALID_PARAMS, "applyChangeSeat() invalid params.", callback);
        }
    }

    /**
     * Accepts only a non-empty userId and a status of 0, 1 or 2, then needs a started server
     * session, otherwise it reports ERR_STATE_ILLEGAL without sending. A success reply does not
     * change the local mic; in this class that happens only in onSyncSeatInfo, when a snapshot
     * lists this user.
     */
    @Override
    public void setMicMute(final String userId, final int micStatus, final AsyncCallback<Void> callback) {
        LogUtils.i(LOG_TAG, "setMicMute userID:" + userId + " micStatus:" + micStatus);
        if (!TextUtils.isEmpty(userId) && (micStatus == 0 || micStatus == 1 || micStatus == 2)) {
            if (this.session.getServerSession() == null) {
                notifyFailure(TcrCode.ERR_STATE_ILLEGAL, "session not started.", callback);
                return;
            }
            MicStatusRequest request = new MicStatusRequest(micStatus, userId);
            this.session.ackSend(request, new TcrSessionImpl.SendCallback() {
                @Override
                public void onResponse(String rsp, String request) {
                    // userId and micStatus are captured from the final parameters, so this log
                    // line pairs the raw reply with what was asked.
                    LogUtils.d(MultiUserManagerImpl.LOG_TAG, userId + " setMicMute to " + micStatus + " result:" + rsp);
                    MicStatusResponse result = GsonUtils.fromJson(rsp, MicStatusResponse.class);
                    if (result == null) {
                        LogUtils.e(MultiUserManagerImpl.LOG_TAG, "setMicMute() onResponse() fromJson fail.");
                        notifyFailure(TcrCode.ERR_INTERNAL_ERROR, "setMicMute() rsp parse fail.", callback);
                        return;
                    }
                    int code = result.code;
                    if (code == MicStatusResponse.CODE_SUCCESS) {
                        notifySuccess(callback);
                        return;
                    }
                    // Example: code 1002 becomes MULTI_PLAYER_NO_AUTHORIZED, the error for a
                    // non-host that sets another user's mic.
                    Pair<Integer, String> error = micErrorFor(code);
                    notifyFailure(error.first, error.second, callback);
                }

                @Override
                public void onTimeout() {
                    notifyFailure(TcrCode.ERR_TIMEOUT, "set mic status timeout.", callback);
                }
            });
        } else {
            notifyFailure(TcrCode.ERR_INVALID_PARAMS, "setMicMute() invalid param", callback);
        }
    }

    /**
     * Nothing is checked here; the result is whatever the session returns.
     */
    @Override
    public boolean setVolume(String userId, float volume) {
        return this.session.setVolume(userId, volume);
    }

    /**
     * Passes no callback, so nothing is reported back through this method.
     */
    @Override
    public void syncRoomInfo() {
        EventBase msg = new EventBase("sync_seats");
        this.session.ackSend(msg, null);
    }

    @Override
    public void setMultiUserListener(SeatsListener listener) {
        // Replaces any earlier listener. Passing null stops delivery from both incoming handlers.
        this.seatsListener = listener;
    }

    /**
     * A notice that cannot be parsed is only logged. With no listener set, the notice is dropped.
     */
    public void onSubmitSeatChange(String json) {
        LogUtils.d(LOG_TAG, "onSubmitSeatChange:" + json);
        // Example: user_id "u1", seat_index 1 and a to_role equal to Role.PLAYER.toString() give
        // onRoleApplied("u1", PLAYER, 1); any other to_role string gives VIEWER.
        SeatChangeNotice notice = GsonUtils.fromJson(json, SeatChangeNotice.class);
        if (notice == null) {
            LogUtils.e(LOG_TAG, "onSubmitSeatChange() fromJson fail.");
        } else if (this.seatsListener != null) {
            this.seatsListener.onRoleApplied(notice.userId, notice.toRole.equals(Role.PLAYER.toString()) ? Role.PLAYER : Role.VIEWER, notice.seatIndex);
        }
    }

    /**
     * Parses a seat snapshot, applies this user's mic state from it, then passes the lists to
     * onSeatChanged with this user's id. On a parse failure it only logs a warning, so the mic
     * state stays as it was and the listener is not called.
     */
    public void onSyncSeatInfo(String json) {
        LogUtils.i(LOG_TAG, "onSyncSeatInfo:" + json);
        SeatsSyncInfo seatsInfo = GsonUtils.fromJson(json, SeatsSyncInfo.class);
        if (seatsInfo == null) {
            LogUtils.w(LOG_TAG, "onSyncSeatInfo() fromJson fail.");
            return;
        }
        // The listener gets new lists rather than the parsed object's own, and a missing list
        // becomes an empty one.
        List<MultiUser> viewers = new ArrayList<>();
        if (seatsInfo.viewers != null) {
            viewers.addAll(seatsInfo.viewers);
        }
        List<MultiUser> players = new ArrayList<>();
        if (seatsInfo.players != null) {
            players.addAll(seatsInfo.players);
        }
        // The local mic state is applied before the listener is notified, and it is applied even
        // when no listener is set.
        applyOwnMicStatus(players, viewers);
        if (this.seatsListener != null) {
            // The user id is read from the server session again here; it is the same value
            // applyOwnMicStatus compared against.
            this.seatsListener.onSeatChanged(this.session.getServerSession().userID, players, viewers, seatsInfo.maxPlayers, seatsInfo.playerLeft);
        }
    }
}
