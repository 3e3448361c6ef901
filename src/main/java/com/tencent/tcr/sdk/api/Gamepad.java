package com.tencent.tcr.sdk.api;

import androidx.annotation.NonNull;

/**
 * 手柄操作
 */
public interface Gamepad {
    /**
     * 代表手柄特定键的类型
     */
    enum KeyType {
        /**
         * Each key overrides toString with a lowercase name, so LS prints as "axisleft" and LT as
         * "lt". Editing these strings changes the text a key turns into; renaming a constant does
         * not.
         */
        LS {@Override public @NonNull String toString() { return "axisleft"; } },
        RS {@Override public @NonNull String toString() { return "axisright"; } },
        LT {@Override public @NonNull String toString() { return "lt"; } },
        RT {@Override public @NonNull String toString() { return "rt"; } },
    }

    /**
     * 手柄模拟摇杆动作事件
     *
     * @param keyType 摇杆类型
     * @param xAxisMax 横坐标轴值
     * @param yAxisMax 纵坐标轴值
     */
    void onGamepadStick(final KeyType keyType, final int xAxisMax, final int yAxisMax);

    /**
     * 手柄模拟扳机动作事件
     *
     * @param keyType 扳机类型
     * @param pressDepth 扳机按压深度
     * @param isAction ACTION_DOWN(true) ACTION_UP(false)
     */
    void onGamepadTrigger(final KeyType keyType, final int pressDepth, final boolean isAction);

    /**
     * 手柄键位事件
     *
     * @param keyCode 键位码
     * @param isAction ACTION_DOWN(true) ACTION_UP(false)
     */
    void onGamepadKey(final int keyCode, final boolean isAction);

    /**
     * 连接手柄
     */
    void connectGamepad();

    /**
     * 断开手柄连接，不再处理手柄事件
     */
    void disconnectGamepad();
}
