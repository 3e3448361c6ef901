// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import android.content.Context;

/**
 * The capturer both camera enumerators hand out: it opens no camera and produces no frames; it
 * only tells its observer that capturing started and stopped.
 */
class IdleCameraCapturer implements CameraVideoCapturer {
    private final String deviceName;
    private CapturerObserver observer;
    private boolean capturing;
    private boolean disposed;

    IdleCameraCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                                        CapturerObserver capturerObserver) {
        this.observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        CapturerObserver target;
        synchronized (this) {
            if (disposed || observer == null) {
                throw new IllegalStateException("capturer " + deviceName + " is not initialized");
            }
            capturing = true;
            target = observer;
        }
        Logging.log(Logging.Severity.LS_INFO, "CameraCapturer", "start " + deviceName + " " + width + "x" + height + "@" + framerate);
        target.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        CapturerObserver target;
        synchronized (this) {
            if (!capturing) {
                return;
            }
            capturing = false;
            target = observer;
        }
        target.onCapturerStopped();
    }

    @Override
    public void dispose() {
        stopCapture();
        synchronized (this) {
            disposed = true;
            observer = null;
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
