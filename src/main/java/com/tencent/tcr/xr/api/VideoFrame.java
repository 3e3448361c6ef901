/*
 * Carries one decoded frame to the app together with the texture it was drawn into and the pose,
 * app data, field of view and latency that went with it. All fields are final and set once by the
 * constructor, which stores the references it is given and copies none of them.
 */
package com.tencent.tcr.xr.api;

import com.tencent.tcr.xr.api.bean.math.Fov;
import com.tencent.tcr.xr.api.bean.math.Pose;
import com.tencent.tcr.xr.hide.graphics.Texture;

/**
 * A decoded frame together with the pose it was rendered for, delivered with
 * {@link TcrXrObserver.Event#ON_FRAME} on the decoder thread, and the texture the SDK drew it into
 * there.
 */
public class VideoFrame {

    /**
     * 解码后的视频帧
     */
    public final org.twebrtc.VideoFrame frame;

    /**
     * 该帧绘制成的纹理：开启FFR时为还原后的双眼画面（2 x targetWidth, targetHeight），否则为帧本身的大小。
     * 纹理归SDK所有，下一帧会覆盖它，APP不可释放
     */
    public final Texture texture;

    /**
     * 云端渲染该帧所用的位姿（APP经sendVrInfo发送的位姿）
     */
    public final Pose pose;

    /**
     * 该位姿发送时APP附带的数据（VrInfo#getAssociateData）
     */
    public final Object associateData;

    /**
     * 左右眼fov（开启宽视野时为扩大后的值）
     */
    public final Fov leftFov;
    public final Fov rightFov;

    /**
     * 从发送该位姿到收到该帧的耗时，单位毫秒
     */
    public final long timeCostMs;

    /**
     * Arguments are stored as given, with no null checks, so a field is null whenever its argument
     * was.
     */
    public VideoFrame(org.twebrtc.VideoFrame frame, Texture texture, Pose pose, Object associateData, Fov leftFov, Fov rightFov,
            long timeCostMs) {
        this.frame = frame;
        this.texture = texture;
        this.pose = pose;
        this.associateData = associateData;
        this.leftFov = leftFov;
        this.rightFov = rightFov;
        this.timeCostMs = timeCostMs;
    }
}
