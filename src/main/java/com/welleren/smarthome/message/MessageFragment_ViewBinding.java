/*
 * Looks up the fragment's message list, swipe layout and no-data text by id in the given root view
 * and assigns them to its fields. findRequiredViewAsType fails if a view is missing or of another
 * type. unbind clears those fields and the stored target, and a second call throws
 * IllegalStateException.
 */
package com.welleren.smarthome.message;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;

public class MessageFragment_ViewBinding implements Unbinder {
  private MessageFragment target;

  @UiThread
  public MessageFragment_ViewBinding(MessageFragment target, View source) {
    this.target = target;

    target.mMessageList = Utils.findRequiredViewAsType(source, R.id.message_list, "field 'mMessageList'", RecyclerView.class);
    target.mMessageSwipe = Utils.findRequiredViewAsType(source, R.id.message_swipe, "field 'mMessageSwipe'", SwipeRefreshLayout.class);
    target.mMessageNoData = Utils.findRequiredViewAsType(source, R.id.message_no_data, "field 'mMessageNoData'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MessageFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMessageList = null;
    target.mMessageSwipe = null;
    target.mMessageNoData = null;
  }
}
