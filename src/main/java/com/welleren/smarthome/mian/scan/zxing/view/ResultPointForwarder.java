/*
 * Hands every possible result point the ZXing decoder reports straight to one ViewfinderView,
 * whose addPossibleResultPoint stores it for the next draw.
 */
package com.welleren.smarthome.mian.scan.zxing.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * 结果点转发类，让 ViewFinderView 在回调中获取
 */
public final class ResultPointForwarder implements ResultPointCallback {
    private final ViewfinderView viewfinderView;

    public ResultPointForwarder(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        viewfinderView.addPossibleResultPoint(point);
    }
}
