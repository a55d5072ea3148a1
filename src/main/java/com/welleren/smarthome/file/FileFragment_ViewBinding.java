/*
 * Binds FileFragment's grid and no-data text to their layout views by id when constructed, and
 * unbind sets both fields back to null. A second unbind throws IllegalStateException because the
 * target was already cleared.
 */
package com.welleren.smarthome.file;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;

public class FileFragment_ViewBinding implements Unbinder {
  private FileFragment target;

  @UiThread
  public FileFragment_ViewBinding(FileFragment target, View source) {
    this.target = target;

    // Each lookup fails with an error naming the field if its view is missing or has the wrong
    // type.
    target.mFileRecyclerView = Utils.findRequiredViewAsType(source, R.id.file_list, "field 'mFileRecyclerView'", RecyclerView.class);
    target.mFileNoData = Utils.findRequiredViewAsType(source, R.id.file_no_data, "field 'mFileNoData'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FileFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFileRecyclerView = null;
    target.mFileNoData = null;
  }
}
