/*
 * Declares the contract of one streaming session, which TcrSdk.createTcrSession creates. There are
 * two flows. In the callback flow, the app calls init(callback), then start(accessToken,
 * callback), and hears about state through a TcrSessionListener. In the observer flow, a session
 * configured with an Observer inits by itself, delivers its client session in STATE_INITED, and is
 * started with start(serverSession), with progress arriving as Event values. Once connected, the
 * same object controls streaming, audio, local video, remote input devices and data channels;
 * release ends it.
 */
package com.tencent.tcr.sdk.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.tcr.sdk.api.constants.DeviceMode;
import com.tencent.tcr.sdk.api.multiplayer.MultiUserManager;

import org.twebrtc.VideoSink;

/**
 * TcrSession, the interface of a tcr session.
 */

public interface TcrSession {
    /**
     * Session events as seen by an {@link Observer}.
     */
    enum Event {
        /**
         * The client session is ready; eventData is the Base64 client session (String).
         */
        STATE_INITED,
        /**
         * The session is connected, also after a successful reconnect; eventData is null.
         */
        STATE_CONNECTED,
        /**
         * The link was lost and a reconnect starts; eventData is null.
         */
        STATE_RECONNECTING,
        /**
         * The session stopped; eventData is the reason (String, empty when released by the app).
         */
        STATE_CLOSED,
        /**
         * Statistics of the last second; eventData is a {@link com.tencent.tcr.sdk.api.data.StatsInfo}.
         */
        CLIENT_STATS,
        /**
         * No input for the idle threshold; eventData is null.
         */
        CLIENT_IDLE,
        /**
         * The remote screen changed; eventData is a {@link com.tencent.tcr.sdk.api.data.ScreenConfig}.
         */
        SCREEN_CONFIG_CHANGE,
        /**
         * A new remote cursor image; eventData is a {@link com.tencent.tcr.sdk.api.data.CursorImageInfo}.
         */
        CURSOR_IMAGE_INFO
    }

    /**
     * Session event observer, set with TcrSessionConfig.Builder.observer(). A session created with
     * an observer starts its init by itself and reports {@link Event#STATE_INITED}.
     */
    interface Observer {
        /**
         * The type of eventData depends on the event, as noted on each Event constant, so
         * implementations switch on the event before casting. It is null for STATE_CONNECTED,
         * STATE_RECONNECTING and CLIENT_IDLE.
         */
        void onEvent(Event event, Object eventData);
    }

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
     * Start tcr session; the outcome is reported to the observer ({@link Event#STATE_CONNECTED}).
     * @param serverSession the Base64 server session.
     * @return false when the server session is refused at once (session stopped, not Base64, not
     * valid), true when the connection starts.
     */
    boolean start(String serverSession);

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
     * Set a video sink that receives the remote video frames instead of a render view.
     * @param sink The video sink, null detaches the current one.
     */
    void setRenderer(@Nullable VideoSink sink);

    /**
     * Send text on a data channel declared with TcrSessionConfig.Builder.setBizChannels().
     * @param label The channel label.
     * @param data The text, sent as UTF-8.
     */
    void sendBizData(String label, String data);

    /**
     * Pause current streaming.
     */
    void pauseStreaming();

    /**
     * Resume current streaming.
     */
    void resumeStreaming();

    /**
     * Set stream profile of fps and bitrate range.
     * @param fps The stream fps, 10 to 60.
     * @param minBitrate The minimum bitrate in Kbps.
     * @param maxBitrate The maximum bitrate in Kbps, 1000 to 15000.
     * @param callback The async callback of the return.
     */
    void setStreamProfile(int fps, int minBitrate, int maxBitrate, @Nullable AsyncCallback<Void> callback);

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
    Gamepad getGamePad();

    /**
     * 创建DataChannel
     * @param port 云端应用的端口，也是通道ID
     * @param listener DataChannel的回调监听
     * @return dataChannel
     */
    CustomDataChannel createDataChannel(int port, @Nullable CustomDataChannel.Observer listener);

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
