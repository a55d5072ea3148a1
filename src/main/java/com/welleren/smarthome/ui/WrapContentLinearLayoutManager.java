/*
 * A LinearLayoutManager that catches the IndexOutOfBoundsException RecyclerView can throw during
 * layout and logs it instead of crashing. The layout pass that failed is cut short, and the list
 * lays out again on its next layout.
 */
package com.welleren.smarthome.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.welleren.smarthome.util.LogUtil;

/**
 * A LinearLayoutManager that swallows the IndexOutOfBoundsException RecyclerView throws when the
 * adapter's data changed without a matching notify.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // Only IndexOutOfBoundsException is caught, so any other layout error still
            // propagates.
            LogUtil.logError("WrapContentLinearLayoutManager", "onLayoutChildren : " + e, false);
        }
    }
}
