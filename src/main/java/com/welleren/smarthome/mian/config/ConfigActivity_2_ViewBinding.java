/*
 * Binds ConfigActivity_2 to an inflated layout. The constructor looks up five views by id and
 * stores them in the activity's fields. Taps on three of them (the button, the tips text and the
 * back control) all go to the activity's single onClick. unbind undoes this, and it may run only
 * once, after the constructor.
 */
package com.welleren.smarthome.mian.config;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;

public class ConfigActivity_2_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind. A null value means the binding is spent, which
     * is how a second unbind is caught.
     */
    private ConfigActivity_2 target;

    /**
     * Kept only so unbind can detach their click listeners.
     */
    private View config2BtnView;
    private View config2TipsView;
    private View returnBackView;

    @UiThread
    public ConfigActivity_2_ViewBinding(ConfigActivity_2 target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the layout has no view with this id. The string names the
        // field and the method for that error message.
        view = Utils.findRequiredView(source, R.id.config_2_btn, "field 'mConfig2Btn' and method 'onClick'");
        target.mConfig2Btn = Utils.castView(view, R.id.config_2_btn, "field 'mConfig2Btn'", Button.class);
        config2BtnView = view;
        // DebouncingOnClickListener drops taps that arrive while an earlier one is still pending,
        // so a fast double tap reaches onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.mConfigImg21 = Utils.findRequiredViewAsType(source, R.id.config_img_2_1, "field 'mConfigImg21'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.config_2_tips, "field 'mConfig2Tips' and method 'onClick'");
        target.mConfig2Tips = Utils.castView(view, R.id.config_2_tips, "field 'mConfig2Tips'", TextView.class);
        config2TipsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.mConfig2Status = Utils.findRequiredViewAsType(source, R.id.config_2_status, "field 'mConfig2Status'", TextView.class);
        target.mConfigTextTop = Utils.findRequiredViewAsType(source, R.id.config_text_top,
                "field 'mConfigTextTop'", TextView.class);
        // The back control gets a click handler but no field in the activity.
        view = Utils.findRequiredView(source, R.id.return_back, "method 'onClick'");
        returnBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ConfigActivity_2 target = this.target;
        // A second call throws here instead of touching views that were already released.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Nulling the fields stops the activity from holding views after the layout is gone.
        target.mConfig2Btn = null;
        target.mConfigImg21 = null;
        target.mConfig2Tips = null;
        target.mConfig2Status = null;
        target.mConfigTextTop = null;

        // Removing the listeners drops their reference to the activity, so views that outlive it
        // do not keep it alive.
        config2BtnView.setOnClickListener(null);
        config2BtnView = null;
        config2TipsView.setOnClickListener(null);
        config2TipsView = null;
        returnBackView.setOnClickListener(null);
        returnBackView = null;
    }
}
