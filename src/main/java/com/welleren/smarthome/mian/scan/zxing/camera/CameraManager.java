/*
 * Wraps the android.hardware.Camera API for the scan screen. The order of calls is openDriver,
 * then startPreview, then requestPreviewFrame once for each frame wanted, and stopPreview and
 * closeDriver at the end; each request delivers one frame only. The camera, the previewing flag
 * and the cached framing rect are read under this object's lock, because frames are cropped on the
 * decode thread while another thread opens, closes and requests. getFramingRect gives the screen
 * square and buildLuminanceSource maps it onto frame pixels, so the viewfinder and the decoder
 * cover the same area.
 */
package com.welleren.smarthome.mian.scan.zxing.camera;

import android.app.Application;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera for the scan screen: opens it onto the preview surface, hands single
 * preview frames to the decoder, switches the torch, and gives the centred square the viewfinder
 * draws and the decoder reads.
 */
public final class CameraManager {
    private final Application context;
    private Camera camera;
    /**
     * Read once per openDriver; every frame sent out is tagged with its width and height.
     */
    private Camera.Size previewSize;
    /**
     * Makes repeated startPreview or stopPreview calls do nothing, and makes requestPreviewFrame
     * ignore calls while the preview is stopped.
     */
    private boolean previewing;
    private Rect framingRect;
    private Runnable resultListener;

    public CameraManager(Application context) {
        this.context = context;
    }

    /**
     * Opens the camera and shows its preview on the holder's surface; the screen is taken as
     * portrait when it is taller than wide, and the preview is turned to match.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open() takes the first back-facing camera and returns null when there is
            // none, which becomes the IOException.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera");
            }
        }
        camera.setPreviewDisplay(holder);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        camera.setDisplayOrientation(metrics.heightPixels > metrics.widthPixels ? 90 : 0);
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous focus is set only when the camera lists it; otherwise the camera keeps its
        // default focus mode.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // Read back after setParameters so it is the size the camera really uses.
        previewSize = camera.getParameters().getPreviewSize();
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            // Stopping first also clears any pending frame request before the camera is released.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame is sent to handler as message {@code what}, with the frame's width
     * and height in arg1/arg2 and its bytes as obj.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            // One-shot: after one frame the callback is gone, so the receiver must ask again for
            // the next one.
            camera.setOneShotPreviewCallback((data, cam) -> handler.obtainMessage(what,
                    previewSize.width, previewSize.height, data).sendToTarget());
        }
    }

    /**
     * Without a flash (no flash modes listed) nothing changes.
     */
    public synchronized void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFlashModes() != null) {
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    /**
     * A centred square of 3/5 of the screen's shorter side, in screen pixels.
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Example: a 1080×1920 screen gives size 648, left 216 and top 636, so the rect is
            // (216,636)-(864,1284). It is computed once, and a later change of screen size keeps
            // the first rect.
            int size = Math.min(metrics.widthPixels, metrics.heightPixels) * 3 / 5;
            int left = (metrics.widthPixels - size) / 2;
            int top = (metrics.heightPixels - size) / 2;
            framingRect = new Rect(left, top, left + size, top + size);
        }
        return framingRect;
    }

    /**
     * The part of a preview frame under the framing rect. A portrait screen sees the landscape
     * frame turned by 90 degrees, so screen x runs along the frame's y.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect frame = getFramingRect();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenW = metrics.widthPixels;
        int screenH = metrics.heightPixels;
        Rect rect;
        if (screenH > screenW) {
            // Portrait example: with that rect and a 1920×1080 frame, the frame rect is
            // (636,216)-(1284,864), a 648 square.
            rect = new Rect(frame.top * width / screenH, frame.left * height / screenW,
                    frame.bottom * width / screenH, frame.right * height / screenW);
        } else {
            rect = new Rect(frame.left * width / screenW, frame.top * height / screenH,
                    frame.right * width / screenW, frame.bottom * height / screenH);
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }

    /**
     * What runs on a decoded result (BeepManager sets its beep here while it is started).
     */
    public synchronized void setResultListener(Runnable listener) {
        this.resultListener = listener;
    }

    /**
     * Called by the decoder's handler for each result it passes to the activity.
     */
    public synchronized void onResult() {
        if (resultListener != null) {
            resultListener.run();
        }
    }
}
