/*
 * Singleton that drives Android's AudioManager and keeps one saved copy of the device's audio mode
 * and speaker state. selectDevice checks the requested name against the devices present, switches
 * to communication mode on first use, sets the speaker and tells the listener. stop() puts the
 * saved state back and resets the selection to NONE. Every public method that changes state is
 * synchronized on the instance.
 */
package com.tencent.tcr.sdk.plugin.manager;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.component.utils.LogUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 音频设备管理类
 * Routes the call audio of the app to the speaker phone, the earpiece or a wired headset. The first
 * routing change saves the device's audio mode and speaker state; stop() restores them.
 */
public class AudioManager {
    private static final String TAG = "[AudioManager]";
    /**
     * getInstance creates it lazily and nothing clears it, so the context of the first caller is
     * the one kept.
     */
    private static AudioManager instance;

    /**
     * The audio devices a call can be routed to.
     */
    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        NONE
    }

    /**
     * Told the selected device and the available ones after each routing change.
     */
    public interface DeviceListener {
        void onAudioDevicesChanged(AudioDevice selectedDevice, Set<AudioDevice> availableDevices);
    }

    private final Context context;
    @Nullable
    private final android.media.AudioManager systemAudioManager;
    @Nullable
    private DeviceListener deviceListener;
    private AudioDevice selectedDevice = AudioDevice.NONE;
    /**
     * True from the first successful selectDevice until stop(). It keeps a later selection from
     * overwriting the saved state with the state this class already changed.
     */
    private boolean running;
    private int savedAudioMode;
    private boolean savedSpeakerphoneOn;

    private AudioManager(Context context) {
        // The application context is kept when there is one, so the singleton does not hold an
        // activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.systemAudioManager = (android.media.AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized AudioManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new AudioManager(context);
        }
        return instance;
    }

    public synchronized void setDeviceListener(@Nullable DeviceListener listener) {
        deviceListener = listener;
    }

    /**
     * Routes the audio to "speaker", "earpiece" or "wired_headset". A name that is unknown, or a
     * device that is not there, changes nothing.
     */
    public synchronized void selectDevice(@NonNull String device) {
        AudioDevice audioDevice = toAudioDevice(device);
        Set<AudioDevice> availableDevices = getAvailableDevices();
        if (audioDevice == AudioDevice.NONE || !availableDevices.contains(audioDevice)) {
            LogUtils.w(TAG, "selectDevice() unavailable device:" + device + " available:" + availableDevices);
            return;
        }
        if (systemAudioManager == null) {
            LogUtils.w(TAG, "selectDevice() no audio service");
            return;
        }
        // Saving only when not running keeps the state from before the call. Otherwise a second
        // selection would save MODE_IN_COMMUNICATION, and stop() could not undo it.
        if (!running) {
            savedAudioMode = systemAudioManager.getMode();
            savedSpeakerphoneOn = systemAudioManager.isSpeakerphoneOn();
            systemAudioManager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
            running = true;
        }
        // Earpiece and wired headset are both selected just by turning the speaker off; no other
        // routing call is made.
        systemAudioManager.setSpeakerphoneOn(audioDevice == AudioDevice.SPEAKER_PHONE);
        selectedDevice = audioDevice;
        LogUtils.i(TAG, "selectDevice() selected:" + selectedDevice);
        if (deviceListener != null) {
            // The listener runs while this instance's lock is held, so other threads calling into
            // this class wait until it returns.
            deviceListener.onAudioDevicesChanged(selectedDevice, availableDevices);
        }
    }

    /**
     * Restores the audio mode and speaker state saved by the first routing change, and drops the
     * listener.
     */
    public synchronized void stop() {
        LogUtils.i(TAG, "stop()");
        // Cleared even when nothing was running, so a later selectDevice reports to nobody until
        // setDeviceListener is called again.
        deviceListener = null;
        if (running && systemAudioManager != null) {
            systemAudioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
            systemAudioManager.setMode(savedAudioMode);
        }
        running = false;
        selectedDevice = AudioDevice.NONE;
    }

    @NonNull
    private Set<AudioDevice> getAvailableDevices() {
        Set<AudioDevice> devices = new HashSet<>();
        devices.add(AudioDevice.SPEAKER_PHONE);
        // The earpiece is offered only on devices with telephony, while the speaker is always
        // offered.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            devices.add(AudioDevice.EARPIECE);
        }
        if (systemAudioManager != null && systemAudioManager.isWiredHeadsetOn()) {
            devices.add(AudioDevice.WIRED_HEADSET);
        }
        return devices;
    }

    @NonNull
    private static AudioDevice toAudioDevice(@NonNull String device) {
        // Matching ignores case, so "Speaker" selects SPEAKER_PHONE. Any other name maps to NONE,
        // which selectDevice rejects.
        switch (device.toLowerCase(Locale.ENGLISH)) {
            case "speaker":
                return AudioDevice.SPEAKER_PHONE;
            case "earpiece":
                return AudioDevice.EARPIECE;
            case "wired_headset":
                return AudioDevice.WIRED_HEADSET;
            default:
                return AudioDevice.NONE;
        }
    }
}
