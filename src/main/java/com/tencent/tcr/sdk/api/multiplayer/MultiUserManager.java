package com.tencent.tcr.sdk.api.multiplayer;

import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.data.MultiUser.Role;

/**
 * Error codes 101001 to 101006 form one contiguous block. A new code needs a value not already
 * used here. setMicMute takes an int flag rather than a boolean. setVolume reports its result
 * synchronously, while the other operations report through AsyncCallback.
 */
public interface MultiUserManager {

    /**
     * 无效的座位号
     */
    int MULTI_PLAYER_INVALID_SEAT_INDEX = 101001;
    /**
     * 没有权限
     */
    int MULTI_PLAYER_NO_AUTHORIZED = 101002;
    /**
     * 没有角色
     */
    int MULTI_PLAYER_NO_SUCH_ROLE = 101003;
    /**
     * 没有该用户
     */
    int MULTI_PLAYER_NO_SUCH_USER = 101004;
    /**
     * 座位分配失败
     */
    int MULTI_PLAYER_ASSIGN_SEAT_FAILED = 101005;
    /**
     * 房主修改请求,忽略
     */
    int MULTI_PLAYER_IGNORED_HOST_SUBMIT = 101006;

    /**
     * 更换座位
     *
     * @param userIdA   用户 A
     * @param roleA     用户A的角色
     * @param seatIndex 座位号
     * @param callBack  更换操作的回调
     */
    void changeSeat(String userIdA, Role roleA, int seatIndex, AsyncCallback<Void> callBack);

    /**
     * 申请更换座位
     *
     * @param userIdA   用户ID
     * @param roleA     用户A的角色
     * @param seatIndex 座位号
     * @param callBack  申请操作的回调
     */
    void applyChangeSeat(String userIdA, Role roleA, int seatIndex, AsyncCallback<Void> callBack);

    /**
     * 设置音频静音状态
     *
     * @param userID   用户ID
     * @param isMute   是否静音
     * @param callBack 设置音频静音状态的回调
     */
    void setMicMute(String userID, int isMute, AsyncCallback<Void> callBack);

    /**
     * 调节指定用户的音量大小
     *
     * @param userID 用户ID
     * @param value  音量值
     * @return 是否设置成功
     */
    boolean setVolume(String userID, float value);

    /**
     * 同步房间信息
     */
    void syncRoomInfo();


    /**
     * 设置用户座位变更的回调
     *
     * @param callBack 设置用户座位变更的回调
     */
    void setMultiUserListener(SeatsListener callBack);
}
