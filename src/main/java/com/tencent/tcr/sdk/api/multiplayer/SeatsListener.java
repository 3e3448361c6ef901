package com.tencent.tcr.sdk.api.multiplayer;

import com.tencent.tcr.sdk.api.data.MultiUser;

import java.util.List;

/**
 * 座位变更的回调
 */
public interface SeatsListener {
    /**
     * 有用户申请更换角色或座位
     *
     * @param userId    申请的用户ID
     * @param role      申请的角色
     * @param seatIndex 申请的座位号
     */
    void onRoleApplied(String userId, MultiUser.Role role, int seatIndex);

    /**
     * 座位信息变更
     *
     * @param userId     当前用户ID
     * @param players    玩家列表
     * @param viewers    观众列表
     * @param maxPlayers 最大玩家数
     * @param playerLeft 剩余玩家座位数
     */
    void onSeatChanged(String userId, List<MultiUser> players, List<MultiUser> viewers, int maxPlayers, int playerLeft);
}
