/*
 * Wraps ImageView with tap detection and enter and exit moves. With a tap listener set, every
 * touch goes through one GestureDetector, whose single tap calls the listener. animateEnter and
 * animateExit both use transformTo to get a scale and translation, with the pivot at the top-left,
 * that lay the drawn image over a screen rect, and they animate from that rect or to it. release
 * cancels a running move and drops the listener and the image.
 */
package com.welleren.smarthome.file.activity.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * One photo of the viewer (and the view the viewer flies in and out with). A single tap goes to
 * the tap listener; animateEnter and animateExit move the drawn image between a screen rect and
 * its place in this view.
 */
public class GalleryPhotoView extends ImageView {
    private static final long ANIM_DURATION = 300;
    private boolean cleanOnDetachedFromWindow = true;
    private OnViewTapListener onViewTapListener;
    private final GestureDetector gestureDetector;

    public GalleryPhotoView(Context context) {
        this(context, null);
    }

    public GalleryPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what makes the rest of the gesture arrive; without it
                // onSingleTapUp would never be reached.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (onViewTapListener != null) {
                    onViewTapListener.onViewTap(GalleryPhotoView.this, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    /**
     * When true (the default) the image is dropped once the view leaves the window.
     */
    public void setCleanOnDetachedFromWindow(boolean clean) {
        this.cleanOnDetachedFromWindow = clean;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        this.onViewTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a listener, every event goes to the detector and ImageView's own handling (click
        // and long-click listeners) is skipped; without one the plain ImageView behaviour applies.
        return onViewTapListener != null ? gestureDetector.onTouchEvent(event) : super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (cleanOnDetachedFromWindow) {
            setImageDrawable(null);
        }
    }

    /**
     * Grows the image from the screen rect {@code from} to its place here once the view is laid
     * out, then runs end. A null rect (or a view that has no size) runs end at once.
     */
    public void animateEnter(final Rect from, final Runnable end) {
        if (from == null) {
            end.run();
            return;
        }
        // Posted so it runs after the pending layout pass; before that, width and height can still
        // be 0.
        post(() -> {
            if (getWidth() == 0 || getHeight() == 0) {
                end.run();
                return;
            }
            float[] t = transformTo(from);
            setPivotX(0);
            setPivotY(0);
            setScaleX(t[0]);
            setScaleY(t[1]);
            setTranslationX(t[2]);
            setTranslationY(t[3]);
            animate().scaleX(1).scaleY(1).translationX(0).translationY(0)
                    .setDuration(ANIM_DURATION).withEndAction(end);
        });
    }

    /**
     * Shrinks the image onto the screen rect {@code to} while the background fades out, then runs
     * end.
     */
    public void animateExit(Rect to, ImageView background, Runnable end) {
        float[] t = transformTo(to);
        setPivotX(0);
        setPivotY(0);
        background.animate().alpha(0).setDuration(ANIM_DURATION);
        animate().scaleX(t[0]).scaleY(t[1]).translationX(t[2]).translationY(t[3])
                .setDuration(ANIM_DURATION).withEndAction(end);
    }

    public void release() {
        // Cancelling stops a running enter or exit, and ViewPropertyAnimator does not run the end
        // action of a cancelled animation, so that callback never fires after release.
        animate().cancel();
        onViewTapListener = null;
        setImageDrawable(null);
    }

    /**
     * Scale x/y and translation x/y (pivot at 0,0) that put the drawn image, or the whole view
     * while there is no image yet, over the given screen rect.
     */
    private float[] transformTo(Rect target) {
        Rect view = new Rect();
        getGlobalVisibleRect(view);
        RectF shown = new RectF(0, 0, getWidth(), getHeight());
        // The drawable's bounds, mapped through the image matrix, give where the picture is really
        // drawn inside the view, which differs from the view's own box when the scale type leaves
        // margins.
        if (getDrawable() != null && getDrawable().getBounds().width() > 0) {
            shown.set(getDrawable().getBounds());
            getImageMatrix().mapRect(shown);
        }
        // Sizes below 1 are raised to 1 so an empty view cannot divide by zero. Example: view at
        // screen (0,100), picture drawn at (0,50)-(1080,860), target (100,300)-(300,450): sx = sy
        // ≈ 0.185, tx = 100, ty = 300 - 100 - 50 × 0.185 ≈ 190.7, so the picture's corner lands at
        // screen (100,300).
        float sx = target.width() / Math.max(shown.width(), 1f);
        float sy = target.height() / Math.max(shown.height(), 1f);
        return new float[]{sx, sy, target.left - view.left - shown.left * sx,
                target.top - view.top - shown.top * sy};
    }

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }
}
