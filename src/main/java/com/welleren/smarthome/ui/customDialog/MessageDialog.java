/*
 * Shows a title and a message with a confirm button and a close icon, and reports which one was
 * pressed through a single listener before dismissing. The setters store values that onCreate
 * copies onto the views when the dialog is first created, so they must come before the first show.
 * The listener is read at click time and may be set later.
 */
package com.welleren.smarthome.ui.customDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welleren.smarthome.R;

public class MessageDialog extends Dialog implements View.OnClickListener {
    private String title;
    private String message;
    private boolean hideCancel = false;
    private boolean outsideTouchCancelable = true;
    private MessageDialogListener listener;


    public MessageDialog(Context context) {
        // 使用自定义 dialog 样式
        super(context, R.style.customDialog);
    }

    public MessageDialog setTitleText(String title) {
        this.title = title;
        return this;
    }

    public MessageDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public MessageDialog setHideCancel(boolean hideCancel) {
        this.hideCancel = hideCancel;
        return this;
    }

    public MessageDialog setOutsideTouchCancelable(boolean outsideTouchCancelable) {
        this.outsideTouchCancelable = outsideTouchCancelable;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_text_msg);
        // The flag is read here once, so calling setOutsideTouchCancelable after creation has no
        // effect.
        setCanceledOnTouchOutside(outsideTouchCancelable);
        initViews();
    }

    private void initViews() {
        TextView titleView = findViewById(R.id.alert_title);
        TextView messageView = findViewById(R.id.alert_msg);
        Button confirmButton = findViewById(R.id.alert_confirm);
        confirmButton.setOnClickListener(this);
        ImageView cancelButton = findViewById(R.id.alert_cancel);
        cancelButton.setOnClickListener(this);

        // The message is set unconditionally, unlike the title, which keeps the layout's text when
        // it is empty or null.
        messageView.setText(message);

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        if (hideCancel) {
            cancelButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // onCancelClick fires only for the close icon; a touch outside or the back key cancels
            // the dialog without it.
            case R.id.alert_cancel:
                if (listener != null) {
                    listener.onCancelClick();
                }
                dismiss();
                break;
            case R.id.alert_confirm:
                // Both buttons dismiss the dialog even when no listener is set.
                if (listener != null) {
                    listener.onConfirmClick();
                }
                dismiss();
                break;
        }
    }

    public MessageDialog setListener(MessageDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public interface MessageDialogListener {
        void onConfirmClick();
        void onCancelClick();
    }
}
