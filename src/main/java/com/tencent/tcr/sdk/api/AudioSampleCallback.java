package com.tencent.tcr.sdk.api;

/**
 * 音频数据回调，获取播放的 PCM 数据
 */
public interface AudioSampleCallback {
    /**
     * 音频格式，首次回调音频数据之前调用
     *
     * @param audioFormat   音频编码格式，如 AudioFormat.ENCODING_PCM_16BIT
     * @param channelConfig 声道配置，如 AudioFormat.CHANNEL_OUT_STEREO
     * @param sampleRate    采样率
     */
    void onAudioFormat(int audioFormat, int channelConfig, int sampleRate);

    /**
     * 一段播放的音频数据，只在函数体中可用
     *
     * @param data   数据
     * @param offset 起始位置
     * @param size   长度
     */
    void onAudioData(byte[] data, int offset, int size);
}
