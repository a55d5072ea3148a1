/*
 * Describes one window by an id fixed at construction, with a display index that reads 0 and
 * bounds that read null until set. setBounds keeps the caller's Rect reference, so later edits to
 * that Rect show through getBounds.
 */
package com.welleren.smarthome.model;

import android.graphics.Rect;

public class WindowInfo {
    private int windowId;
    private int displayIndex;
    private Rect bounds;

    public WindowInfo(int windowId) {
        this.windowId = windowId;
    }

    public int getWindowId() {
        return windowId;
    }

    public int getDisplayIndex() {
        return displayIndex;
    }

    public void setDisplayIndex(int displayIndex) {
        this.displayIndex = displayIndex;
    }

    public Rect getBounds() {
        return bounds;
    }

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }
}
