/*
 * Vertical container that shows a text view cut to a set number of lines, plus a toggle button
 * that animates the text open to full height and back. setText marks the view for remeasuring. The
 * next onMeasure measures the text unclamped and records its full height, and only when the text
 * passes the line limit does it clamp it, show the button and record the collapsed height. A click
 * on the text or the button flips the state and runs ExpandAnimation, which resizes the container
 * and the text on each frame. Touches to children are intercepted until it ends, when the listener
 * is told the new state.
 */
package com.welleren.smarthome.help.problem.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welleren.smarthome.R;

public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "ExpandableTextView";
    /**
     * Starts collapsed and is flipped before the animation runs, so while animating it holds the
     * target state.
     */
    private boolean isCollapsed = true;
    protected TextView textView;
    protected ImageButton expandButton;

    /**
     * Set by setText and cleared by the first onMeasure that runs while visible, so the two-pass
     * measure happens once per text change.
     */
    private boolean needsMeasure;
    /**
     * Full text height in pixels, including compound padding, taken from the last unclamped
     * measure.
     */
    private int extraHeight;
    private int maxLines;
    /**
     * The container's measured height when collapsed; the collapse animation ends here.
     */
    private int collapsedHeight;
    private int animationDuration;
    private float alphaStart;
    private boolean isAnimating;
    private OnExpandStateChangeListener expandStateListener;
    private SparseBooleanArray checkedStates;
    private int position;
    /**
     * Container height minus text height, which is the space taken by the button and padding;
     * subtracted from each frame's height to size the text.
     */
    private int offset;

    private Drawable dropDownDrawable;
    private Drawable dropUpDrawable;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    @Override
    public void setOrientation(int orientation) {
        if (LinearLayout.HORIZONTAL == orientation) {
            throw new IllegalArgumentException("ExpandableTextView only supports Vertical Orientation.");
        }
        super.setOrientation(orientation);
    }

    @Override
    public void onClick(View view) {
        // Short text never shows the button, so taps then do nothing.
        if (expandButton.getVisibility() != View.VISIBLE) {
            return;
        }

        isCollapsed = !isCollapsed;
        expandButton.setImageDrawable(isCollapsed ? dropDownDrawable : dropUpDrawable);
        // The state is stored per position only when a state array has been set.
        if (checkedStates != null) {
            checkedStates.put(position, isCollapsed);
        }

        isAnimating = true;
        Animation animation;
        // Collapsing animates back to the height that onMeasure stored.
        if (isCollapsed) {
            animation = new ExpandAnimation(this, getHeight(), collapsedHeight);
        } else {
            // Expanding keeps the non-text part of the container and swaps the text's current
            // height for its full height: a container of 200 with text 160 and full text 320 ends
            // at 360.
            animation = new ExpandAnimation(this, getHeight(), getHeight() + extraHeight
                    - textView.getHeight());
        }
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Dims the text to alphaStart, and applyTransformation then brings it back toward
                // fully opaque.
                applyAlphaAnimation(textView, alphaStart);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Drops the fill-after animation, while the height written to the layout params on
                // the last frame stays.
                clearAnimation();
                isAnimating = false;
                if (expandStateListener != null) {
                    expandStateListener
                            .onExpandStateChanged(textView, !isCollapsed);
                }
            }

        });
        // Cancels any animation still running so that only one drives the height.
        clearAnimation();
        startAnimation(animation);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While animating, children get no touches, so a tap mid-animation cannot flip the state
        // again.
        return isAnimating;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation, so the lookups wait until here.
        initViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A hidden view keeps needsMeasure set, so the check runs once the view becomes visible.
        if (!needsMeasure || getVisibility() == View.GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        needsMeasure = false;
        // The button is hidden and lines are unlimited first so that this pass measures the whole
        // text.
        expandButton.setVisibility(View.GONE);
        textView.setMaxLines(Integer.MAX_VALUE);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Text within the limit leaves the button GONE, which also makes onClick return early.
        if (textView.getLineCount() <= maxLines) {
            return;
        }

        // Read after measuring so that the text layout reflects the available width.
        extraHeight = getTextContentHeight(textView);

        if (isCollapsed) {
            textView.setMaxLines(maxLines);
        }
        expandButton.setVisibility(View.VISIBLE);

        // A second pass with the clamp and the visible button gives the correct collapsed height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (isCollapsed) {
            // Posted because the heights are valid only after layout, not during measure.
            textView.post(this::computeOffset);
            collapsedHeight = getMeasuredHeight();
        }
    }

    private void computeOffset() {
        offset = getHeight() - textView.getHeight();
    }

    public void setOnExpandStateChangeListener(
            @Nullable OnExpandStateChangeListener listener) {
        this.expandStateListener = listener;
    }

    public void setText(@Nullable CharSequence text) {
        needsMeasure = true;
        textView.setText(text);
        // Empty or null text hides the whole view.
        setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Nullable
    public CharSequence getText() {
        if (textView == null) {
            // Returns empty text until inflation has set textView.
            return "";
        }
        return textView.getText();
    }

    /**
     * Defaults are 8 lines, 300 ms and start alpha 0.7.
     */
    private void initAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);

        maxLines = typedArray.getInt(R.styleable.ExpandableTextView_maxCollapsedLines, 8);
        animationDuration = typedArray.getInt(R.styleable.ExpandableTextView_animDuration, 300);
        alphaStart = typedArray.getFloat(R.styleable.ExpandableTextView_animAlphaStart, 0.7f);
        dropDownDrawable = typedArray.getDrawable(R.styleable.ExpandableTextView_expandDrawable);
        dropUpDrawable = typedArray.getDrawable(R.styleable.ExpandableTextView_collapseDrawable);
        // Missing icon attributes fall back to the bundled drop_down and drop_up drawables.
        if (dropDownDrawable == null) {
            dropDownDrawable = getDrawableCompat(getContext(), R.drawable.drop_down);
        }
        if (dropUpDrawable == null) {
            dropUpDrawable = getDrawableCompat(getContext(), R.drawable.drop_up);
        }
        typedArray.recycle();

        // Each constructor leaves the view vertical and hidden until setText makes it visible.
        setOrientation(LinearLayout.VERTICAL);
        setVisibility(GONE);
    }

    private void initViews() {
        textView = findViewById(R.id.expandable_text);
        // The text and the button share this listener, so tapping either one toggles.
        textView.setOnClickListener(this);
        expandButton = findViewById(R.id.expand_collapse);
        expandButton.setImageDrawable(isCollapsed ? dropDownDrawable : dropUpDrawable);
        expandButton.setOnClickListener(this);
    }

    class ExpandAnimation extends Animation {
        private final int startHeight;
        private final int endHeight;
        private final View targetView;

        public ExpandAnimation(View view, int startHeight, int endHeight) {
            this.targetView = view;
            this.startHeight = startHeight;
            this.endHeight = endHeight;
            setDuration(animationDuration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime,
                                           Transformation transformation) {
            // Height is linear in interpolated time: from 200 to 360, a time of 0.5 gives 280.
            final int newHeight = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);
            // The text's max height follows the container minus the fixed offset, so the text
            // grows with the container.
            textView.setMaxHeight(newHeight - offset);
            // With alphaStart 0.7, a time of 0.5 gives an alpha of 0.85; the step is skipped when
            // alphaStart is 1, meaning no fade.
            if (Float.compare(alphaStart, 1.0f) != 0) {
                applyAlphaAnimation(textView, alphaStart + interpolatedTime
                        * (1 - alphaStart));
            }
            // Writing the layout params makes the new height persist after the animation ends.
            targetView.getLayoutParams().height = newHeight;
            targetView.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth,
                               int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

    }

    public interface OnExpandStateChangeListener {
        /**
         * Called when the expand/collapse animation has been finished
         *
         * @param textView   - TextView being expanded/collapsed
         * @param isExpanded - true if the TextView has been expanded
         */
        void onExpandStateChanged(TextView textView, boolean isExpanded);
    }

    private static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    private static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void applyAlphaAnimation(View view, float alpha) {
        if (isHoneycombOrLater()) {
            view.setAlpha(alpha);
        } else {
            // Without setAlpha, a zero-length animation held with fillAfter fixes the alpha.
            AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
            alphaAnimation.setDuration(0);
            alphaAnimation.setFillAfter(true);
            view.startAnimation(alphaAnimation);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Drawable getDrawableCompat(@NonNull Context context, @DrawableRes int drawable) {
        final Resources resources = context.getResources();

        if (isLollipopOrLater()) {
            return resources.getDrawable(drawable, context.getTheme());
        } else {
            return resources.getDrawable(drawable);
        }
    }

    private static int getTextContentHeight(@NonNull TextView textView) {
        // The top of the line after the last equals the bottom of the last line, and adding
        // compound padding gives the height needed for all lines. It needs a laid-out text, which
        // holds because onMeasure calls it after measuring.
        return textView.getLayout().getLineTop(textView.getLineCount()) + textView.getCompoundPaddingTop() + textView.getCompoundPaddingBottom();
    }
}
