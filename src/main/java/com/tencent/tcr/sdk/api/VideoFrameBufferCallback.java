/*
 * Callback an app implements to render decoded video itself. It receives each decoded frame, whose
 * buffer is valid only during the call, and the decoder's output format.
 */
package com.tencent.tcr.sdk.api;

import java.nio.ByteBuffer;

/**
 * 解码后视频数据回调接口，需要自渲染的场景请使用
 */
public interface VideoFrameBufferCallback {
    /**
     * 视频解码后的一帧数据。<br/>
     * 数据只在当前函数体中可用，函数返回后数据将会被回收。
     * @param buffer   视频帧数据
     * @param degree   视频旋转方向
     * @param width    视频宽度
     * @param height   视频高度
     */
    void onVideoBufferCallback(ByteBuffer buffer, int degree, int width, long height);

    void onMediaCodecFormat(String format, int width, int height);
}
