/*
 * Builds the surface render view for the session held by the shared biz singleton, sets
 * aspect-fill scaling, touch input and a first-frame callback, and attaches it to that session
 * before handing it out as the game view. A helper can only be created once a session exists;
 * after that it forwards calls to the view until releaseGameView releases it.
 */
package com.tencent.tcr.micro.sdk.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.tencent.tcr.micro.sdk.biz.MicroCloudGameBiz;
import com.tencent.tcr.sdk.api.MobileTouchHandler;
import com.tencent.tcr.sdk.api.ScaleType;
import com.tencent.tcr.sdk.api.TcrRenderView;
import com.tencent.tcr.sdk.api.TcrRenderViewType;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.VideoRotation;

import java.util.Objects;

public class MicroCloudGameViewHelper {

    private static final String TAG = "MicroGameViewHelper";
    /**
     * Assigned only in the constructor, which throws when there is no session, so it is non-null
     * on any constructed helper.
     */
    @NonNull
    private TcrRenderView mRenderView;

    public MicroCloudGameViewHelper(Context context) {
        TcrSession tcrSession = MicroCloudGameBiz.getInstance().getTcrSession();
        if (tcrSession != null) {
            // requireNonNull turns a null view from the SDK into an immediate
            // NullPointerException.
            mRenderView = Objects.requireNonNull(
                TcrSdk.getInstance().createTcrRenderView(context, tcrSession,
                        TcrRenderViewType.SURFACE));
            mRenderView.setVideoScaleType(ScaleType.SCALE_ASPECT_FILL);
            mRenderView.setOnTouchListener(new MobileTouchHandler());
            mRenderView.setObserver(
                    () -> MicroCloudGameBiz.getInstance().getMicroCloudGameListener().onDrawFirstFrame());
            // The view is fully configured before it is attached to the session.
            tcrSession.setRenderView(mRenderView);
        } else {
            throw new IllegalStateException("no TcrSession");
        }
    }

    @NonNull
    public View getGameView() {
        return mRenderView;
    }

    public void releaseGameView() {
        mRenderView.release();
    }

    /**
     * Rotates only when the stream orientation differs from the requested one, for example
     * 1920x1080 with "portrait" gives ROTATION_90. Equal width and height count as portrait, and
     * matching orientations show ROTATION_0.
     */
    public void updateRotation(String rotation, int width, int height) {
        if (width > height) {
            //逻辑分辨率为横屏
            if (TextUtils.equals(rotation, "portrait")) {
                mRenderView.setVideoRotation(VideoRotation.ROTATION_90);
            } else {
                mRenderView.setVideoRotation(VideoRotation.ROTATION_0);
            }
        } else {
            //逻辑分辨率为竖屏
            if (TextUtils.equals(rotation, "landscape")) {
                // For example 1080x1920 with "landscape" gives ROTATION_270; any other string
                // gives ROTATION_0.
                mRenderView.setVideoRotation(VideoRotation.ROTATION_270);
            } else {
                mRenderView.setVideoRotation(VideoRotation.ROTATION_0);
            }
        }
    }

    /**
     * 是否使用超分功能，性能不足时可以关闭
     *
     * @param enable true:打开   false:关闭
     */
    public void enableSuperResolution(boolean enable) {
        mRenderView.enableSuperResolution(enable);
    }

    /**
     * 是否显示延迟等参数
     *
     * @param show true:显示   false:隐藏
     */
    public void showDebugView(boolean show) {
        mRenderView.showDebugView(show);
    }
}
