/*
 * Shows a dropdown list of icon-and-label rows anchored to a view, and dims the host activity's
 * window while it is open. The constructor inflates the content layout and builds the adapter
 * around the shared items list. addItems appends to that list, and the first show builds the
 * PopupWindow once, hands the list to the adapter and displays it. Window alpha is animated from 1
 * down to dimAlpha on show, and back up whenever the popup dismisses: through dismiss(), an
 * outside touch, or a row click when a listener is set.
 */
package com.welleren.smarthome.index.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.welleren.smarthome.R;

import java.util.ArrayList;
import java.util.List;

public class MenuPopup {
    private TRMenuAdapter adapter;
    private Activity activity;
    private View contentView;
    /**
     * Window alpha while the popup shows; 0.75 leaves the activity three quarters opaque.
     */
    private float dimAlpha = 0.75f;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private List<MenuItem2> items;
    private PopupWindow popupWindow;
    private RecyclerView recyclerView;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position);
    }

    public MenuPopup(Activity activity) {
        this.activity = activity;
        initView();
    }

    private void initView() {
        this.contentView = LayoutInflater.from(this.activity).inflate(R.layout.trm_popup_menu, null);
        this.recyclerView = this.contentView.findViewById(R.id.trm_recyclerview);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false));
        this.recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.items = new ArrayList<>();
        // The adapter keeps a reference to this same list, so items added later through addItems
        // reach it without copying.
        this.adapter = new TRMenuAdapter(this.activity, this, this.items);
    }

    private PopupWindow createPopupWindow() {
        this.popupWindow = new PopupWindow(this.activity);
        this.popupWindow.setContentView(this.contentView);
        this.popupWindow.setHeight(this.height);
        this.popupWindow.setWidth(this.width);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setOutsideTouchable(true);
        // Together with setOutsideTouchable, giving the popup a background lets a touch outside it
        // dismiss it.
        this.popupWindow.setBackgroundDrawable(new ColorDrawable());
        this.popupWindow.setOnDismissListener(() -> {
            restoreAlpha();
        });
        // The adapter is notified only here, on the first show, after addItems has filled the
        // list.
        this.adapter.setItems(this.items);
        this.recyclerView.setAdapter(this.adapter);
        return this.popupWindow;
    }

    private void restoreAlpha() {
        animateAlpha(this.dimAlpha, 1.0f, 300);
    }

    /**
     * Chainable; appends to the existing rows and keeps any duplicates.
     */
    public MenuPopup addItems(List<MenuItem2> menuItems) {
        this.items.addAll(menuItems);
        return this;
    }

    public MenuPopup setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.adapter.setOnMenuItemClickListener(listener);
        return this;
    }

    /**
     * x and y are offsets from the anchor's bottom-left corner, passed to showAsDropDown. A call
     * while the popup is already showing does nothing, so the dim animation does not restart.
     */
    public MenuPopup show(View parent, int x, int y) {
        if (this.popupWindow == null) {
            createPopupWindow();
        }
        if (!this.popupWindow.isShowing()) {
            this.popupWindow.showAsDropDown(parent, x, y);
            animateAlpha(1.0f, this.dimAlpha, 240);
        }
        return this;
    }

    /**
     * Animates the activity window's alpha and writes it back on every frame; show dims over 240
     * ms and dismissal brightens over 300 ms.
     */
    private void animateAlpha(float from, float to, int duration) {
        final WindowManager.LayoutParams layoutParams = this.activity.getWindow().getAttributes();
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> {
            applyAlpha(layoutParams, animation);
        });
        animator.start();
    }

    private void applyAlpha(WindowManager.LayoutParams layoutParams, ValueAnimator animation) {
        // The same LayoutParams object is changed and reapplied each frame, so the window redraws
        // at the new alpha.
        layoutParams.alpha = (float) animation.getAnimatedValue();
        this.activity.getWindow().setAttributes(layoutParams);
    }

    /**
     * Does nothing before the first show or when the popup is already hidden; once dismissed, the
     * dismiss listener restores the alpha.
     */
    public void dismiss() {
        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }
    }
}
