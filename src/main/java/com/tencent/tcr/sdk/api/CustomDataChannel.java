package com.tencent.tcr.sdk.api;

import java.nio.ByteBuffer;

/**
 * 自定义数据通道接口
 */
public interface CustomDataChannel {
    /**
     * 数据通道接收方监听器
     */
    interface Observer {
        /**
         * 连接建立
         *
         * @param channelID 此次连接的通道ID
         */
        void onConnected(final int channelID);

        /**
         * 接收到数据频道数据
         *
         * @param channelID 数据频道 ID
         * @param data 数据频道从远端接收到的数据
         */
        void onMessage(final int channelID, final ByteBuffer data);

        /**
         * 通道出现错误
         *
         * @param channelID 此次连接的通道ID
         * @param errCode 错误码
         * @param errMsg 错误描述
         */
        void onError(final int channelID, final int errCode, final String errMsg);
    }

    /**
     * 发送数据
     *
     * @param message 待发送数据
     * @return 是否发送成功
     */
    boolean send(final ByteBuffer message);

    /**
     * 关闭数据通道连接
     */
    void close();
}
