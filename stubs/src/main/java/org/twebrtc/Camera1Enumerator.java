// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import android.hardware.Camera;

/**
 * Lists the cameras the android.hardware.Camera API reports ("Camera 0, Facing front, ...").
 */
public class Camera1Enumerator implements CameraEnumerator {
    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    @SuppressWarnings("deprecation")
    public String[] getDeviceNames() {
        int count;
        try {
            count = Camera.getNumberOfCameras();
        } catch (RuntimeException e) {
            return new String[0];
        }
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            // Names here end after the facing; WebRTC's enumerator also appends the orientation.
            names[i] = "Camera " + i + ", Facing " + (isFront(i) ? "front" : "back");
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        int index = indexOf(deviceName);
        return index >= 0 && isFront(index);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // This stub ignores the events handler and captureToTexture, unlike WebRTC, which passes
        // both to the Camera1Capturer it builds.
        return indexOf(deviceName) >= 0 ? new IdleCameraCapturer(deviceName) : null;
    }

    @SuppressWarnings("deprecation")
    private static boolean isFront(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(index, info);
        } catch (RuntimeException e) {
            return false;
        }
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private int indexOf(String deviceName) {
        String[] names = getDeviceNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(deviceName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return "Camera1Enumerator{captureToTexture=" + captureToTexture + "}";
    }
}
