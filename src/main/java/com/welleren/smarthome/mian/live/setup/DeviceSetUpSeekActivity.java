/*
 * Shows one seek bar for one doorbell setting chosen by the TYPE extra: 0 is PIR sensitivity, 2 is
 * ring volume, and any other value except 1 is intercom volume; type 1 sets up no labels and sends
 * nothing. Moving the bar updates the value label during the drag. Releasing it sends the value
 * through App.doorBell.setConfig and saves it on the Device only if the bell accepts it; otherwise
 * the bar returns to where the drag began. For PIR in deviceMode 1, bar progress 0..2 maps onto
 * levels 1..3, so every read and write shifts by one. Going to the background disconnects the
 * bell, and both exits hand the Device back with result code 2.
 */
package com.welleren.smarthome.mian.live.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.welleren.smarthome.R;
import com.welleren.smarthome.util.ActivityStack;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.base.BaseActivity;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.common.App;
import com.bellaLio.DoorBell;

import java.util.Locale;

public class DeviceSetUpSeekActivity extends BaseActivity {
  @BindView(R.id.toolbar_title)
  TextView mToolbarTitle;
  @BindView(R.id.toolbar)
  Toolbar mToolbar;
  @BindView(R.id.return_back)
  ImageView mReturnBack;
  @BindView(R.id.tv_sub_title)
  TextView mTvSubTitle;
  @BindView(R.id.vaule)
  TextView mVaule;
  @BindView(R.id.seek_right)
  ImageView mSeekRight;
  @BindView(R.id.seek_left)
  ImageView mSeekLeft;
  @BindView(R.id.vaule_description)
  TextView mVauleDescription;
  @BindView(R.id.dev_setup_seek)
  SeekBar mDevSetupSeek;
  private Device device;
  /**
   * type picks the setting handled in initData and in the listener. deviceMode only changes PIR
   * handling: mode 1 leaves level 0 off the bar, and mode 0 shows all four levels.
   */
  private int type;

  private boolean stopped;
  private boolean finishing;
  private int deviceMode;
  // the value shown when the drag began; a refused value goes back to it
  private String startText;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_device_setup_seek;
  }

  @OnClick(R.id.return_back)
  public void Click(View view) {
    switch (view.getId()) {
      case R.id.return_back:
        // Disabling the icon stops further taps from calling finish again.
        mReturnBack.setClickable(false);
        finish();
        break;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("DEVICE", device);
    outState.putInt("TYPE", type);
    outState.putInt("deviceMode", deviceMode);
  }

  @Override
  protected void initData(Bundle savedInstanceState) {
    setupToolbar(mToolbar);

    // device is null on a fresh create, so saved state is used whenever it exists. type and
    // deviceMode are restored with it, which keeps the bar mapping the same after recreation.
    if (savedInstanceState != null && device == null) {
      device = (Device) savedInstanceState.getSerializable("DEVICE");
      type = savedInstanceState.getInt("TYPE");
      deviceMode = savedInstanceState.getInt("deviceMode");
    } else {
      device = (Device) getIntent().getSerializableExtra("DEVICE");
      type = getIntent().getIntExtra("TYPE", 0);
      deviceMode = getIntent().getIntExtra("deviceMode",0);
    }

    if (type == 0) {
      mToolbarTitle.setText(R.string.dev_setup_pir_sensitivity);
      mTvSubTitle.setText(R.string.dev_setup_pir_sensitivity);

      // Example: in mode 1 with a stored pir of 3, the label shows the high string and the bar
      // gets progress 2 of max 2.
      int pir = device.getPir();
      LogUtil.logInfo("setup seek", "pir : " + pir + " , pirStat : " + levelToText(pir));
      mVaule.setText(levelToText(pir));

      // in mode 1 the seek bar starts at level 1, so progress is level - 1
      if(deviceMode == 1){
        mDevSetupSeek.setMax(2);
        pir --;
      }else if(deviceMode == 0){
        mDevSetupSeek.setMax(3);
      }
      // For a deviceMode other than 0 or 1, the bar keeps whatever max it already has.
      mDevSetupSeek.setProgress(pir);
      mSeekRight.setBackground(getResources().getDrawable(R.drawable.set_pir_big));
      mSeekLeft.setBackground(getResources().getDrawable(R.drawable.set_pir));
      mVauleDescription.setVisibility(View.VISIBLE);
    } else if (type == 1) {
      // type 1 sets up nothing here
    } else if (type == 2) {
      mToolbarTitle.setText(R.string.dev_setup_ring_volume);
      mTvSubTitle.setText(R.string.dev_setup_ring_volume);

      mVaule.setText(String.format(Locale.getDefault(), "%d", device.getRingVolume()));

      // Volumes map one to one onto progress 0..10, so no offset is applied in either direction.
      mDevSetupSeek.setMax(10);
      mDevSetupSeek.setProgress(device.getRingVolume());
      mSeekRight.setBackground(getResources().getDrawable(R.drawable.set_voice));
      mSeekLeft.setBackground(getResources().getDrawable(R.drawable.set_voice_small));
    } else {
      mToolbarTitle.setText(R.string.dev_setup_intercom_volume);
      mTvSubTitle.setText(R.string.dev_setup_intercom_volume);

      mVaule.setText(String.format(Locale.getDefault(), "%d", device.getIntercomVolume()));

      mDevSetupSeek.setMax(10);
      mDevSetupSeek.setProgress(device.getIntercomVolume());
      mSeekRight.setBackground(getResources().getDrawable(R.drawable.set_voice));
      mSeekLeft.setBackground(getResources().getDrawable(R.drawable.set_voice_small));
    }


    mDevSetupSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and for the rollback setProgress alike, so the label always follows
        // the bar.
        if (type == 0) {
          if(deviceMode == 1){
            // Undoes the mode 1 offset: progress 0 becomes level 1, the low string.
            progress ++ ;
          }
          // levelToText also rewrites the description line as a side effect.
          mVaule.setText(levelToText(progress));
        } else if (type == 1) {
          mVaule.setText(String.format(Locale.getDefault(), "%d", progress));
        } else if (type == 2) {
          mVaule.setText(String.format(Locale.getDefault(), "%d", progress));
        } else {
          mVaule.setText(String.format(Locale.getDefault(), "%d", progress));
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // Kept as text rather than a number. textToLevel turns it back into a value on rollback,
        // which works for both the level strings and the plain volume numbers.
        startText = mVaule.getText().toString();
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        LogUtil.logInfo("DeviceSetUpSeekActivity", "seek progress : " + seekBar.getProgress());
        // Starts false, so type 1, which sends nothing, always snaps back to the start value.
        boolean result = false;

        if (type == 0) {
          int pir = seekBar.getProgress();
          if(deviceMode ==1){
            pir ++ ;
          }
          // The level sent is the one shown: in mode 1 a progress of 1 sends 2.
          result = App.doorBell.setConfig(DoorBell.P2P_ATTR_PIR_ON, pir);
          if (result) {
            device.setPir(pir);
          }
        } else if (type == 1) {
          // type 1 has nothing to send
        } else if (type == 2) {
          result = App.doorBell.setConfig(DoorBell.P2P_ATTR_RING_VOL, seekBar.getProgress());
          if (result) {
            device.setRingVolume(seekBar.getProgress());
          }
        } else {
          result = App.doorBell.setConfig(DoorBell.P2P_ATTR_INTERCOM_VOL, seekBar.getProgress());
          if (result) {
            device.setIntercomVolume(seekBar.getProgress());
          }
        }
        // Example: a mode 1 PIR drag from the middle string to high is refused. textToLevel gives
        // 2, minus 1 sets progress 1, and onProgressChanged restores the middle label.
        if (!result) {
          // the PIR bar of mode 1 starts at level 1, as in initData
          mDevSetupSeek.setProgress(textToLevel(startText) - (type == 0 && deviceMode == 1 ? 1 : 0));
        }
      }
    });
  }

  /**
   * Maps a PIR level to its label string and sets the matching description. Levels 0, 1 and 2 have
   * their own strings; any other value, including 3 or an out-of-range level, gets the high
   * string.
   */
  private String levelToText(int level) {
    String text = "";

    if (level == 0) {
      text = getString(R.string.dev_setup_scenes_0);
      mVauleDescription.setText(R.string.dev_setup_pir_sensitivity_0);
    } else if (level == 1) {
      text = getString(R.string.low);
      mVauleDescription.setText(R.string.dev_setup_pir_sensitivity_3);
    } else if (level == 2) {
      text = getString(R.string.middle);
      mVauleDescription.setText(R.string.dev_setup_pir_sensitivity_2);
    } else {
      text = getString(R.string.high);
      mVauleDescription.setText(R.string.dev_setup_pir_sensitivity_1);
    }

    return text;
  }

  /**
   * Reverses levelToText for the four level strings, compared in the current locale. Any other
   * text is parsed as a plain integer for the volume bars, and text that is neither gives 0.
   */
  private int textToLevel(String text) {
    if (text.equals(getString(R.string.dev_setup_scenes_0))) {
      return 0;
    }

    if (text.equals(getString(R.string.low))) {
      return 1;
    }

    if (text.equals(getString(R.string.middle))) {
      return 2;
    }

    if (text.equals(getString(R.string.high))) {
      return 3;
    }

    try {
      return Integer.parseInt(text);
    } catch (Exception exp) {
    }

    return 0;
  }

  @Override
  protected void initViews() {
    // Registers this screen under key 7; release removes it.
    ActivityStack.getInstance().addActivity(7, this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Reached only after onStop has marked the screen as stopped. It closes the activity under key
    // 4 and then this one through super.finish, skipping this class's finish so no transition
    // plays.
    if (stopped) {
      Activity setupActivity = ActivityStack.getInstance().getActivity(4);
      if (setupActivity != null) {
        setupActivity.finish();
      }

      Intent i = new Intent();
      i.putExtra("DEVICE", device);
      setResult(2, i);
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
        LogUtil.logInfo("DeviceSetUpSeekActivity", "后台");
      }
      stopped = true;
    }
  }

  @Override
  protected void release() {
    ActivityStack.getInstance().removeActivity(7);
  }

  @Override
  public void finish() {
    // Set before closing, so the following onStop leaves the bell connected.
    finishing = true;
    Intent i = new Intent();
    i.putExtra("DEVICE", device);
    setResult(2, i);
    super.finish();
    overridePendingTransition(R.anim.hold, R.anim.slide_to_right);
  }
}
