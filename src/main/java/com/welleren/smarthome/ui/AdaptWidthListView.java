/*
 * A ListView that, when its width is not fixed, measures every adapter item and then lays out at
 * the widest item's width plus padding. The computed width is passed to ListView as an exact spec,
 * and the height spec is left as given.
 */
package com.welleren.smarthome.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose wrap_content width fits its widest item.
 */
public class AdaptWidthListView extends ListView {

    public AdaptWidthListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ListAdapter adapter = getAdapter();
        // With an EXACTLY spec (a fixed width or match_parent under a fixed parent) nothing is
        // measured, and ListView runs as usual.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY && adapter != null) {
            int width = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                // No convertView is passed, so each measure pass inflates a new view for every
                // item. The cost grows with the item count.
                View item = adapter.getView(i, null, this);
                // UNSPECIFIED lets each item report its natural width without wrapping.
                item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                width = Math.max(width, item.getMeasuredWidth());
            }
            width += getPaddingLeft() + getPaddingRight();
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                // Example: widest item 200 px with 8 px padding on each side gives 216. Under
                // AT_MOST 180 it becomes 180, and under UNSPECIFIED it stays 216.
                width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
