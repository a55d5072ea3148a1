/*
 * Switches paging off on demand: while locked, both the intercept and the touch handler return
 * false, so the pager never takes a drag, and touches still pass down to the page's own views.
 */
package com.welleren.smarthome.file.activity.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The viewer's pager. While locked it takes no touch, so a single page cannot be swiped.
 */
public class FileViewPager extends ViewPager {
    /**
     * False until setLocked(true); it is read on every touch event, so a change applies from the
     * next event on.
     */
    private boolean locked;

    public FileViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !locked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !locked && super.onTouchEvent(ev);
    }
}
