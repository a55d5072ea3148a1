/*
 * Reserves the same offset in pixels on all four sides of every RecyclerView item. Neighbouring
 * items each add their own offset, so the gap between two items is twice the gap at the list's
 * edges; offset 8 gives 16 px between items and 8 px at the edges.
 */
package com.welleren.smarthome.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The same offset in pixels on every side of each item.
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private int offset;

    public ItemOffsetDecoration(int offset) {
        this.offset = offset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(offset, offset, offset, offset);
    }
}
