/*
 * Displays a bitmap with a confirm button and a close icon. The bitmap is read in initViews during
 * onCreate, so setQrBitmap must be called before the dialog is first shown. A touch outside always
 * cancels the dialog. Both buttons dismiss it, but only confirm notifies the listener.
 */
package com.welleren.smarthome.ui.customDialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.welleren.smarthome.R;

public class QrCodeDialog extends Dialog implements View.OnClickListener {
    private Bitmap qrBitmap;
    private QrCodeDialogListener listener;

    public QrCodeDialog(Context context) {
        // 使用自定义 dialog 样式
        super(context, R.style.customDialog);
    }

    public QrCodeDialog setQrBitmap(Bitmap bitmap) {
        this.qrBitmap = bitmap;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_generate_code);
        setCanceledOnTouchOutside(true);
        initViews();
    }

    private void initViews() {
        Button confirmButton = findViewById(R.id.alert_confirm);
        confirmButton.setOnClickListener(this);
        ImageView cancelButton = findViewById(R.id.alert_cancel);
        cancelButton.setOnClickListener(this);

        ImageView img = findViewById(R.id.img_qr_code);
        img.setImageBitmap(qrBitmap);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alert_cancel:
                // Closing through the icon reports nothing to the listener.
                dismiss();
                break;
            case R.id.alert_confirm:
                // The listener is checked at click time, so setListener may be called before or
                // after the dialog is shown.
                if (listener != null) {
                    listener.onConfirmClick();
                }
                dismiss();
                break;
        }
    }

    public QrCodeDialog setListener(QrCodeDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public interface QrCodeDialogListener {
        void onConfirmClick();
    }
}
