/*
 * Binds FileActivity's layout views to its fields and wires the share button's clicks to
 * FileActivity.onClick, and unbind undoes both. The constructor fills the fields from the given
 * source view, and unbind clears them again.
 */
package com.welleren.smarthome.file.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;
import com.welleren.smarthome.file.activity.view.FileViewPager;
import com.welleren.smarthome.file.activity.view.GalleryPhotoView;

public class FileActivity_ViewBinding implements Unbinder {
  private FileActivity target;

  private View shareFileView;

  @UiThread
  public FileActivity_ViewBinding(final FileActivity target, View source) {
    this.target = target;

    View view;
    target.mBackground = Utils.findRequiredViewAsType(source, R.id.background, "field 'mBackground'", ImageView.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.photo_viewpager, "field 'mViewPager'", FileViewPager.class);
    target.mTvIndex = Utils.findRequiredViewAsType(source, R.id.tv_index, "field 'mTvIndex'", TextView.class);
    target.mAnimPhotoView = Utils.findRequiredViewAsType(source, R.id.animPhotoView, "field 'mAnimPhotoView'", GalleryPhotoView.class);
    // The share view is both a field and a click target, so it is kept in shareFileView for unbind
    // to detach its listener.
    view = Utils.findRequiredView(source, R.id.share_file, "field 'mShareFile' and method 'onClick'");
    target.mShareFile = Utils.castView(view, R.id.share_file, "field 'mShareFile'", ImageView.class);
    shareFileView = view;
    // Clicks go through a debouncing listener, so quick repeated taps are dropped before reaching
    // onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FileActivity target = this.target;
    // A second unbind finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBackground = null;
    target.mViewPager = null;
    target.mTvIndex = null;
    target.mAnimPhotoView = null;
    target.mShareFile = null;

    shareFileView.setOnClickListener(null);
    shareFileView = null;
  }
}
