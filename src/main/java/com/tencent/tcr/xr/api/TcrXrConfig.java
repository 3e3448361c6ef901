/*
 * Holds the immutable settings for one XR streaming session, built through the nested Builder. The
 * builder takes the observer, the controller name and the eye info up front, and takes the
 * resolution, FFR and wide-FOV options through chained setters. build() checks the controller name
 * and the resolution before calling the private constructor, which copies every builder field into
 * a public final field. TcrXrSdk.init reads these fields to set up the field of view, the render
 * pipeline and the remote session.
 */
package com.tencent.tcr.xr.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.tcr.xr.api.bean.EyeInfo;
import com.tencent.tcr.xr.hide.utils.XrLog;

import java.util.Locale;

/**
 * XR会话配置
 */
public class TcrXrConfig {

    private static final String TAG = "TcrXrConfig";

    /**
     * 头显双眼信息（左右眼fov、ipd）
     */
    public final EyeInfo eyeInfo;

    /**
     * 手柄设备名称
     * PICO: "pico/neo3_controller"
     * Oculus: "oculus/touch_controller"
     */
    public final String controller;

    /**
     * 云端渲染分辨率：宽度
     */
    public final int targetWidth;
    /**
     * 云端渲染分辨率：高度
     */
    public final int targetHeight;

    /**
     * 是否开启 FFR（Fixed Foveated Rendering固定注视点渲染）
     * 默认关闭
     */
    public final boolean enableFFR;

    /**
     * 是否使用宽视野
     * 默认关闭
     */
    public final boolean enableWideFov;

    /**
     * 监听 TcrXrSdk 事件和数据
     *
     * @see com.tencent.tcr.xr.api.TcrXrSdk#init(TcrXrConfig)
     * @see com.tencent.tcr.xr.api.TcrXrSdk#stop()
     */
    @NonNull
    public final TcrXrObserver observer;

    /**
     * Only Builder.build() calls this constructor, so every instance has passed the controller and
     * resolution checks.
     */
    private TcrXrConfig(Builder builder) {
        eyeInfo = builder.eyeInfo;
        controller = builder.controller;
        targetWidth = builder.targetWidth;
        targetHeight = builder.targetHeight;
        enableFFR = builder.enableFFR;
        enableWideFov = builder.enableWideFov;
        observer = builder.observer;
    }

    /**
     * The observer, the controller and the eye info are required here because the builder has no
     * setters for them; only the resolution and the two flags can be changed afterwards.
     */
    public static Builder builder(@NonNull TcrXrObserver observer, @NonNull String controller, @NonNull EyeInfo eyeInfo) {
        return new Builder(observer, controller, eyeInfo);
    }

    public static class Builder {

        private String controller = "oculus/touch_controller";
        private final EyeInfo eyeInfo;
        /**
         * The width and height stay 0 until resolution() is called, and build() rejects 0, so
         * resolution() has to be called before build().
         */
        private int targetWidth;
        private int targetHeight;
        private boolean enableFFR;
        private boolean enableWideFov = false;

        private final TcrXrObserver observer;

        private Builder(@NonNull TcrXrObserver observer, @NonNull String controller, @NonNull EyeInfo eyeInfo) {
            this.observer = observer;
            this.controller = controller;
            this.eyeInfo = eyeInfo;
        }

        /**
         * 设置渲染目标大小
         *
         * @param targetWidth  目标宽
         * @param targetHeight 目标高
         * @return builder
         */
        public Builder resolution(int targetWidth, int targetHeight) {
            // No range check is made here; build() rejects only a width or height of exactly zero.
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
            return this;
        }

        /**
         * 是否使用Fixed Foveated Rendering（固定注视点渲染）
         * 默认关闭
         *
         * @param enableFFR true时开启 false时关闭
         * @return builder
         */
        public Builder enableFFR(boolean enableFFR) {
            this.enableFFR = enableFFR;
            return this;
        }

        /**
         * 是否是用宽视野
         * 默认关闭
         * <p>
         * 关闭时，画面的垂直、水平视野范围和设备自报的一致；
         * 开启时，画面的垂直、水平各增加6°视角，即垂直、水平视野范围各增加12°。
         *
         * @param enableWideFov true时开启 false时关闭
         * @return builder
         */
        public Builder enableWideFov(boolean enableWideFov) {
            this.enableWideFov = enableWideFov;
            return this;
        }

        /**
         * A failed check returns null instead of throwing, so callers must test the result; for
         * example, "pico/neo3_controller" with resolution(0, 1080) logs the error and returns
         * null.
         */
        public TcrXrConfig build() {
            // TextUtils.equals accepts null, and only these two exact, case-sensitive strings
            // pass; any other controller name fails the build.
            if (!TextUtils.equals("pico/neo3_controller", controller) && !TextUtils.equals("oculus/touch_controller", controller)) {
                XrLog.error(TAG, String.format("controller:%s not valid!", controller));
                return null;
            }
            if (targetWidth == 0 || targetHeight == 0) {
                XrLog.error(TAG, String.format(Locale.ENGLISH, "resolution not config: [%d,%d]", targetWidth, targetHeight));
                return null;
            }
            return new TcrXrConfig(this);
        }

    }

    /**
     * TcrXrSdk.init writes this text into its log when it starts a session.
     */
    @Override
    public String toString() {
        return "TcrXrConfig{" +
                "eyeInfo=" + eyeInfo +
                ", controller='" + controller + '\'' +
                ", resolutionWidth=" + targetWidth +
                ", resolutionHeight=" + targetHeight +
                ", enableFFR=" + enableFFR +
                ", enableWideFov=" + enableWideFov +
                ", observer=" + observer +
                '}';
    }

}
