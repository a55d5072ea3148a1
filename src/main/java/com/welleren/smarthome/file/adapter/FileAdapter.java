/*
 * Binds a sectioned grid of local photos and videos: header rows get a title, and file rows get a
 * square thumbnail loaded by Glide, a video marker and duration, and, in edit mode, a checkbox and
 * mask. The checkbox and mask follow the adapter-wide edit and select-all flags together with each
 * row's own delete mark. Callers change those flags through the setters and then rebind rows.
 * Clicks on the mask and checkbox go to the adapter's child click listeners. Separately,
 * captureBitmap snapshots the window below its visible top edge into JPEG bytes that getImageBytes
 * returns later.
 */
package com.welleren.smarthome.file.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.bean.LocalFile;
import com.welleren.smarthome.bean.LocalFileSection;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.UiUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.SectionEntity;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Locale;

/**
 * The base adapter is used raw, so both bind hooks cast their item to LocalFileSection; the data
 * list must hold only that type or binding throws ClassCastException.
 */
public class FileAdapter extends BaseSectionQuickAdapter {

    @Override
    protected void convertHead(BaseViewHolder helper, SectionEntity item) {
        bindHeader(helper, (LocalFileSection) item);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindFileItem(helper, (LocalFileSection) item);
    }

    private Activity activity;
    /**
     * 编辑模式
     */
    private boolean editMode = false;

    /**
     * 全选
     */
    private boolean selectAll = false;

    /**
     * Only getChecked and setChecked touch this flag; row binding does not read it.
     */
    private boolean checked = false;
    /**
     * 图片加载
     */
    private BitmapTransitionOptions requestOptions = BitmapTransitionOptions.withCrossFade();
    /**
     * 屏幕宽度
     */
    private int screenWidth;

    /**
     * Only captureBitmap reads this, as the upper bound for the snapshot height.
     */
    private int screenHeight;
    /**
     * 图片边长
     */
    private int itemSize;

    /**
     * Sizes are measured once here, so later screen changes do not reach itemSize or the capture
     * bounds. itemSize splits the width left after 60dp of gaps and margins into three columns: on
     * a 1080px screen where 60dp is 180px, each tile is (1080 - 180) / 3 = 300px.
     */
    public FileAdapter(Activity activity, int layoutResId, int sectionHeadResId, List<LocalFileSection> data) {
        super(layoutResId, sectionHeadResId, data);

        this.activity = activity;
        // 测量
        screenWidth = UiUtil.getScreenWidth();
        screenHeight = UiUtil.getScreenHeight();
        // The decor view and a reusable Rect are kept for captureBitmap, which fills the Rect on
        // each call.
        decorView = this.activity.getWindow().getDecorView();
        visibleFrame = new Rect();
        // 间隔和边距
        itemSize = (screenWidth - UiUtil.dpToPx(60f)) / 3;
    }

    protected void bindHeader(BaseViewHolder helper, LocalFileSection item) {
        helper.setText(R.id.file_header, item.header);
    }

    protected void bindFileItem(BaseViewHolder helper, LocalFileSection item) {

        // 文件
        ImageView fileImg = helper.getView(R.id.file_img);
        // 参数设置(以减少刷新次数)
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) fileImg.getLayoutParams();
        // A recycled view that already has the tile size skips setLayoutParams and the relayout
        // that it requests.
        if ( params.height != itemSize || params.width != itemSize) {
            params.height = itemSize;
            params.width = itemSize;
            fileImg.setLayoutParams(params);
        }
        LocalFile file = item.t;
        // 视频显示时长
        helper.setGone(R.id.text_video_len, !file.isPhoto);
        helper.setGone(R.id.file_video_icon, !file.isPhoto);
        // 加载图片
        loadImage(file.filePath, fileImg);

        if (!file.isPhoto) {
            // 视频文件
            helper.setText(R.id.text_video_len, file.duration);
        }
        // 蒙层
        ImageView mask = helper.getView(R.id.file_mask);
        // 选择框
        CheckBox fileCheck = helper.getView(R.id.file_check);

        // The checkbox and mask exist only in edit mode; outside it both are GONE.
        fileCheck.setVisibility( editMode ? View.VISIBLE : View.GONE);
        mask.setVisibility( editMode ? View.VISIBLE : View.GONE);
        if (editMode) {
            // The mask darkens when select-all is on or this row is marked, for example selectAll
            // false and isDeleteCheck true gives the black overlay and a ticked box; otherwise it
            // is transparent.
            mask.setBackground((!selectAll && !item.isDeleteCheck) ? activity.getResources().getDrawable(R.color.transparent) : activity.getResources().getDrawable(R.color.black_overlay));
            fileCheck.setChecked(selectAll || item.isDeleteCheck);
        } else {
            // Leaving edit mode clears a row's mark only when that row is bound again; rows that
            // are not rebound keep isDeleteCheck.
            item.isDeleteCheck = false;
        }
        // This only routes mask and checkbox clicks to the child click listener; changing
        // isDeleteCheck is left to that listener.
        helper.addOnClickListener(R.id.file_mask); // 点击
        helper.addOnClickListener(R.id.file_check); // 点击
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    private View decorView;
    private Rect visibleFrame;
    private byte[] imageBytes;
    /**
     * The capture starts at visibleFrame.top, which cuts off the area above the visible window
     * frame, and it is clamped to the cached bitmap so the crop stays inside it.
     */
    public void captureBitmap() {

        decorView.setDrawingCacheEnabled(true);
        Bitmap decorViewBm = decorView.getDrawingCache();
        decorView.getWindowVisibleDisplayFrame(visibleFrame);
        // 宽
        int w = screenWidth;
        // The width is clamped to the bitmap only when the bitmap is narrower than the screen and
        // not empty.
        if (screenWidth > decorViewBm.getWidth() && decorViewBm.getWidth() > 0) {
            w =  decorViewBm.getWidth();
        }
        // 高
        int h = screenHeight - visibleFrame.top;
        // Example: with screenHeight 1920, top 72 and a bitmap 1800 high, h becomes 1800 - 72 =
        // 1728 instead of 1920 - 72 = 1848.
        if (screenHeight > decorViewBm.getHeight() && decorViewBm.getHeight() > visibleFrame.top) {
            h = decorViewBm.getHeight() - visibleFrame.top;
        }
        LogUtil.logInfo("FileAdapter",
                String.format(Locale.getDefault(),"width : %d , height : %d", w, h));
        // When either side is not positive, no image is made and imageBytes keeps its previous
        // value, which is null before the first successful capture.
        if (w > 0 && h > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decorViewBm, 0, visibleFrame.top, w, h);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Quality 50 trades detail for a smaller byte array.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, output);
            imageBytes = output.toByteArray();
            bitmap.recycle();
        }
        decorViewBm.recycle();
        decorView.setDrawingCacheEnabled(false);
    }

    /**
     * Glide ties the request to the activity's lifecycle, and into() replaces any earlier request
     * on a recycled ImageView, so fast scrolling does not show a stale thumbnail.
     */
    private void loadImage(String imgPath, ImageView fileImg) {
        // 图片加载
        Glide.with(activity)
                .asBitmap()
                .load(imgPath)
                .transition(requestOptions)
               .into(fileImg);
    }

    /**
     * The setters only store the flag; visible rows change after the caller rebinds them, for
     * example by notifying the adapter.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
