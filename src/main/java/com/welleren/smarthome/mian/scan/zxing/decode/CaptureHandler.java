/*
 * Sets up decoding when built: it merges the hints, starts the decode thread and the preview, and
 * asks for the first frame. Each frame goes from the camera to decodeHandler, is decoded there,
 * and comes back to this handler as decode_succeeded or decode_failed. A failure asks for the next
 * frame, which keeps the loop going, while a success ends it. quitSynchronously must be called to
 * stop the preview and the thread.
 */
package com.welleren.smarthome.mian.scan.zxing.decode;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.welleren.smarthome.R;
import com.welleren.smarthome.mian.scan.CaptureActivity;
import com.welleren.smarthome.mian.scan.zxing.camera.CameraManager;
import com.welleren.smarthome.mian.scan.zxing.view.ResultPointForwarder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Runs the scan on the main thread's side: starts the preview, has one preview frame at a time
 * decoded on its own decode thread, asks for the next frame when a frame holds no code, and hands
 * a result (decode_succeeded, from the decode thread or from the activity) to
 * CaptureActivity.handleDecodeResult. After a result no more frames are asked for.
 */
public final class CaptureHandler extends Handler {
    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;

    public CaptureHandler(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
            Map<DecodeHintType, Object> baseHints, String characterSet, CameraManager cameraManager) {
        this.activity = activity;
        this.cameraManager = cameraManager;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // Put after putAll, so these three override the same keys in baseHints.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
                new ResultPointForwarder(activity.getViewfinderView()));
        reader.setHints(hints);
        decodeThread.start();
        // Frames sent to decodeHandler are decoded by decode on the decode thread; returning true
        // there marks each message handled.
        decodeHandler = new Handler(decodeThread.getLooper(), this::decode);
        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
        activity.refreshViewfinder();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case R.id.decode_succeeded:
                // The result listener (the beep) runs before the activity gets the result.
                cameraManager.onResult();
                activity.handleDecodeResult((Result) message.obj, null, 1f);
                break;
            case R.id.decode_failed:
                cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
                break;
        }
    }

    /**
     * On the decode thread: one frame (obj, width arg1, height arg2), the framing rect part only.
     */
    private boolean decode(Message message) {
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    cameraManager.buildLuminanceSource((byte[]) message.obj, message.arg1, message.arg2))));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
        // Sent to this handler, so the answer is handled on its thread rather than the decode
        // thread; result is null on failure.
        Message.obtain(this, result != null ? R.id.decode_succeeded : R.id.decode_failed, result)
                .sendToTarget();
        return true;
    }

    /**
     * Stops the preview and the decode thread (waiting up to half a second for a frame being
     * decoded) and drops the messages it has not handled yet.
     */
    public void quitSynchronously() {
        cameraManager.stopPreview();
        // quit drops frames still queued on the decode thread; a frame already being decoded may
        // still finish and post its answer.
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // Answers posted before or during the join are removed, so the activity gets no result and
        // no new frame is requested after quitting.
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }
}
