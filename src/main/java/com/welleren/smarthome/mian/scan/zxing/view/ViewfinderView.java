/*
 * Draws the scanner overlay above the camera preview. It tints everything outside the framing
 * rectangle from CameraManager. Inside the rectangle it draws either a dimmed result bitmap, or
 * four corner images, a moving laser line and recent possible result points. Points come in
 * through addPossibleResultPoint and are shared with onDraw under a lock on each list. While no
 * result bitmap is set, each onDraw schedules a redraw of the frame area about 10 ms later, and
 * that is what moves the laser. Nothing is drawn until setCameraManager has been called and the
 * manager returns a framing rectangle.
 */
package com.welleren.smarthome.mian.scan.zxing.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.welleren.smarthome.R;
import com.welleren.smarthome.mian.scan.zxing.camera.CameraManager;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the laser scanner animation and result points.
 */
public final class ViewfinderView extends View {

    /**
     * Laser height and side inset in pixels. These are static, so each new instance rewrites them
     * for all instances.
     */
    private static int laserThickness;
    private static int laserInset;
    /**
     * While true, the next drawLaser takes the current frame's top and bottom as the laser's
     * travel range and then clears this flag.
     */
    boolean laserStarted = true;
    private CameraManager cameraManager;
    private Paint paint;
    /**
     * When non-null, onDraw shows this image in the frame, tints the mask with resultColor and
     * stops scheduling redraws. clearResultBitmap releases it.
     */
    private Bitmap resultBitmap;
    private final int pointColor;
    // 四个边角相对扫描框的偏移
    private int cornerOffset;
    private int laserY;
    private int laserBottom;
    private final int maskColor;
    private final int resultColor;

    private List<ResultPoint> possiblePoints;
    /**
     * The list drawn as large dots in the previous frame, which is drawn faintly once more, or
     * null when that frame had no points.
     */
    private List<ResultPoint> lastPoints;
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // dp values become pixels at the screen density. For example, at density 2.0 the inset is
        // 40 px and the laser is 6 px thick. The corner offset is 0 at any density.
        cornerOffset = dpToPx(context, 0);
        laserInset = dpToPx(context, 20);
        laserThickness = dpToPx(context, 3);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        pointColor = resources.getColor(R.color.possible_result_points);
        possiblePoints = new ArrayList<>(5);
        lastPoints = null;
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return; // not ready yet, early draw before done configuring
        }
        // A null rectangle returns before any redraw is scheduled, so the overlay stays blank
        // until something else invalidates the view.
        Rect frame = cameraManager.getFramingRect();
        if (frame == null) {
            return;
        }

        //四个灰色区域
        drawMask(canvas, frame);
        if (resultBitmap != null) {
            // 如果有扫描结果，直接画扫描结果的Bitmap
            paint.setAlpha(0XA0);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {
            // 画扫描框边上的角   四个绿色角
            drawCorners(canvas,frame);
            // 扫描框扫描过程中，中间的扫描线
            drawLaser(canvas,frame);

            // 可能的结果点高亮，亮点
            List<ResultPoint> currentPossible = possiblePoints;
            Collection<ResultPoint> currentLast = lastPoints;
            // Points added since the last frame are drawn as large dots and then kept as the faint
            // set for exactly one more frame. A fresh list is swapped in so new points land in it
            // and not in the list being drawn. The decoder thread may still hold the swapped-out
            // list, so each list is drawn under its own lock, the one addPossibleResultPoint takes.
            if (currentPossible.isEmpty()) {
                lastPoints = null;
            } else {
                possiblePoints = new ArrayList<>(5);
                lastPoints = currentPossible;
                paint.setAlpha(0XFF);
                paint.setColor(pointColor);
                synchronized (currentPossible) {
                    for (ResultPoint point : currentPossible) {
                        canvas.drawCircle(frame.left + point.getX(), frame.top
                                + point.getY(), 6.0f, paint);
                    }
                }
            }

            // 可能的结果点，不明显的点
            if (currentLast != null) {
                paint.setAlpha(127);
                paint.setColor(pointColor);
                synchronized (currentLast) {
                    for (ResultPoint point : currentLast) {
                        canvas.drawCircle(frame.left + point.getX(), frame.top
                                + point.getY(), 3.0f, paint);
                    }
                }
            }

            // 刷新界面
            // 只刷新扫描框的内容，其他地方不刷新
            postInvalidateDelayed(10L, frame.left, frame.top,
                    frame.right, frame.bottom);
        }
    }

    /**
     * Advances the laser 10 px per draw and stretches the scan_laser image into a strip
     * laserThickness high, inset by laserInset on each side. With top 200 and bottom 700, the
     * strip tops go 210, 220 and so on up to 690. The next step reaches 700, so the line restarts
     * at 200.
     */
    private void drawLaser(Canvas canvas,Rect frame){
        // 初始化中间线滑动的最上边和最下边
        if (laserStarted){
            laserStarted = false;
            laserY = frame.top;
            // The bottom is fixed on the first call, so a later change in frame size doesn't move
            // the wrap point. The restart below uses the current frame.top.
            laserBottom = frame.bottom;
        }
        // 移动扫描线的位置
        laserY += 10;
        if (laserY >= laserBottom) {
            laserY = frame.top;
        }

        Rect lineRect = new Rect();
        lineRect.left = frame.left + laserInset;
        lineRect.right = frame.right - laserInset;
        lineRect.top = laserY;
        lineRect.bottom = laserY + laserThickness;

        // 获取Drawable对应的Bitmap
        BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(R.drawable.scan_laser);
        Bitmap bitmap = bd.getBitmap();
        canvas.drawBitmap(bitmap, null, lineRect, paint);
    }

    /**
     * Covers the area outside the frame with four rectangles. The right and bottom pieces start at
     * frame.right + 1 and frame.bottom + 1, so the frame's right column and bottom row stay
     * unmasked. The side strips reach frame.bottom + 1 so they meet the bottom piece.
     */
    private void drawMask(Canvas canvas, Rect frame){
        //画布宽度
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // 四个灰色区域
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // 上半部分
        canvas.drawRect(0, 0, width, frame.top, paint);
        // 左边
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        // 右边
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1,
                paint);
        // 下半部分
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);
    }
    /**
     * Decodes the four corner images, places each at its frame corner inset by cornerOffset, and
     * recycles them once drawn. The right and bottom images are shifted back by their own width or
     * height so they end at the frame edge. The bottom pair then moves 2 px down.
     */
    private void drawCorners(Canvas canvas,Rect frame){
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
        Resources r = this.getResources();
        // 画四个角，仅仅是角的曲线
        Bitmap tl = BitmapFactory.decodeResource(r, R.drawable.scan_corner_top_left);
        Bitmap tr = BitmapFactory.decodeResource(r, R.drawable.scan_corner_top_right);
        Bitmap bl = BitmapFactory.decodeResource(r, R.drawable.scan_corner_bottom_left);
        Bitmap br = BitmapFactory.decodeResource(r, R.drawable.scan_corner_bottom_right);

        canvas.drawBitmap(tl, frame.left + cornerOffset, frame.top + cornerOffset, paint);
        canvas.drawBitmap(tr, frame.right - cornerOffset - tr.getWidth(),
                frame.top + cornerOffset, paint);
        canvas.drawBitmap(bl,
                frame.left + cornerOffset,
                frame.bottom - cornerOffset - bl.getHeight() + 2, paint);
        canvas.drawBitmap(br,
                frame.right - cornerOffset - br.getWidth(),
                frame.bottom - cornerOffset - br.getHeight() + 2,
                paint);
        tl.recycle();
        tr.recycle();
        bl.recycle();
        br.recycle();
    }

    /**
     * The field is cleared before the bitmap is recycled. invalidate then lets the next onDraw go
     * back to the corners, laser and points.
     */
    public void clearResultBitmap(){
        Bitmap temp = resultBitmap;
        resultBitmap = null;
        if (temp != null) {
            temp.recycle();
        }
        invalidate();
    }

    /**
     * Reads the current list once and adds to it under that list's lock, which is the same lock
     * onDraw holds while it draws that list.
     */
    public void addPossibleResultPoint(ResultPoint point) {
    	List<ResultPoint> points = possiblePoints;
    	synchronized (points) {
    		points.add(point);
    		int size = points.size();
    		// Once the list passes 20 entries, the oldest are dropped. At 21 points, the first 11
    		// are removed and the newest 10 are kept.
    		if (size > 20) {
    			// trim it
                points.subList(0, size - 10).clear();
    		}
    	}
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel. For example, 3 dp at density 1.5
     * gives 4.5 + 0.5, which is 5.
     */
    public int dpToPx(Context context,float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }


}
