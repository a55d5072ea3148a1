/*
 * Scans QR codes either from the live camera preview or from an image picked in the gallery, then
 * turns the decoded text into a saved device. The camera is set up through initCamera, called from
 * onResume or surfaceCreated depending on whether the surface already exists. handleDecodeResult
 * takes a decoded Result, asks the user to confirm, then passes the text to handleQrContent.
 * Gallery images are decoded on decodeExecutor by decodeImageFile, and the text is posted back to
 * the main thread through resultHandler. Both paths end in handleQrContent, which tries a JSON
 * format, a legacy key=value format and a plain dashed code, then asks for a nickname and saves
 * and subscribes the device in addDevice.
 */
package com.welleren.smarthome.mian.scan;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.welleren.smarthome.R;
import com.welleren.smarthome.util.PrefsUtil;
import com.welleren.smarthome.util.UiUtil;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.mian.DeviceFragment;
import com.welleren.smarthome.mian.scan.zxing.camera.CameraManager;
import com.welleren.smarthome.mian.scan.zxing.decode.BitmapDecoder;
import com.welleren.smarthome.mian.scan.zxing.decode.CaptureHandler;
import com.welleren.smarthome.mian.scan.zxing.utils.BeepManager;
import com.welleren.smarthome.mian.scan.zxing.utils.BitmapUtil;
import com.welleren.smarthome.mian.scan.zxing.utils.InactivityTimer;
import com.welleren.smarthome.mian.scan.zxing.view.ViewfinderView;
import com.welleren.smarthome.push.FcmPushManager;
import com.welleren.smarthome.push.PushManager;
import com.welleren.smarthome.ui.customDialog.InputDialog;
import com.welleren.smarthome.ui.customDialog.MessageDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.ndt.ppcs_api.EncDec;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Description:扫码页面，支持相机扫码与相册图片识别二维码</br>
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, PermissionListener {
    private final String logTag = "CaptureActivity";
    @BindView(R.id.capture_preview_view)
    SurfaceView mCapturePreviewView;
    @BindView(R.id.capture_viewfinder_view)
    ViewfinderView viewfinderView;
    @BindView(R.id.button_openorcloseClick)
    ImageView mButtonOpenorcloseClick;
    @BindView(R.id.back)
    ImageView mBack;
    @BindView(R.id.scan_with_local_img)
    TextView mScanWithLocalImg;
    private InactivityTimer activityMonitor;
    private CaptureHandler captureHandler;
    private CameraManager cameraManager;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to choose between
     * initialising the camera at once and waiting for the callback, and onPause uses it to decide
     * whether to remove the callback.
     */
    private boolean hasSurface;
    private BeepManager beepManager;
    /**
     * Mirrors the torch state set through cameraManager, so toggleFlash knows which way to switch
     * and which icon to show; it starts false.
     */
    private boolean flashlightOn = false;
    private ProgressDialog progressDialog;
    /**
     * Result waiting to be forwarded to captureHandler by deliverResult; it is cleared each time
     * deliverResult runs while a handler exists.
     */
    private Result lastResult;
    private Unbinder unbinder;
    /**
     * A single worker thread, so gallery decodes run one after another and never on the main
     * thread; it is shut down in onDestroy.
     */
    private ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    /**
     * Created while the activity is constructed on the main thread, so messages posted here from
     * the decode thread are handled on the main looper.
     */
    private Handler resultHandler = new ActivityHandler(this);

    @Override
    public void onSucceed(int requestCode, List<String> grantPermissions) {
        // Code 200 is the one onLocalImageClick uses for the storage permission; a grant for any
        // other code does nothing here.
        if (requestCode == 200) {
            openGallery();
        }
    }

    /**
     * 打开相册
     */
    private void openGallery() {
        // ACTION_PICK on the media store is tried first; if starting it throws, ACTION_GET_CONTENT
        // is tried instead. Both use request code 666, which onActivityResult checks.
        try {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, 666);
        } catch (Exception e1) {
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, 666);
            } catch (Exception e2) {
                // If neither intent can be started, the failure is only logged and the user sees
                // no message.
                LogUtil.logError(logTag, String.format(Locale.getDefault(),
                        "调用相册失败 ， e1 : %s , e2 : %s", e1, e2), true);
            }
        }
    }

    @Override
    public void onFailed(int requestCode, List<String> deniedPermissions) {
        // The settings dialog only appears when the permission has been denied for good; an
        // ordinary denial leaves the screen as it is.
        if (AndPermission.hasAlwaysDeniedPermission(CaptureActivity.this, deniedPermissions)) {
            AndPermission.defaultSettingDialog(CaptureActivity.this, 300)
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);/* 保持屏幕常亮 */
        setContentView(R.layout.activity_scan);
        UiUtil.setFullScreen(true, this);
        // ButterKnife fills the @BindView fields here, so the click listeners below can only be
        // attached after this call.
        unbinder = ButterKnife.bind(this);
        hasSurface = false;
        activityMonitor = new InactivityTimer(this);
        beepManager = new BeepManager(this);
        // 手电筒
        mButtonOpenorcloseClick.setOnClickListener(v -> toggleFlash(v));
        // 相册
        mScanWithLocalImg.setOnClickListener(v -> onLocalImageClick(v));
        // back
        mBack.setOnClickListener(view -> onBackClick(view));
        // One dialog is reused for every gallery decode: it is shown in onActivityResult and
        // dismissed either by the failure branch there or by ActivityHandler.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
    }

    /**
     * 手电筒操作
     */
    private void toggleFlash(View view) {
        // Switches the torch to the opposite of flashlightOn and swaps the button icon to match.
        if (flashlightOn) {
            cameraManager.setTorch(false);
            mButtonOpenorcloseClick.setImageResource(R.drawable.mzw_camera_close);
            flashlightOn = false;
        } else {
            cameraManager.setTorch(true);
            mButtonOpenorcloseClick.setImageResource(R.drawable.mzw_camera_open);
            flashlightOn = true;
        }
    }

    /**
     * 相册按钮
     */
    private void onLocalImageClick(View view) {
        // Above API 19, WRITE_EXTERNAL_STORAGE is requested with code 200, and the grant callback
        // onSucceed(...) opens the gallery. Older versions open it directly.
        if (Build.VERSION.SDK_INT > 19) {
            AndPermission.with(this)
                    .requestCode(200)
                    .permission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .callback(this)
                    .rationale((requestCode, rationale) -> showPermissionRationale(requestCode, rationale))
                    .start();
        } else {
            openGallery();
        }
    }

    private void showPermissionRationale(int requestCode,
            Rationale rationale) {
        AndPermission.rationaleDialog(CaptureActivity.this, rationale).show();
    }

    /**
     * back按钮
     */
    private void onBackClick(View view) {
        // Disabling clicks keeps a second tap from calling finish again while the exit animation
        // runs.
        mBack.setClickable(false);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh CameraManager is built on every resume, after onPause closed the driver of the
        // previous one; the viewfinder and beepManager are given this new instance.
        cameraManager = new CameraManager(getApplication());
        viewfinderView.setCameraManager(cameraManager);
        // Cleared so that initCamera builds a fresh CaptureHandler for the new CameraManager.
        captureHandler = null;
        SurfaceHolder surfaceHolder = mCapturePreviewView.getHolder();
        if (hasSurface) {
            // activity was paused but not stopped, so the surface still exists.
            // Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            surfaceHolder.addCallback(this);
        }
        beepManager.start(cameraManager);
        activityMonitor.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The capture handler is stopped and cleared before the driver closes, so getHandler
        // returns null while the camera is closed.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        activityMonitor.onPause();
        beepManager.stop();
        cameraManager.closeDriver();
        // If the surface was never created, the callback installed in onResume is removed, so a
        // late surfaceCreated cannot open the camera while paused.
        if (!hasSurface) {
            SurfaceHolder surfaceHolder = mCapturePreviewView.getHolder();
            surfaceHolder.removeCallback(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Pending decode results are dropped, so ActivityHandler shows no dialog or toast for an
        // activity that is being destroyed.
        resultHandler.removeCallbacksAndMessages(null);
        activityMonitor.shutdown();
        unbinder.unbind();
        // shutdownNow interrupts a decode that is still running and discards any queued ones.
        if (decodeExecutor != null && !decodeExecutor.isShutdown()) {
            decodeExecutor.shutdownNow();
        }
        super.onDestroy();
    }

    /**
     * 振动提示
     */
    private void vibrate() {
        // Vibrates for 200 ms; ActivityHandler calls this for every gallery outcome, failures
        // included.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // 参数是震动时间(long类型)
        vibrator.vibrate(200);
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including the ones after adding a device or confirming the QR error,
        // slides the screen out to the right.
        overridePendingTransition(R.anim.hold, R.anim.slide_to_right);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A null holder is only logged here; initCamera then throws IllegalStateException.
        if (holder == null) {
            LogUtil.logError(logTag,
                    "*** WARNING *** surfaceCreated() gave us a null surface!", false);
        }
        // The flag keeps a repeated surfaceCreated from running initCamera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume waits for surfaceCreated instead of using a surface that is
        // gone.
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // An already open camera means this call came late, after another path had opened it;
        // returning early keeps the driver from being opened twice.
        if (cameraManager.isOpen()) {
            LogUtil.logError(logTag, "initCamera() while already open -- late SurfaceView callback?",
                    false);
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            // The hints limit decoding to QR codes, read text as UTF-8, and set TRY_HARDER so
            // zxing spends more effort per frame.
            if (captureHandler == null) {
                Map<DecodeHintType, Object> hints = new HashMap<>();
                hints.put(DecodeHintType.TRY_HARDER, true);
                hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
                Collection<BarcodeFormat> decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
                decodeFormats.addAll(EnumSet.of(BarcodeFormat.QR_CODE));
                hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
                captureHandler = new CaptureHandler(this, decodeFormats, hints, "utf-8", cameraManager);
            }
            // With a null bitmap and result, this only forwards a result stored earlier in
            // lastResult, if there is one.
            deliverResult(null, null);
        } catch (IOException ioe) {
            // Open failures are only printed, and the activity stays on screen with no error
            // shown.
            ioe.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新扫码框
     */
    public void refreshViewfinder() {
        viewfinderView.clearResultBitmap();
    }

    public void handleDecodeResult(Result rawResult, Bitmap barcode, float scaleFactor) {
        // Resets the inactivity timer, then parses the raw zxing result into its text form.
        activityMonitor.onActivity();
        String text = ResultParser.parseResult(rawResult).toString();
        vibrate();
        // 弹窗当前扫码成功信息，提供给用户确认，使程序跟流程明
        new MessageDialog(CaptureActivity.this)
                .setTitleText(getString(R.string.sweep_success))
                .setHideCancel(true)
                .setMessage(getString(R.string.device_isNetwork_config))
                .setListener(new MessageDialog.MessageDialogListener(){
                    @Override
                    public void onConfirmClick() {
                        handleQrContent(text);
                    }

                    @Override
                    public void onCancelClick() {}
                })
                .show();
    }

    /**
     * 相册回调，在onActivityResult中处理选中的图片
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 666 is the request code used by openGallery.
            if (requestCode == 666) {
                // The dialog stays up until an outcome arrives through resultHandler or the path
                // check below fails.
                progressDialog.show();
                String imgPath = null;
                if (data != null) {
                    // 获得图片的uri
                    Uri originalUri = data.getData();
                    LogUtil.logInfo(logTag, "uri : " + originalUri);
                    if (originalUri != null) {
                        // Above API 19 the URI's own path is tried first and the media store DATA
                        // column is the fallback; at or below 19 the order is reversed. In both
                        // cases the fallback is used when the first path is null, names a missing
                        // file, or contains neither .png nor .jpg.
                        if (Build.VERSION.SDK_INT > 19) {
                            imgPath = originalUri.getPath();
                            if (imgPath == null) {
                                imgPath = getImagePath(this, originalUri);
                            } else {
                                File checkFile = new File(imgPath);
                                if (checkFile.exists()) {
                                    if (!imgPath.contains(".png") && !imgPath.contains(".jpg")) {
                                        imgPath = getImagePath(
                                                this, originalUri);
                                    }
                                } else {
                                    imgPath = getImagePath(this, originalUri);
                                }
                            }
                        } else {
                            imgPath = getImagePath(this, originalUri);
                            if (imgPath == null) {
                                imgPath = originalUri.getPath();
                            } else {
                                File checkFile = new File(imgPath);
                                if (checkFile.exists()) {
                                    if (!imgPath.contains(".png") && !imgPath.contains(".jpg")) {
                                        imgPath = originalUri.getPath();
                                    }
                                } else {
                                    imgPath = originalUri.getPath();
                                }
                            }
                        }
                    }
                }
                // Only paths containing .png or .jpg are decoded; getImagePath returns an empty
                // string when its query fails, and that case ends in the failure toast. Doubled
                // slashes are collapsed, so /storage//DCIM/a.jpg becomes /storage/DCIM/a.jpg.
                if (imgPath != null && (imgPath.contains(".png") || imgPath.contains(".jpg"))) {
                    final String finalPath = imgPath.replace("//", "/");
                    LogUtil.logInfo(logTag, "path : " + finalPath);
                    decodeExecutor.execute(() -> decodeImageFile(finalPath));
                } else {
                    progressDialog.dismiss();
                    UiUtil.showToast(getString(R.string.qrcode_tip_failure), false);
                }
            }
        }
    }

    /**
     * 扫码读取二维码内容
     *
     * @param imgPath 返回的图片地址
     */
    private void decodeImageFile(String imgPath) {
        // Loads the full-size image, trying up to three times.
        int loadTries = 0;
        Bitmap bitmap;
        do {
            bitmap = BitmapUtil.loadBitmap(imgPath);
            loadTries++;
        } while (bitmap == null && loadTries < 3);
        BitmapDecoder decoder = new BitmapDecoder(this);
        // A 200 x 200 copy is made once and tried whenever the full image gives no result.
        Bitmap smallImage = decodeSampledBitmap(imgPath, 200, 200);
        int decodeTries = 0;
        Result scanResult;
        // Up to three rounds, each waiting 500 ms and then trying the full image and then the
        // small copy; the loop stops at the first result.
        do {
            SystemClock.sleep(500);
            scanResult = decoder.decode(bitmap);
            if (null == scanResult) { // 原图未能识别时，使用缩放后的图片解码
                scanResult = decoder.decode(smallImage);
            }
            decodeTries++;
        }
        while (null == scanResult && decodeTries < 3);
        // Both bitmaps are recycled before the last fallback, which loads its own copies.
        if (bitmap != null) {
            bitmap.recycle();
        }
        if (smallImage != null) {
            smallImage.recycle();
        }
        // 仍然未识别出二维码
        if (null == scanResult) {
            // Last fallback: up to three more rounds, each reloading a fresh 200 x 200 copy and
            // waiting 1000 ms before decoding it. In the worst case the thread sleeps 1.5 s in the
            // first loop and 3 s here.
            int freshTries = 0;
            do {
                Bitmap freshImage = decodeSampledBitmap(imgPath, 200, 200);
                SystemClock.sleep(1000);
                scanResult = decoder.decode(freshImage);
                if (freshImage != null) {
                    freshImage.recycle();
                }
                freshTries++;
            } while (null == scanResult && freshTries < 3);
        }
        // 没识别出来二维码
        if (scanResult == null) {
            LogUtil.logError(logTag, "scan rawResult is null ", false);
            // A null obj makes ActivityHandler show the failure toast.
            Message message = Message.obtain();
            message.obj = null;
            resultHandler.sendMessage(message);
            return;
        }
        // Only the parsed text crosses to the main thread, not the Result object.
        String rawResult = ResultParser.parseResult(scanResult).toString();
        LogUtil.logInfo(logTag, "scan result : " + rawResult);
        // 返回二维码内容
        Message message = Message.obtain();
        message.obj = rawResult;
        resultHandler.sendMessage(message);
    }

    /**
     * 调整图片大小
     *
     * @param path      文件地址
     * @param reqWidth  指定图片的宽
     * @param reqHeight 指定图片的高
     * @return bitmap
     */
    public Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        // 第一步是先将BitmapFactory.Options的inJustDecodeBounds属性设置为true，
        // 并解析一次图片。
        // 而解析之后的Options对象的outWidth/outHeight就是图片的原始宽高信息。
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeFile(path, options);

        // 计算缩放比，取宽高比例中较大者
        int width = options.outWidth;
        int height = options.outHeight;
        float wRatio = 0;
        float hRatio = 0;
        // The ratios stay 0 when the image already fits inside the requested size. A 1000 x 600
        // image gives wRatio 5 and hRatio 3, so inSampleSize is 5, which BitmapFactory rounds down
        // to 4 and decodes as 250 x 150; an image that fits gets 0, which BitmapFactory treats as
        // 1.
        if (width > reqWidth || height > reqHeight) {
            wRatio = (float) width / (float) reqWidth;
            hRatio = (float) height / (float) reqHeight;
        }
        // 设置inSampleSize缩放比例
        options.inJustDecodeBounds = false;
        options.inSampleSize = (int) Math.max(wRatio, hRatio);

        // Null when the file cannot be decoded, and the caller then receives null too.
        Bitmap bm = BitmapFactory.decodeFile(path, options);
        if (bm == null) {
            return null;
        }

        // 由于存在设置缩放比仍然无法缩放到指定大小，故再进行一次缩放
        // The result is always exactly reqWidth x reqHeight, so aspect ratio is not kept and small
        // images are scaled up.
        return Bitmap.createScaledBitmap(bm, reqWidth,
                reqHeight, true);
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * Returns null before initCamera creates the handler and after onPause clears it.
     */
    public Handler getHandler() {
        return captureHandler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * With no handler yet, the result is only stored in lastResult. With a handler, the new
     * non-null result, or else the stored one, is sent as decode_succeeded, and the store is
     * cleared either way.
     */
    private void deliverResult(Bitmap bitmap, Result rawResult) {
        if (captureHandler == null) {
            lastResult = rawResult;
        } else {
            if (rawResult != null) {
                lastResult = rawResult;
            }
            if (lastResult != null) {
                Message message = Message.obtain(captureHandler,
                        R.id.decode_succeeded, lastResult);
                captureHandler.sendMessage(message);
            }
            lastResult = null;
        }
    }

    /**
     * Holds the activity weakly, so a message still queued does not keep a finished activity
     * reachable; it turns decodeImageFile's outcome into UI work on the main thread.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<CaptureActivity> activityRef;

        private ActivityHandler(CaptureActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            // A cleared reference means the activity is gone, so the message is dropped.
            if (activityRef.get() == null) {
                return;
            }
            CaptureActivity activity = activityRef.get();
            activity.progressDialog.dismiss();
            activity.vibrate();
            String result = (String) message.obj;
            // 结果为空
            LogUtil.logInfo(activity.logTag, "scan result : " + result);
            // A null or empty text from decodeImageFile shows the failure toast; any other text
            // goes through the same parsing as a confirmed camera result.
            if (TextUtils.isEmpty(result)) {
                UiUtil.showToast(activity.getString(R.string.qrcode_tip_failure), false);
            } else {
                activity.handleQrContent(result);
            }
            super.handleMessage(message);
        }
    }

    /**
     * Tries three formats in turn: JSON with did and type, the legacy c=&d=&n=&t= string, and a
     * short dashed code. Each path ends in handleDashedCode or in the QR error dialog.
     */
    public void handleQrContent(final String qrContent) {
        LogUtil.logInfo(logTag, "scan qrCode : " + qrContent);
        /** 解析二维码  *******/
        try {
            // 一 一 一 一 一 一 一新版二维码 （JSON 格式） 一 一 一 一 一 一 一 一 一 一
            JSONObject jsonObject = new JSONObject(qrContent);
            // Any exception from here on, whether the text is not JSON, did or type is missing, or
            // the decrypt call fails, sends the content to the legacy parser in the catch block.
            String encryptedDid = jsonObject.getString("did");
            LogUtil.logInfo(logTag, "scan did : " + encryptedDid);
            int type = jsonObject.getInt("type");
            // The did text is passed as the key argument, along with a fixed byte array and a
            // 128-byte output buffer. Bytes left at zero in the buffer are removed by trim, which
            // strips characters up to U+0020.
            byte[] deckey = encryptedDid.getBytes();
            byte[] source = "YOUR_DID_KEY".getBytes();
            byte[] data = new byte[128];
            EncDec encDec = new EncDec();
            encDec.decrypt(source, deckey, data, data.length);
            String did = new String(data).trim();
            LogUtil.logInfo(logTag, "scan json decDid : " + did);
            // The whole scanned text is stored under the decrypted did as its preference key.
            PrefsUtil.putString(did, qrContent);
            // The decrypted did must itself split into three dash-separated parts, or
            // handleDashedCode shows the QR error.
            handleDashedCode(did, type, 0);
        } catch (Exception e) {
            // 老二维码：包含 & == c di n t, in the order c=, &d=, &n=, &t=; any other order is
            // not this format
            if (qrContent.contains("&") && qrContent.contains("c=")
                    && qrContent.contains("d=") && qrContent.contains("n=")
                    && qrContent.contains("t=")
                    && qrContent.indexOf("c=") + 2 <= qrContent.indexOf("&d=")
                    && qrContent.indexOf("&d=") + 3 <= qrContent.indexOf("&n=")
                    && qrContent.indexOf("&n=") + 3 <= qrContent.indexOf("&t=")) {
                // type and channel stay 0 when their fields are missing or not numeric, because
                // the parse failures are swallowed.
                int type = 0;
                int channel = 0; // 0, 1,2,3....(分离式设备)
                // The order checked above keeps these substring bounds valid. For
                // "c=1&d=X&n=cam&t=2&s=1", cStr="1", dStr="X", nStr="cam", type=2, channel=1.
                String cStr = qrContent.substring(qrContent.indexOf("c=") + 2, qrContent.indexOf("&d="));
                String dStr = qrContent.substring(qrContent.indexOf("&d=") + 3, qrContent.indexOf("&n="));
                String nStr = qrContent.substring(qrContent.indexOf("&n=") + 3,qrContent.indexOf("&t="));
                try {
                    // The t value runs to the next & or to the end, so in ...&t=2&s=1 it is 2.
                    String tStr = qrContent.substring(qrContent.indexOf("&t=") + 3);
                    if (tStr.contains("&")) {
                        tStr = tStr.substring(0, tStr.indexOf("&"));
                    }
                    type = Integer.parseInt(tStr);
                } catch (Exception ex) {
                }
                try {
                    // Without an "&s=" field the text is empty, so the channel stays 0.
                    String sStr = qrContent.contains("&s=") ? qrContent.substring(qrContent.indexOf("&s=") + 3) : "";
                    if (sStr.contains("&")) {
                        sStr = sStr.substring(0, sStr.indexOf("&"));
                    }
                    channel = Integer.parseInt(sStr);
                } catch (Exception ex) {
                }
                // Same decrypt and preference storage as the JSON format, applied to the d value.
                byte[] deckey = dStr.getBytes();
                byte[] source = "YOUR_DID_KEY".getBytes();
                byte[] data = new byte[128];
                EncDec encDec = new EncDec();
                encDec.decrypt(source, deckey, data, data.length);
                String did = new String(data).trim();
                PrefsUtil.putString(did, qrContent);
                LogUtil.logInfo(logTag, "scan newStr decDid : " + did + " , type : " + type
                        + " , code : " + cStr + " , name : " + nStr + " , eventCh : " + channel);
                handleDashedCode(did, type, channel);
            } else { // 普通新二维码 4-e78042-6347
                // Plain codes must contain a dash and be shorter than 26 characters; 4-e78042-6347
                // (13 characters) passes and is added with type 1 and channel 0.
                if (qrContent.contains("-") && qrContent.length() < 26) {
                    handleDashedCode(qrContent, 1, 0);
                } else {
                    showQrError();
                }
            }
        }
    }

    /**
     * 处理包含“-”的扫描码
     *
     * @param qrContent qr内容
     * @param scanType  扫描码类型
     * @param channel   分离式加密设备（猫眼）
     */
    private void handleDashedCode(String qrContent, int scanType, int channel) {
        // split drops trailing empty parts, so a-b- gives two parts and fails. Exactly three parts
        // are needed, and the middle one becomes the suggested nickname: e78042 for 4-e78042-6347.
        String[] codeParts = qrContent.split("-");
        if (codeParts.length == 3) {
            showNicknameDialog(qrContent, codeParts[1], scanType, channel);
        } else {
            showQrError();
        }
    }

    /**
     * 扫描结束，弹出昵称确定框
     *
     * @param qrContent 二维码
     * @param defaultNickname 默认昵称
     * @param scanType  设备类型
     */
    private void showNicknameDialog(final String qrContent, String defaultNickname, final int scanType,
            final int pushEventCH) {
        // The default nickname is only shown as a hint; the confirm listener passes whatever
        // nickname the dialog reports on to addDevice.
        InputDialog inputDialog = new InputDialog(this)
                .setTitleText(getString(R.string.dev_setup_nickname))
                .setHideCancel(false)
                .setHint(defaultNickname)
                .setConfirmListener(devNickName -> addDevice(qrContent,
                        scanType, pushEventCH, devNickName));
        inputDialog.setCancelable(false);
        inputDialog.show();
    }

    /**
     * 添加设备
     *
     * @param devCode 设备code
     * @param devType 设备类型
     */
    private void addDevice(String devCode, int devType, int pushEventCH, String devNickName) {
        // 标记设备列表需要刷新
        DeviceFragment.needReload = true;
        // 封装设备数据
        final Device device = new Device();
        device.devCode = devCode;
        device.devNickName = devNickName;
        device.devType = devType;
        device.pushEventCH = pushEventCH;
        device.deviceMode = 0;
        device.sid = -1L;
        /** 数据库操作 */
        Device dbDevice = DeviceDbManager.getInstance().getDeviceByCode(device.devCode);
        // If a device with this code already exists, is not type 3 and has a different push
        // channel, it is unsubscribed first on both push managers: codes containing TOSEE use 0
        // and codes containing TOUSA use 1. Codes with neither are not unsubscribed.
        if (dbDevice != null && dbDevice.devCode != null) {
            if (dbDevice.devType != 3) {
                if (device.pushEventCH != dbDevice.pushEventCH) {
                    // 推送改变
                    if (dbDevice.devCode.contains("TOSEE")) {
                        FcmPushManager.getInstance().unsubscribe(dbDevice, 0);
                        PushManager.getInstance().unsubscribe(dbDevice, 0);
                    } else if (dbDevice.devCode.contains("TOUSA")) {
                        FcmPushManager.getInstance().unsubscribe(dbDevice, 1);
                        PushManager.getInstance().unsubscribe(dbDevice, 1);
                    }
                }
            }
        }
        // 保存到数据库
        DeviceDbManager.getInstance().saveDevice(device);
        // 注册推送
        List<Device> devices = new ArrayList<>();
        devices.add(device);
        // Type 3 devices are never subscribed. Other devices follow the same TOSEE to 0 and TOUSA
        // to 1 mapping as the unsubscribe step, and a code with neither is saved without a
        // subscription.
        if (device.devType != 3) {
            if (device.devCode.contains("TOSEE")) {
                FcmPushManager.getInstance().subscribe(devices, 0, false);
                PushManager.getInstance().subscribe(devices, 0, false);
            } else if (device.devCode.contains("TOUSA")) {
                FcmPushManager.getInstance().subscribe(devices, 1, false);
                PushManager.getInstance().subscribe(devices, 1, false);
            }
        }
        // The screen closes right after saving, whether or not a subscription was made.
        finish();
    }

    /**
     * 显示二维码错误提示
     */
    private void showQrError() {
        // Confirming closes the whole scan screen rather than returning to scanning.
        MessageDialog messageDialog = new MessageDialog(CaptureActivity.this).setHideCancel(true)
                .setTitleText(getString(R.string.remind))
                .setMessage(getString(R.string.qr_error))
                .setListener(new MessageDialog.MessageDialogListener() {
                    @Override
                    public void onConfirmClick() {
                        finish();
                    }

                    @Override
                    public void onCancelClick() {
                    }
                });
        messageDialog.setCancelable(false);
        messageDialog.show();
    }

    /**
     * 通过ContentResolver获取图片地址
     *
     * @param context  context
     * @param uri   uri
     * @return  path
     */
    public String getImagePath(Context context, Uri uri) {
        // Starts as an empty string, which is returned when the query or cursor access throws, for
        // example when query returns a null cursor.
        String path = "";
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, projection, null,
                    null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Only the first row of the query is read.
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        } catch (Exception e) {
            LogUtil.logError(logTag, e.toString(), false);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }
}
