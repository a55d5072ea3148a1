// Stand-in for EasyGuideView (not served): a plain dimmed overlay over the activity that shows the
// given view at the given place and, when asked, goes away on a touch anywhere. The highlight area is
// not cut out.
package com.yuyh.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class EasyGuide {
    private final Activity activity;
    private final RelativeLayout overlay;

    private EasyGuide(Activity activity, RelativeLayout overlay) {
        this.activity = activity;
        this.overlay = overlay;
    }

    public void show() {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        if (overlay.getParent() != null) ((ViewGroup) overlay.getParent()).removeView(overlay);
    }

    public static class Builder {
        private final Activity activity;
        private final RelativeLayout overlay;
        private boolean dismissAnyWhere;

        public Builder(Activity activity) {
            this.activity = activity;
            this.overlay = new RelativeLayout(activity);
            overlay.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
        }

        /** Kept for the caller; the plain overlay does not cut out the area. */
        public Builder addHightArea(View view, int shape) {
            return this;
        }

        /** Places the view with its top-left corner at x, y of the window. */
        public Builder addView(View view, int x, int y, RelativeLayout.LayoutParams params) {
            params.leftMargin = x;
            params.topMargin = y;
            overlay.addView(view, params);
            return this;
        }

        public Builder dismissAnyWhere(boolean dismissAnyWhere) {
            this.dismissAnyWhere = dismissAnyWhere;
            return this;
        }

        public EasyGuide build() {
            final EasyGuide guide = new EasyGuide(activity, overlay);
            // The overlay takes every touch, so the screen below cannot be used while it shows.
            overlay.setOnClickListener(v -> {
                if (dismissAnyWhere) guide.dismiss();
            });
            return guide;
        }
    }
}
