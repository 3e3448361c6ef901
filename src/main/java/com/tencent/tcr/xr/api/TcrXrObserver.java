package com.tencent.tcr.xr.api;

/**
 * 监听 XR 事件和数据
 *
 * @see TcrXrConfig.Builder#build()
 * @see TcrXrSdk#stop()
 */
public interface TcrXrObserver {

    /**
     * XR事件
     */
    enum Event {

        /**
         * 基础初始化失败
         */
        STATE_INIT_FAILURE,

        /**
         * 会话初始化成功，附带的数据为远端会话ID
         */
        STATE_INITED,

        /**
         * 连接成功
         */
        STATE_CONNECTED,

        /**
         * 重连中
         */
        STATE_RECONNECTING,

        /**
         * 连接已关闭
         */
        STATE_CLOSED,

        /**
         * 请求头戴状态（位姿）、手柄输入数据，调用 {@link TcrXrSdk#sendVrInfo(com.tencent.tcr.xr.api.bean.VrInfo)} 或 {@link TcrXrSdk#sendControllerEvent(java.util.List)}
         *
         * @see TcrXrSdk#sendVrInfo(com.tencent.tcr.xr.api.bean.VrInfo)
         * @see TcrXrSdk#sendControllerEvent(java.util.List)
         */
        REQUEST_VR_INFO,

        /**
         * 有新帧可渲染，附带的数据为 {@link VideoFrame}
         */
        ON_FRAME,
    }

    /**
     * 事件回调
     *
     * @param event {@link Event}
     * @param data  事件附带的数据
     */
    void onEvent(Event event, Object data);

}
