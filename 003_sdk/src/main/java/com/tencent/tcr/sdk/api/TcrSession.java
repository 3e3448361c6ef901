package com.tencent.tcr.sdk.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.tcr.sdk.api.constants.DeviceMode;
import com.tencent.tcr.sdk.api.datachannel.DataChannel;
import com.tencent.tcr.sdk.api.datachannel.DataChannelListener;
import com.tencent.tcr.sdk.api.multiplayer.MultiUserManager;

/**
 * TcrSession, the interface of a tcr session.
 */

public interface TcrSession {
    /**
     * Set tcr session listener, include state change and error callback, etc.
     * @param listener The callback interface pointer.
     */
    void setListener(TcrSessionListener listener);

    /**
     * Init tcr session, will get a string result as callback asynchronous.
     * @param callback The asynchronous callback interface.
     */
    void init(@NonNull AsyncCallback<String> callback);

    /**
     * Start tcr session, will get callback asynchronous.
     * @param accessToken access token for server side to authorize.
     * @param callback The asynchronous callback interface.
     */
    void start(String accessToken, @NonNull AsyncCallback<Void> callback);

    /**
     * Release tcr session.
     */
    void release();

    /**
     * Set render view for tcr session.
     * @param view The render view pointer.
     */
    void setRenderView(@Nullable TcrRenderView view);

    /**
     * Pause current streaming.
     */
    void pauseStreaming();

    /**
     * Resume current streaming.
     */
    void resumeStreaming();

    /**
     * Set stream profile of resolution and fps.
     * @param width The stream width.
     * @param height The stream height.
     * @param fps The stream fps.
     * @param callback The async callback of the return.
     */
    void setStreamProfile(int width, int height, int fps, @Nullable AsyncCallback<Void> callback);

    /**
     * Set current playing volume.
     * @param volume The target volume.
     */
    void setVolume(float volume);

    /**
     * Enable mic.
     * @param enable Whether to use mic.
     */
    void enableMic(boolean enable);

    /**
     * Enable local video which was used to support multi-user function.
     * @param enable Whether to enable local video.
     */
    void enableLocalVideo(boolean enable);

    /**
     * This can set local video's bitrate.
     * @param bitrate The video bitrate.
     */
    void setLocalVideoBitrate(int bitrate);

    /**
     * This can set local video's fps.
     * @param fps The video fps.
     */
    void setLocalVideoFps(int fps);

    /**
     * This can restart App which just like re-run it.
     */
    void restartCloudApp();

    /**
     * This can paste text to remote desktop.
     * @param text the plain text to paste
     */
    void pasteText(String text);

    /**
     * [安卓专用]设置远端桌面分辨率。
     *
     * @param widthPixels widthPixels like 1920.
     * @param heightPixels heightPixels like 1080.
     */
    void setRemoteDesktopResolution(int widthPixels, int heightPixels);

    /**
     * 获取多人接入管理类
     * @return multi user manager
     */
    MultiUserManager getMultiUserManager();

    /**
     * 获取远端键盘
     * @return keyboard
     */
    Keyboard getKeyBoard();

    /**
     * 获取远端鼠标
     * @return mouse
     */
    Mouse getMouse();

    /**
     * 获取远端手柄
     * @return gamePad
     */
    GamePad getGamePad();

    /**
     * 创建DataChannel
     * @param direction DataChannel方向
     * @param listener DataChannel的回调监听
     * @return dataChannel
     */
    DataChannel createDataChannel(int direction, @Nullable DataChannelListener listener);

    /**
     * 获取当前远端实例的待机模式
     * @return 远端实例的模式
     */
    DeviceMode getRemoteDeviceMode();

    /**
     * 是否需要在对端拉出触摸板。
     * @param enable 是否需要拉出触摸板
     */
    void mobileCmdPointer(boolean enable);
}
