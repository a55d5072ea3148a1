/*
 * Draws a 1 px line after each RecyclerView item in the line colour resource. getItemOffsets
 * reserves the pixel, below the item for VERTICAL or to its right otherwise, and onDraw paints the
 * line into that reserved space. Both methods test the orientation the same way, so the space and
 * the line always match.
 */
package com.welleren.smarthome.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welleren.smarthome.R;

/**
 * A 1px divider line after each item: below it for LinearLayoutManager.VERTICAL, to its right
 * for HORIZONTAL.
 */
public class LineItemDecotation extends RecyclerView.ItemDecoration {

    private Paint paint = new Paint();
    private int orientation;

    public LineItemDecotation(Context context, int orientation) {
        this.orientation = orientation;
        paint.setColor(ContextCompat.getColor(context, R.color.line));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // The extra pixel goes below every item, including the last one.
            outRect.set(0, 0, 0, 1);
        } else {
            // Any orientation other than VERTICAL is treated as horizontal.
            outRect.set(0, 0, 1, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Only attached children are drawn, so lines appear for the items on screen. onDraw paints
        // before the children, so an item that overlaps the reserved pixel covers its line.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The line spans the parent's width inside its left and right padding and fills
                // the pixel just under the child's bottom edge.
                c.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(), child.getBottom() + 1, paint);
            } else {
                c.drawRect(child.getRight(), parent.getPaddingTop(), child.getRight() + 1, parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
