/*
 * Singleton that turns the video size, video rotation, render view size and scale type into a
 * rectangle for drawing the video in the view, and pushes each new rectangle to java.util.Observer
 * listeners. Each setter ignores a value equal to the current one; otherwise it stores the value
 * and recomputes. Recomputation stops without notice, keeping the old rectangle, while any input
 * is null or a size is under one pixel. Adding an observer also recomputes, so observers get the
 * current rectangle when one can be computed.
 */
package com.tencent.tcr.sdk.hide;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.ScaleType;
import com.tencent.tcr.sdk.api.VideoRotation;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * SDK客户端显示控制类
 */
public class ViewPort extends Observable {

    private static final String TAG = "ViewPort";               // logger tag

    private ScaleType scaleType = ScaleType.SCALE_ASPECT_FIT;   /// 填充缩放方式
    private VideoRotation videoRotation = VideoRotation.ROTATION_0; /// 视频的旋转角度

    private int videoWidth;  ///视频宽度
    private int videoHeight;
    private int viewWidth;   //渲染视图的宽度
    private int viewHeight;
    @Nullable
    private Rect viewPort;  /// 当前渲染视图的ViewPort

    // singleton
    public static class ViewPortHolder {
        /**
         * Created the first time ViewPortHolder is used; JVM class initialization makes this
         * happen only once, even when calls arrive on several threads at the same moment.
         */
        private static final ViewPort INSTANCE = new ViewPort();

        private ViewPortHolder() {
        }

        public static ViewPort getInstance() {
            return INSTANCE;
        }
    }

    public static ViewPort getInstance() {
        return ViewPortHolder.getInstance();
    }

    /**
     * 构造函数
     */
    private ViewPort() {
    }

    /**
     * 更新可见区域
     */
    private void updateViewPort() {
        // 校验视频旋转角度
        if (videoRotation == null) {
            LogUtils.v(TAG, "updateViewPort() mVideoRotation=null");
            return;
        }

        // 校验视频大小
        int rotatedVideoWidth;
        int rotatedVideoHeight;
        // Rotations of 0 and 180 keep the size, while 90 and 270 swap it: 1920x1080 at 90 becomes
        // 1080x1920.
        if (videoRotation.getValue() / 90 % 2 == 0) {
            rotatedVideoWidth = videoWidth;
            rotatedVideoHeight = videoHeight;
        } else {
            rotatedVideoWidth = videoHeight;
            rotatedVideoHeight = videoWidth;
        }
        if (rotatedVideoWidth < 1 || rotatedVideoHeight < 1) {
            LogUtils.v(TAG, "updateViewPort() video size < 1 ["
                    + rotatedVideoWidth + ","
                    + rotatedVideoHeight + "]");
            return;
        }

        // 校验渲染视图大小
        if (viewWidth < 1 || viewHeight < 1) {
            LogUtils.v(TAG, "updateViewPort() view size < 1 ["
                    + viewWidth + ","
                    + viewHeight + "]");
            return;
        }

        // 校验缩放类型
        if (scaleType == null) {
            LogUtils.v(TAG, "updateViewPort() mScaleType=null");
            return;
        }

        // 计算新的ViewPort
        Rect newViewPort = computeViewPort(scaleType, rotatedVideoWidth, rotatedVideoHeight, viewWidth,
                viewHeight);

        // 更新ViewPort并通知观察者
        viewPort = newViewPort;
        LogUtils.v(TAG, "updateViewPort() new ViewPort:" + viewPort);
        // Observable delivers notifyObservers only after setChanged, so without this call
        // observers would hear nothing.
        setChanged();
        notifyObservers(viewPort);
        clearChanged();
    }

    /**
     * 计算渲染可视区域
     *
     * @param scaleType   渲染比例,类型为{@link ScaleType}
     * @param videoWidth  视频宽度
     * @param videoHeight 视频高度
     * @param viewWidth   渲染窗体宽度
     * @param viewHeight  渲染窗体高度
     * @return 视频经过比例缩放后的窗体矩形(left=0, top=0, rigth=宽度, bottom=高度)
     */
    private static Rect computeViewPort(@NonNull ScaleType scaleType,
            int videoWidth, int videoHeight, int viewWidth, int viewHeight) {
        // Ratios are width over height, computed in double so the integer sizes do not truncate;
        // 1920x1080 gives 1.777.
        double videoRatio = videoWidth * 1.0 / videoHeight;
        double viewRatio = viewWidth * 1.0 / viewHeight;
        LogUtils.d(TAG, String.format(Locale.ENGLISH, "scaleType:%s video[%d,%d]:%3f "
                        + "view[%d,%d]:%3f",
                scaleType, videoWidth, videoHeight, videoRatio, viewWidth, viewHeight,
                viewRatio));
        int viewWidthScaled;
        int viewHeightScaled;
        switch (scaleType) {
            case SCALE_ASPECT_FIT:
                // FIT keeps the whole frame. A relatively wider view gets a full-height band
                // centred horizontally; otherwise the band is full-width and centred vertically.
                // For video 1920x1080 in view 1080x1920, 1080/1.777 = 607 and top = (1920-607)/2 =
                // 656, giving Rect(0, 656, 1080, 607), where right and bottom carry the width and
                // height.
                if (viewRatio > videoRatio) {
                    viewWidthScaled = (int) (videoRatio * viewHeight);
                    return new Rect((viewWidth - viewWidthScaled) / 2, 0, viewWidthScaled,
                            viewHeight);
                } else {
                    viewHeightScaled = (int) (viewWidth / videoRatio);
                    return new Rect(0, (viewHeight - viewHeightScaled) / 2, viewWidth,
                            viewHeightScaled);
                }
            case SCALE_ASPECT_FILL:
                // FILL stretches the video over the whole view and ignores its aspect ratio.
                return new Rect(0, 0, viewWidth, viewHeight);
            case SCALE_ASPECT_CROP:
                // CROP covers the whole view and lets the frame overflow. The same 1920x1080 video
                // in a 1080x1920 view takes the else branch: width = 1.777*1920 = 3413 and left =
                // (1080-3413)/2 = -1166, so the band spills past both side edges.
                if (viewRatio > videoRatio) {
                    viewHeightScaled = (int) (viewWidth / videoRatio);
                    return new Rect(0, (viewHeight - viewHeightScaled) / 2, viewWidth,
                            viewHeightScaled);
                } else {
                    viewWidthScaled = (int) (videoRatio * viewHeight);
                    return new Rect((viewWidth - viewWidthScaled) / 2, 0, viewWidthScaled,
                            viewHeight);
                }
            default:
                throw new IllegalArgumentException(
                        String.format(Locale.ENGLISH, "unexpected ScaleType:%s", scaleType));
        }
    }

    public int getViewPortRight() {
        // Reads the rectangle's right field, which computeViewPort fills with the scaled width.
        return viewPort == null ? 0 : viewPort.right;
    }

    public int getViewPortBottom() {
        return viewPort == null ? 0 : viewPort.bottom;
    }

    // ==========>对外接口
    public void setViewSize(int width, int height) {
        if (viewWidth == width && viewHeight == height) {
            return;
        }
        viewWidth = width;
        viewHeight = height;
        LogUtils.d(TAG, String.format(Locale.ENGLISH, "setViewSize[%d,%d]", width, height));
        updateViewPort();
    }

    /**
     * 设置视频分辨率
     *
     * @param width  宽度
     * @param height 高度
     */
    public void setVideoSize(int width, int height) {
        if (videoWidth == width && videoHeight == height) {
            return;
        }
        videoWidth = width;
        videoHeight = height;
        LogUtils.d(TAG, String.format(Locale.ENGLISH, "setVideoSize[%d,%d]", width, height));
        updateViewPort();
    }

    /**
     * 设置视频的旋转角度
     *
     * @param rotation 旋转角度 0,90,180,270
     */
    public void setVideoRotation(VideoRotation rotation) {
        if (videoRotation == rotation) {
            return;
        }
        videoRotation = rotation;
        LogUtils.d(TAG, String.format(Locale.ENGLISH, "setVideoRotation[%d]",
                rotation.getValue()));
        updateViewPort();
    }

    /**
     * 设置视频的缩放类型
     *
     * @param type 缩放类型
     */
    public void setScaleType(@NonNull ScaleType type) {
        if (scaleType == type) {
            return;
        }
        scaleType = type;
        LogUtils.d(TAG, String.format(Locale.ENGLISH, "setVideoScaleType[%s]", type));
        updateViewPort();
    }

    @Override
    public synchronized void addObserver(Observer observer) {
        super.addObserver(observer);
        // Recomputes at once so a new observer need not wait for the next change. Every registered
        // observer is notified, not only the new one.
        updateViewPort();
    }

    public VideoRotation getVideoRotation() {
        return videoRotation;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }
}
