/*
 * Lets the user pick the doorbell's recording length in a list of four choices worth 0, 15, 30 and
 * 45 seconds. The choice goes to the bell through App.doorBell.setConfig, and only on success is
 * it stored on the Device and the screen closed. The Device comes from the intent or the saved
 * state, and both exit paths hand it back to the caller with result code 3. When the screen goes
 * to the background it disconnects the bell. On return it closes itself and the activity
 * registered under key 4.
 */
package com.welleren.smarthome.mian.live.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.welleren.smarthome.R;
import com.welleren.smarthome.util.ActivityStack;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.base.BaseActivity;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.common.App;
import com.bellaLio.DoorBell;
import com.welleren.smarthome.mian.live.setup.adapter.RecTimeAdapter;
import com.welleren.smarthome.ui.LineItemDecotation;

public class DeviceSetUpRecTimeActivity extends BaseActivity {
  @BindView(R.id.toolbar)
  Toolbar mToolbar;
  @BindView(R.id.return_back)
  ImageView mReturnBack;
  @BindView(R.id.recyclerView)
  RecyclerView mRecyclerView;

  private Device device;

  /**
   * stopped is set once the screen has gone to the background. finishing marks a deliberate close,
   * so onStop does not treat that close as backgrounding.
   */
  private boolean stopped;
  private boolean finishing;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_device_setup_rec_time;
  }

  @OnClick(R.id.return_back)
  public void Click(View view) {
    switch (view.getId()) {
      case R.id.return_back:
        // Disabling the back icon keeps further taps from calling finish again.
        mReturnBack.setClickable(false);
        finish();
        break;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("DEVICE", device);
  }

  @Override
  protected void initData(Bundle savedInstanceState) {
    setupToolbar(mToolbar);

    // Saved state takes priority over the intent, so a recreated activity keeps any recording
    // value already set on device.
    if (savedInstanceState != null) {
      device = (Device) savedInstanceState.getSerializable("DEVICE");
    }else {
      device = (Device) getIntent().getSerializableExtra("DEVICE");
    }

    mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    mRecyclerView.addItemDecoration(new LineItemDecotation(this, 1));
  }

  @Override
  protected void initViews() {
    // List positions must line up with indexToSeconds and getSelectedIndex: position n stands for
    // 0, 15, 30 or 45 seconds in that order.
    String[] times = {getString(R.string.dev_setup_scenes_0), "15s", "30s", "45s"};
    final RecTimeAdapter adapter = new RecTimeAdapter(times, mRecyclerView);

    // The selection is set before the adapter is attached, so the first layout already marks the
    // current value.
    adapter.selectedPosition = getSelectedIndex();
    adapter.setOnItemClickListener(this::onTimeSelected);

    mRecyclerView.setAdapter(adapter);
    ActivityStack.getInstance().addActivity(6, this);
  }

  private void onTimeSelected(int position) {
    int seconds = indexToSeconds(position);

    // device is updated and the screen closed only when the bell accepts the value. On failure the
    // list stays open and device keeps its old value.
    if(App.doorBell.setConfig(DoorBell.P2P_ATTR_REC_ON, seconds)) {
      device.recorderOn = seconds;
      finish();
    }
  }

  private int indexToSeconds(int index) {
    switch (index) {
      case 0:
        return 0;
      case 1:
        return 15;
      case 2:
        return 30;
      case 3:
        return 45;
    }

    // Positions outside 0..3 fall back to 0 seconds.
    return 0;
  }

  private int getSelectedIndex() {
    int index = 0;

    // A recorderOn outside {0, 15, 30, 45}, such as 20, leaves index at 0, so the first row is
    // marked.
    switch (device.recorderOn) {
      case 0:
        index = 0;
        break;
      case 15:
        index = 1;
        break;
      case 30:
        index = 2;
        break;
      case 45:
        index = 3;
        break;
    }

    return index;
  }


  @Override
  protected void onStart() {
    super.onStart();
    // This block runs only after onStop has marked the screen as stopped. It closes the activity
    // stored under key 4 and then this one through super.finish, which skips this class's finish
    // and its transition.
    if (stopped) {
      Activity setupActivity = ActivityStack.getInstance().getActivity(4);
      if (setupActivity != null) {
        setupActivity.finish();
      }

      Intent i = new Intent();
      i.putExtra("DEVICE", device);
      setResult(3, i);
      super.finish();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // finishing rules out a normal close, and stopped limits this to one disconnect per stay on
    // screen.
    if (!finishing && !stopped) {
      if (App.doorBell != null && (App.doorBell.isConnected() || App.doorBell.isConnecting())) {
        App.doorBell.disConnect();
        LogUtil.logInfo("DeviceSetUpRecTimeActivity", "后台");
      }
      stopped = true;
    }
  }

  @Override
  protected void release() {
    ActivityStack.getInstance().removeActivity(6);
  }

  @Override
  public void finish() {
    // Set first, so the onStop that follows this close does not disconnect the bell.
    finishing = true;
    Intent i = new Intent();
    i.putExtra("DEVICE", device);
    setResult(3, i);
    super.finish();
    overridePendingTransition(R.anim.hold, R.anim.slide_to_right);
  }
}
