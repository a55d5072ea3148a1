/*
 * Plays a short beep for each scan result while started. start registers beep as the camera
 * manager's result listener, and stop removes it and releases the tone generator. The ringer mode
 * is read only in start, so a change to the ringer while scanning takes effect at the next start.
 * All three methods share one lock, so a beep never uses a generator that stop has released.
 */
package com.welleren.smarthome.mian.scan.zxing.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.welleren.smarthome.mian.scan.zxing.camera.CameraManager;

/**
 * Beeps once for each scan result while started, unless the phone's ringer is silent or on
 * vibrate (the scan screen vibrates by itself). The volume keys control the music stream the
 * beep plays on.
 */
public final class BeepManager {
    private final Activity activity;
    private CameraManager cameraManager;
    private ToneGenerator toneGenerator;

    public BeepManager(Activity activity) {
        this.activity = activity;
        // The beep plays on STREAM_MUSIC, so the volume keys on this screen adjust the beep's
        // loudness.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public synchronized void start(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The null check keeps a second start from creating another generator. When the ringer is
        // silent or on vibrate, no generator is made, the listener is still set, and beep does
        // nothing.
        if (toneGenerator == null && audioManager != null
                && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            // Volume 80 on ToneGenerator's 0 to 100 scale.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        }
        cameraManager.setResultListener(this::beep);
    }

    private synchronized void beep() {
        if (toneGenerator != null) {
            // A 150 ms tone that does not block; a beep that starts again restarts the tone.
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
    }

    public synchronized void stop() {
        // Unregistering before release stops later results from reaching a released generator.
        if (cameraManager != null) {
            cameraManager.setResultListener(null);
            cameraManager = null;
        }
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
