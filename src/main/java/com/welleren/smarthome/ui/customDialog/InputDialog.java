/*
 * Collects one line of text in a custom-styled dialog with a title, an optional hint and a close
 * icon. The chained setters only store values. onCreate, which runs when the dialog is first
 * created, inflates the layout, and initViews copies those values onto the views, so the setters
 * must be called before the first show. The two listeners are read at click time instead. A
 * confirm click passes the trimmed text, or the hint when the field is empty, to the confirm
 * listener and then dismisses.
 */
package com.welleren.smarthome.ui.customDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welleren.smarthome.R;

public class InputDialog extends Dialog implements View.OnClickListener {
    private String title;
    private String hint;
    private TextView titleView;
    private EditText inputView;
    private Button confirmButton;
    private ImageView cancelButton;
    /**
     * -1 means no type was set, so the layout's own input type is kept; any other value goes
     * straight to EditText.setInputType.
     */
    private int inputType = -1;
    private boolean hideCancel = false;
    private boolean outsideTouchCancelable = true;
    private InputConfirmListener confirmListener;
    private InputCancelListener cancelListener;
    private TextWatcher textWatcher;


    public InputDialog(Context context) {
        // 使用自定义 dialog 样式
        super(context, R.style.customDialog);
    }

    public InputDialog setTitleText(String title) {
        this.title = title;
        return this;
    }

    public InputDialog setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public InputDialog setInputType(int type) {
        this.inputType = type;
        return this;
    }

    public InputDialog setOutsideTouchCancelable(boolean outsideTouchCancelable) {
        this.outsideTouchCancelable = outsideTouchCancelable;
        return this;
    }

    public InputDialog setHideCancel(boolean hideCancel) {
        this.hideCancel = hideCancel;
        return this;
    }

    public InputDialog setTextWatcher(TextWatcher textWatcher) {
        this.textWatcher = textWatcher;
        return this;
    }

    /**
     * Returns null until onCreate has run, because inputView is only looked up in initViews.
     */
    public EditText getInputView() {
        return inputView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_text_input);
        setCanceledOnTouchOutside(outsideTouchCancelable);
        initViews();
    }

    private void initViews() {
        titleView = findViewById(R.id.alert_title);
        inputView = findViewById(R.id.alert_input);
        confirmButton = findViewById(R.id.alert_confirm);
        confirmButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.alert_cancel);
        cancelButton.setOnClickListener(this);

        if (inputType != -1) {
            inputView.setInputType(inputType);
        }
        inputView.setHint(hint);

        // An empty or null title leaves whatever text the layout gives the title view.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        if (textWatcher != null) {
            // The watcher is attached once, here, so a watcher set after creation is never added.
            inputView.addTextChangedListener(textWatcher);
        }

        if (hideCancel) {
            cancelButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only this click reaches cancelListener; cancelling by touching outside or with the
            // back key closes the dialog without calling it.
            case R.id.alert_cancel:
                if (cancelListener != null) {
                    cancelListener.onInputCancelClick();
                }
                dismiss();
                break;
            case R.id.alert_confirm:
                if (confirmListener != null) {
                    String text = inputView.getText().toString().trim();
                    // empty input falls back to the hint text
                    text = (text.equals("") && inputView.getHint() != null) ? inputView.getHint().toString().trim() : text;
                    confirmListener.onConfirmClick(text);
                }
                // Dismissal happens whether or not a confirm listener is set; the text is read
                // only when a listener will receive it.
                dismiss();
                break;
        }
    }

    public InputDialog setConfirmListener(InputConfirmListener listener) {
        confirmListener = listener;
        return this;
    }

    public InputDialog setCancelListener(InputCancelListener listener) {
        cancelListener = listener;
        return this;
    }

    public interface InputConfirmListener {
        void onConfirmClick(String inputText);
    }

    public interface InputCancelListener {
        void onInputCancelClick();
    }
}
