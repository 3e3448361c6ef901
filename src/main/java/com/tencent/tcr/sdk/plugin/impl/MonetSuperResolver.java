/*
 * Builds a Monet processing pipeline that runs decoded video through an ASR super-resolution
 * module, and measures how many frames per second it outputs. init creates a processor, a surface
 * input stream whose texture is exposed in surfaceTexture, and a surface output stream. It chains
 * the ASR module into a module chain, loads the chain and starts it running. A frame listener
 * counts rendered frames, and a task run once a second on the IO executor turns that count into a
 * rate for PerfValueCollector. release detaches the output, destroys the processor and stops the
 * timer.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.content.Context;

import com.tencent.component.utils.LogUtils;
import com.tencent.monet.api.IMonetProcessor;
import com.tencent.monet.api.IMonetProxyFactory;
import com.tencent.monet.api.MonetContext;
import com.tencent.monet.api.MonetSDK;
import com.tencent.monet.api.inputstream.IMonetSurfaceInputStream;
import com.tencent.monet.api.inputstream.MonetSurfaceTexture;
import com.tencent.monet.api.module.IMonetSingleInputModule;
import com.tencent.monet.api.module.singleinput.IMonetModuleChain;
import com.tencent.monet.api.outputstream.IMonetSurfaceOutputStream;
import com.tencent.monet.api.outputstream.RenderFrameListener;
import com.tencent.tcr.sdk.hide.ThreadManager;
import com.tencent.tcr.sdk.plugin.webrtc.PerfValueCollector;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MonetSuperResolver {
    private static final String TAG = "MonetSuperResolution";
    public MonetSurfaceTexture surfaceTexture = null;
    private IMonetProcessor processor;
    public IMonetSurfaceOutputStream outputStream;
    private ScheduledFuture<?> frameTimer;
    private int frameCount;
    /**
     * Guards frameCount and lastNanoTime. The render listener and the fps task touch these from
     * different threads.
     */
    private final Object lock = new Object();
    private long lastNanoTime;

    private final RenderFrameListener frameListener = new RenderFrameListener() {
        @Override
        public void onFrameRendered() {
            synchronized (lock) {
                frameCount++;
            }
        }
    };

    // 每秒统计一次超分输出帧率
    private final Runnable fpsTask = new Runnable() {
        @Override
        public void run() {

            long now = System.nanoTime();
            long refreshTime;
            int refreshFrames;
            // The count is read and reset in one locked step, so a frame counted between the read
            // and the reset is not lost.
            synchronized (lock) {
                refreshTime = lastNanoTime;
                refreshFrames = frameCount;
                lastNanoTime = now;
                frameCount = 0;
            }

            // calculate the time difference
            long time = now - refreshTime;

            // Skips a zero or negative interval, which would otherwise divide by zero or give a
            // negative rate.
            if (time <= 0) {
                return;
            }

            // calculate the framerate in frames per second
            float fps = (refreshFrames * TimeUnit.SECONDS.toNanos(1)) / (float) time;
            // Worked example: 58 frames over 1,000,000,000 ns gives 58.0, and 60 frames over
            // 1,200,000,000 ns gives 50.0. The int cast truncates, so 59.9 is stored as 59.
            PerfValueCollector.getInstance().stats.srFrameRateOutput = (int) fps;
        }
    };

    /**
     * 初始化超分 Proxy，并设置 MonetProcessor 为 ASR 超分服务
     * @param context 上下文
     */
    public void init(Context context) {
        MonetSDK.initSDK(context);
        IMonetProxyFactory monetProxyFactory = MonetSDK.createMonetProxyFactory();
        // On this early return nothing has been created yet: surfaceTexture and outputStream stay
        // null and no timer starts.
        if (monetProxyFactory == null) {
            LogUtils.w(TAG, "monetProxyFactory=null, MonetSDK need init first");
            return;
        }
        processor = monetProxyFactory.createMonetProcessor();
        MonetContext monetContext = processor.initialize();
        // processor is already assigned by this point, so release still destroys it after this
        // failure.
        if (monetContext == null) {
            LogUtils.w(TAG, "init MonetSuperResolution failed, MonetContext is null");
            return;
        }
        IMonetSurfaceInputStream surfaceInputStream = monetProxyFactory.createSurfaceInputStream(monetContext);
        outputStream = monetProxyFactory.createSurfaceOutputStream(monetContext);
        surfaceTexture = surfaceInputStream.getRenderObject();
        IMonetSingleInputModule singleInputModule = monetProxyFactory.createSingleInputModule(monetContext, "MonetModuleChain");
        if (singleInputModule == null) {
            LogUtils.w(TAG, "createSingleInputModule failed, singleInputModule=null");
            return;
        }
        IMonetSingleInputModule asrModule = monetProxyFactory.createSingleInputModule(monetContext, "MonetASRModule");
        if (asrModule == null) {
            LogUtils.w(TAG, "createSingleInputModule failed, ASRModule=null");
            return;
        }
        // The cast needs the "MonetModuleChain" module to implement IMonetModuleChain, or a
        // ClassCastException is thrown. The ASR module then becomes a link in that chain.
        IMonetModuleChain chain = (IMonetModuleChain) singleInputModule;
        chain.addSingleModule(asrModule);

        // 加载模块链并启动处理
        processor.loadModule(singleInputModule, surfaceInputStream, outputStream);
        processor.run();
        outputStream.setFrameRenderedListener(frameListener);
        // The first run fires at once and compares now against lastNanoTime's starting value of 0,
        // so that pass mainly sets the baseline for later one-second samples.
        frameTimer = ThreadManager.getIoExecutor().scheduleAtFixedRate(fpsTask, 0, 1000, TimeUnit.MILLISECONDS);
    }

    public void release() {
        if (outputStream != null) {
            // Each step checks for null, so release also works after init returned early.
            outputStream.updateSurface(null);
        }
        if (processor != null) {
            processor.destroy();
            processor = null;
        }
        if (frameTimer != null) {
            // cancel(true) may interrupt an fps pass that is running.
            frameTimer.cancel(true);
        }
    }
}
