/*
 * Numeric codes for session states, reasons, results and event levels, all public static final
 * longs. State values are not unique: stateReady shares 1 with stateStarting, and statePaused
 * shares 2 with stateConnected. A bare number therefore cannot tell those states apart without
 * knowing which group it came from.
 */
package com.tencent.tcr.sdk.plugin.constant;

public class StatusCodes {

    // 定义状态
    public static final long stateIdle = 0;
    public static final long stateStarting = 1;
    public static final long stateConnected = 2;
    public static final long stateReady = 1;
    public static final long statePaused = 2;
    public static final long stateResumed = 3;
    public static final long stateStopping = 4;
    public static final long stateError = 9;

    // Reason codes
    public static final long reasonNone = 0;
    public static final long reasonTimeout = 1;
    public static final long reasonClosed = 2;

    // Result codes
    public static final long resultNone = 0;
    public static final long resultSuccess = 1;

    // 定义事件
    public static final long levelInfo = 1;
    public static final long levelWarn = 2;
    public static final long levelError = 3;

}
