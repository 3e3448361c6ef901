package com.tencent.tcr.sdk.api;

/**
 * 业务错误码
 */
public interface TcrCode {
    /**
     * Codes are grouped in blocks of one thousand: 100xxx for sessions, 101xxx for multi player,
     * 102xxx for data channels and 103xxx for tcr_sdk.
     */
    int SUCCESS = 0;                            // 成功

    // region Session 通用错误码
    int ERR_TIMEOUT = 100010;                   // 连接超时 (统一的 SDK 错误码)
    int ERR_INVALID_PARAMS = 100011;            // 参数错误 (统一的 SDK 错误码)
    int ERR_UNKNOWN = 100012;                   // 未知业务错误 (统一的 SDK 错误码)
    int ERR_INTERNAL_ERROR = 100013;            // 内部错误 (统一的 SDK 错误码)
    int ERR_STATE_ILLEGAL = 100014;             // 状态非法 (统一的 SDK 错误码)
    // endregion

    // region tcr_multi_player 通用错误码
    int ERR_MULTI_PLAYER_BASE_CODE = 101000;    // 多人云游戏功能模块错误
    /**
     * Codes in a block count up from its base code plus one, so 101001 is 101000 + 1.
     */
    int MULTI_PLAYER_INVALID_SEAT_INDEX = 101001;
    int MULTI_PLAYER_NO_AUTHORIZED = 101002;
    int MULTI_PLAYER_NO_SUCH_ROLE = 101003;
    int MULTI_PLAYER_NO_SUCH_USER = 101004;
    int MULTI_PLAYER_ASSIGN_SEAT_FAILED = 101005;
    int MULTI_PLAYER_IGNORED_HOST_SUBMIT = 101006;
    // endregion

    // region tcr_data_channel 通用错误码
    int ERR_DATA_CHANNEL_BASE_CODE = 102000;    // 数据通道模块错误
    /**
     * This block starts again at its own base, 102000 + 1.
     */
    int ERR_CREATE_FAILURE = 102001;
    int ERR_CLOSED = 102002;
    // endregion

    // region tcr_sdk 通用错误码
    int ERR_TCRSDK_BASE_CODE = 103000;          // tcr_sdk 模块错误
    int ERR_PLUGIN_DO_NOT_EXIST = 103001;
    int ERR_PLUGIN_MD5_VERIFY_FAILED = 103002;
    int ERR_CREATE_DIRECTORY_FAILED = 103003;
    int ERR_EXTRACT_PLUGIN_FAILED = 103004;
    int ERR_INSTALL_PLUGIN_FAILED = 103005;
    // endregion
}
