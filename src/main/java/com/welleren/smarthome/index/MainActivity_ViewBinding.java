/*
 * Connects MainActivity's view fields to the views in source and sends the six toolbar buttons'
 * clicks to its single onClick, where the clicked view tells them apart. The constructor does all
 * lookups and wiring at once; unbind undoes both and may only run once. The clickable views are
 * also kept in this object's own fields, so unbind can take their listeners off after clearing the
 * activity's fields. The delete button has no activity field and is reachable only through them.
 */
package com.welleren.smarthome.index;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;

/**
 * Binds MainActivity's toolbar, drawer and selection-mode views and routes the six toolbar
 * buttons to onClick().
 */
public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; its null value is how a second unbind is detected.
   */
  private MainActivity target;

  private View toolMenuView;

  private View toolAddView;

  private View toolChooseView;

  private View toolCancelView;

  private View toolSelectAllView;

  private View toolDeleteBtnView;

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing from source or the view has another
    // type, and the quoted text names the field in that error, so a layout without one of these
    // ids fails here rather than later.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mAppBar = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBar'", AppBarLayout.class);
    target.mNavView = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'mNavView'", NavigationView.class);
    target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
    view = Utils.findRequiredView(source, R.id.tool_menu, "field 'mToolMenu' and method 'onClick'");
    target.mToolMenu = Utils.castView(view, R.id.tool_menu, "field 'mToolMenu'", ImageButton.class);
    toolMenuView = view;
    // DebouncingOnClickListener ignores clicks until its shared flag is reset by a post to the
    // main thread, so a fast double tap on any of these buttons calls onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mToolTitle = Utils.findRequiredViewAsType(source, R.id.tool_title, "field 'mToolTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tool_add, "field 'mToolAdd' and method 'onClick'");
    target.mToolAdd = Utils.castView(view, R.id.tool_add, "field 'mToolAdd'", Button.class);
    toolAddView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tool_choose, "field 'mToolChoose' and method 'onClick'");
    target.mToolChoose = Utils.castView(view, R.id.tool_choose, "field 'mToolChoose'", Button.class);
    toolChooseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mToolRedPoint = Utils.findRequiredViewAsType(source, R.id.tool_red_point, "field 'mToolRedPoint'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.tool_cancel, "field 'mToolCancel' and method 'onClick'");
    target.mToolCancel = Utils.castView(view, R.id.tool_cancel, "field 'mToolCancel'", TextView.class);
    toolCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tool_select_all, "field 'mToolSelectAll' and method 'onClick'");
    target.mToolSelectAll = Utils.castView(view, R.id.tool_select_all, "field 'mToolSelectAll'", TextView.class);
    toolSelectAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mToolDeleteText = Utils.findRequiredViewAsType(source, R.id.tool_delete_text, "field 'mToolDeleteText'", TextView.class);
    target.mToolDeletePanel = Utils.findRequiredViewAsType(source, R.id.tool_delete_panel, "field 'mToolDeletePanel'", RelativeLayout.class);
    // Bound for its click only, so no activity field is set and only toolDeleteBtnView holds the
    // view.
    view = Utils.findRequiredView(source, R.id.tool_delete_btn, "method 'onClick'");
    toolDeleteBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before anything else, so a repeated call throws at the check above instead of
    // working on fields that are already null.
    this.target = null;

    // After this the activity holds none of these views, and it must not use these fields again.
    target.mToolbar = null;
    target.mAppBar = null;
    target.mNavView = null;
    target.mDrawerLayout = null;
    target.mToolMenu = null;
    target.mToolTitle = null;
    target.mToolAdd = null;
    target.mToolChoose = null;
    target.mToolRedPoint = null;
    target.mToolCancel = null;
    target.mToolSelectAll = null;
    target.mToolDeleteText = null;
    target.mToolDeletePanel = null;

    // The listeners reach the activity through target, so removing them ends the views' reference
    // to it.
    toolMenuView.setOnClickListener(null);
    toolMenuView = null;
    toolAddView.setOnClickListener(null);
    toolAddView = null;
    toolChooseView.setOnClickListener(null);
    toolChooseView = null;
    toolCancelView.setOnClickListener(null);
    toolCancelView = null;
    toolSelectAllView.setOnClickListener(null);
    toolSelectAllView = null;
    toolDeleteBtnView.setOnClickListener(null);
    toolDeleteBtnView = null;
  }
}
