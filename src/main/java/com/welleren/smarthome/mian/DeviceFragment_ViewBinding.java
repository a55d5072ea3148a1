/*
 * Butter Knife-style binding: the constructor finds the list and the no-data text by id and
 * assigns them to the fragment's fields, failing if either is missing or of the wrong type. unbind
 * nulls both fields and throws if it is called a second time.
 */
package com.welleren.smarthome.mian;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;

public class DeviceFragment_ViewBinding implements Unbinder {
  private DeviceFragment target;

  @UiThread
  public DeviceFragment_ViewBinding(DeviceFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_device_list, "field 'mRecyclerView'", RecyclerView.class);
    target.mMainNoData = Utils.findRequiredViewAsType(source, R.id.main_no_data, "field 'mMainNoData'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DeviceFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mMainNoData = null;
  }
}
