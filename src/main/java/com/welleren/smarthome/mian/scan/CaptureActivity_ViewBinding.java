/*
 * Fills the five view fields of CaptureActivity from a root view and clears them again on unbind;
 * CaptureActivity gets an instance through ButterKnife.bind in onCreate and calls unbind in
 * onDestroy.
 */
package com.welleren.smarthome.mian.scan;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;
import com.welleren.smarthome.mian.scan.zxing.view.ViewfinderView;

public class CaptureActivity_ViewBinding implements Unbinder {
  private CaptureActivity target;

  @UiThread
  public CaptureActivity_ViewBinding(CaptureActivity target, View source) {
    this.target = target;

    target.mCapturePreviewView = Utils.findRequiredViewAsType(source, R.id.capture_preview_view, "field 'mCapturePreviewView'", SurfaceView.class);
    target.viewfinderView = Utils.findRequiredViewAsType(source, R.id.capture_viewfinder_view, "field 'viewfinderView'", ViewfinderView.class);
    target.mButtonOpenorcloseClick = Utils.findRequiredViewAsType(source, R.id.button_openorcloseClick, "field 'mButtonOpenorcloseClick'", ImageView.class);
    target.mBack = Utils.findRequiredViewAsType(source, R.id.back, "field 'mBack'", ImageView.class);
    target.mScanWithLocalImg = Utils.findRequiredViewAsType(source, R.id.scan_with_local_img, "field 'mScanWithLocalImg'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // unbind works once; a second call finds target null and throws IllegalStateException. The
    // fields are nulled so the activity no longer refers to its views.
    CaptureActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCapturePreviewView = null;
    target.viewfinderView = null;
    target.mButtonOpenorcloseClick = null;
    target.mBack = null;
    target.mScanWithLocalImg = null;
  }
}
