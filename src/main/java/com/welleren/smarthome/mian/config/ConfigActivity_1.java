/*
 * First setup screen. It shows a device prompt, colors the prompt's closing words red for the two
 * known texts, and animates a picture by swapping two drawables once a second while the screen is
 * visible. A java.util.Timer fires on its own thread and only posts message 0 to a main-thread
 * handler, which does the swap, so views are touched only on the main thread. onResume starts the
 * timer and onPause stops it. The button opens the second setup step with a slide animation.
 */
package com.welleren.smarthome.mian.config;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.welleren.smarthome.R;
import com.welleren.smarthome.util.UiUtil;
import com.welleren.smarthome.base.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ConfigActivity_1 extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.config_1_btn)
    Button mConfig1Btn;
    @BindView(R.id.config_text_top)
    TextView mConfigTextTop;
    @BindView(R.id.config_img_1_1)
    ImageView mConfigImg11;

    private Timer refreshTimer;
    private TimerTask refreshTask;

    /**
     * Chooses which drawable the next tick shows; it flips on every tick.
     */
    private boolean imageToggle = false;
    /**
     * The static handler holds the activity only through a weak reference, so queued messages do
     * not keep a finished activity in memory.
     */
    private Handler handler = new ActivityHandler(this);

    @Override
    protected int getLayoutId() {
        return R.layout.activity_config_1;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setupToolbar(mToolbar);
    }

    @Override
    protected void initViews() {
        String text = mConfigTextTop.getText().toString();
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(android.R.color.holo_red_light));
        //只能适配中英文
        if(text.equals("请启动设备，查看设备是否 红灯闪烁")){
            style.setSpan(redSpan,text.indexOf("红"),text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }else if(text.equals("Please Start the device to check if the device is flashing red")){
            // Starting at the last "f" colors "flashing red" through the end of the sentence.
            style.setSpan(redSpan,text.lastIndexOf("f"),text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        mConfigTextTop.setText(style);
    }

    @Override
    protected void release() {
        // Drops any ticks still queued when the activity is released.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startRefreshTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopRefreshTimer();
    }

    private void startRefreshTimer() {
        // Stopping first means repeated resumes never leave two timers running.
        stopRefreshTimer();
        refreshTimer = new Timer();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
        // The first tick comes after one second and then one every second, so the picture changes
        // once per second.
        refreshTimer.schedule(refreshTask, 1000, 1000);
    }

    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }

        // Clears ticks the cancelled timer has already posted, so no swap happens after pause.
        handler.removeCallbacksAndMessages(null);
    }

    @OnClick({R.id.config_1_btn, R.id.return_back})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.return_back:
                finish();
                break;
            case R.id.config_1_btn://下一步 跳转配置2
                Intent intent = new Intent(UiUtil.getContext(), ConfigActivity_2.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                break;
        }
    }

    @Override
    public void finish() {
        // Set before super.finish so that leaving this screen uses the hold and slide-to-right
        // animation, mirroring the slide used to enter the next step.
        overridePendingTransition(R.anim.hold, R.anim.slide_to_right);
        super.finish();
    }

    private static class ActivityHandler extends android.os.Handler {

        private final WeakReference<ConfigActivity_1> activityRef;

        private ActivityHandler(ConfigActivity_1 activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already be collected, in which case the tick is ignored.
            if (activityRef.get() == null) {
                return;
            }
            ConfigActivity_1 activity = activityRef.get();
            switch (msg.what) {
                case 0:
                    if (activity.imageToggle) {
                        activity.mConfigImg11.setBackground(activity.getResources().getDrawable(R.drawable.config_img_1_1));
                    } else {
                        activity.mConfigImg11.setBackground(activity.getResources().getDrawable(R.drawable.config_img_1_2));
                    }
                    // Flipping after each swap alternates the drawables: config_img_1_2 on the
                    // first tick, config_img_1_1 on the second, and so on.
                    activity.imageToggle = !activity.imageToggle;
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
