/*
 * Shows local photos and videos from a BrowseInfo passed in the launching intent as a full-screen
 * swipeable pager over a blurred background, and lets the user share the file on screen. initData
 * reads the BrowseInfo and sets up the pager. initViews loads the starting file into the separate
 * mAnimPhotoView, plays its enter animation from the start bounds and then swaps in the pager.
 * While paging, onPageSelected pauses and starts videos and keeps mAnimPhotoView loaded with the
 * current file, which is later used for the exit animation and for the WeChat video thumbnail.
 * Closing has two steps: finish only posts a WindowInfo with id 1 on EventBus, and the activity
 * really ends when onFileEvent receives a WindowInfo with id 2.
 */
package com.welleren.smarthome.file.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.welleren.smarthome.R;
import com.welleren.smarthome.base.BaseActivity;
import com.welleren.smarthome.bean.LocalFile;
import com.welleren.smarthome.bean.LocalFileSection;
import com.welleren.smarthome.model.WindowInfo;
import com.welleren.smarthome.file.activity.mode.BrowseInfo;
import com.welleren.smarthome.file.activity.view.FileVideoView;
import com.welleren.smarthome.file.activity.view.FileViewPager;
import com.welleren.smarthome.file.activity.view.GalleryPhotoView;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.Locale;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FileActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    @BindView(R.id.background)
    ImageView mBackground;
    @BindView(R.id.photo_viewpager)
    FileViewPager mViewPager;
    @BindView(R.id.tv_index)
    TextView mTvIndex;
    @BindView(R.id.animPhotoView)
    GalleryPhotoView mAnimPhotoView;
    @BindView(R.id.share_file)
    ImageView mShareFile;
    /**
     * Crossfade transition shared by every Glide load of a file image into mAnimPhotoView or a
     * pager photo view.
     */
    BitmapTransitionOptions requestOptions = new BitmapTransitionOptions()
            .crossFade();
    private FilePagerAdapter pagerAdapter;
    /**
     * Index of the page on screen; it picks the file to share, finds the page view by id, and is
     * reported as the display index on finish.
     */
    private int currentPosition;

    private BrowseInfo browseInfo;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_file;
    }

    @OnClick({R.id.share_file})
    public void onClick(View v) {
        if (v.getId() == R.id.share_file) {
            // Looks up the file through currentPosition, so the share always targets the page the
            // user is viewing.
            LocalFile localFile = browseInfo.getSections().get(currentPosition).t;
            OnekeyShare oks = new OnekeyShare();
            //关闭sso授权
            oks.disableSSOWhenAuthorize();
            // For anything that isn't a photo, QQ and SMS are hidden from the share menu, so only
            // the remaining platforms can receive a video.
            if (!localFile.isPhoto) {
                oks.addHiddenPlatform(QQ.NAME);
                oks.addHiddenPlatform(ShortMessage.NAME);
            }
            // The callback runs after the user picks a platform, so the share parameters are
            // chosen per platform at that moment.
            oks.setShareContentCustomizeCallback((platform, paramsToShare) -> {
                customizeShare(localFile, platform, paramsToShare);
            });
            // 启动分享GUI
            oks.show(this);
        }
    }

    /***
     * 根据平台定制分享的内容
     */
    private void customizeShare(LocalFile localFile, Platform platform, Platform.ShareParams paramsToShare) {
        // Each platform check is independent; a platform that matches none of them keeps
        // OnekeyShare's default parameters.
        if (Wechat.NAME.equals(platform.getName())) {
            //微信分享
            if (localFile.isPhoto) {
                paramsToShare.setShareType(2);
                paramsToShare.setImagePath(localFile.filePath);
            } else {
                paramsToShare.setTitle(getString(R.string.share));
                //分享文件视频
                paramsToShare.setShareType(8);
                paramsToShare.setFilePath(localFile.filePath);
                paramsToShare.setFilePath(localFile.filePath);
                // The thumbnail comes from mAnimPhotoView's drawing cache, which onPageSelected
                // keeps loaded with the current file, and the bitmap is taken while the cache is
                // enabled.
                mAnimPhotoView.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(mAnimPhotoView.getDrawingCache());
                mAnimPhotoView.setDrawingCacheEnabled(false);
                paramsToShare.setImageData(bitmap);
            }
        }
        if (QQ.NAME.equals(platform.getName())) {
            //QQ分享
            paramsToShare.setImagePath(localFile.filePath);
        }
        if (ShortMessage.NAME.equals(platform.getName())) {
            //信息分享
            paramsToShare.setImagePath(localFile.filePath);
        }
        // Email always gets the share text; photos go as an image path, other files as a file path
        // with a numeric share type.
        if (Email.NAME.equals(platform.getName())) {
            //邮件分享
            paramsToShare.setText(getString(R.string.share));
            if (localFile.isPhoto) {
                paramsToShare.setImagePath(localFile.filePath);
            } else {
                paramsToShare.setFilePath(localFile.filePath);
                paramsToShare.setShareType(6);
            }
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Precondition: the caller must put a BrowseInfo under this key, because every following
        // line dereferences it.
        browseInfo = intent.getParcelableExtra("PHOTOINFO");
        currentPosition = browseInfo.getCurrentIndex();
        // The label is 1-based: a current index of 0 with a count of 5 reads "1 / 5".
        mTvIndex.setText(String.format(Locale.getDefault(), "%d / %d", browseInfo.getCurrentIndex() + 1, browseInfo.getCount()));
        pagerAdapter = new FilePagerAdapter(this);
        mViewPager.setAdapter(pagerAdapter);
        // Swiping is locked when there is only one file.
        mViewPager.setLocked(browseInfo.getCount() == 1);
        // The listener is added after the initial jump, so placing the pager on the start page
        // doesn't run onPageSelected's video pause/start and reload.
        mViewPager.setCurrentItem(browseInfo.getCurrentIndex());
        mViewPager.addOnPageChangeListener(this);
    }

    @Override
    protected void initViews() {
        mAnimPhotoView.setCleanOnDetachedFromWindow(false);
        // Reads browseInfo, so it relies on initData having already set it.
        String filePath = browseInfo.getSections().get(browseInfo.getCurrentIndex()).t.filePath;
        Glide.with(FileActivity.this).asBitmap().load(filePath).transition(requestOptions).into(mAnimPhotoView);
        // 进入动画结束后显示ViewPager
        mAnimPhotoView.animateEnter(browseInfo.getStartBounds(), () -> showViewPager());
        // The "bitmap" extra is decoded by Glide and blurred into the background ImageView.
        byte[] bytes = getIntent().getByteArrayExtra("bitmap");
        Glide.with(this).asBitmap().load(bytes).transition(BitmapTransitionOptions.withCrossFade())
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(23, 4)))
                .into(mBackground);
        // Registration here is paired with the unregister in release, so onFileEvent can only run
        // between the two.
        EventBus.getDefault().register(this);
    }

    private void showViewPager() {
        mViewPager.setVisibility(View.VISIBLE);
        mAnimPhotoView.setVisibility(View.GONE);
    }

    @Override
    protected void release() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Doesn't close the activity; it brings back mAnimPhotoView, hides the index and share button,
     * stops a playing video, hides the pager and posts a WindowInfo with id 1 carrying
     * currentPosition. The real close happens in onFileEvent.
     */
    @Override
    public void finish() {
        mAnimPhotoView.setVisibility(View.VISIBLE);
        mTvIndex.setVisibility(View.GONE);
        mShareFile.setVisibility(View.GONE);
        // Finding the page by id works because instantiateItem sets each page view's id to its
        // position.
        View primaryItem = mViewPager.findViewById(currentPosition);
        if (primaryItem instanceof FileVideoView) {
            ((FileVideoView) primaryItem).stop();
        }
        mViewPager.setVisibility(View.GONE);
        WindowInfo windowInfo = new WindowInfo(1);
        windowInfo.setDisplayIndex(currentPosition);
        EventBus.getDefault().post(windowInfo);
    }

    /**
     * Only WindowInfo events with id 2 act here: with no bounds the activity closes at once with
     * the default transition, otherwise mAnimPhotoView animates into the given rect over the
     * background before closing without a transition.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileEvent(WindowInfo windowInfo) {
        if (windowInfo.getWindowId() == 2) {
            Rect rect = windowInfo.getBounds();
            if (rect == null) {
                super.finish();
            } else {
                mAnimPhotoView.animateExit(rect, mBackground, () -> {
                    finishWithoutAnimation();
                });
            }
        }
    }

    private void finishWithoutAnimation() {
        // Calls the base finish directly, since this class's finish only starts the close sequence
        // and would never end the activity.
        super.finish();

        // Suppresses the window transition because the exit animation has already run.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Uses currentPosition before it is updated below, so this finds the page being left;
        // moving the assignment above would pause the new page instead.
        View previousView = mViewPager.findViewById(currentPosition);
        if (previousView instanceof FileVideoView) {
            ((FileVideoView) previousView).pause();
        }
        View selectedView = mViewPager.findViewById(position);
        if (selectedView instanceof FileVideoView) {
            ((FileVideoView) selectedView).start();
        }
        mTvIndex.setText(String.format(Locale.getDefault(), "%d / %d", position + 1, browseInfo.getCount()));
        currentPosition = position;
        // Keeps mAnimPhotoView in step with the visible file, so a later exit animation or WeChat
        // thumbnail shows the right image.
        Glide.with(FileActivity.this).asBitmap().load(browseInfo.getSections().get(currentPosition).t.filePath).transition(requestOptions).into(mAnimPhotoView);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Builds one page view per entry, photo or video by isPhoto, and closes the activity when a
     * page is tapped. Its count comes from browseInfo.getCount, so trailing entries without a file
     * path are never paged.
     */
    private class FilePagerAdapter extends PagerAdapter {

        /**
         * Cleared the first time the initially chosen item becomes primary as a video, so setFirst
         * is called at most once.
         */
        private boolean firstVideoPending = true;

        public FilePagerAdapter(Context context) {

        }

        @Override
        public int getCount() {
            return browseInfo.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = null;
            LocalFile localFile = browseInfo.getSections().get(position).t;
            if (localFile.isPhoto) {
                GalleryPhotoView photoView = new GalleryPhotoView(FileActivity.this);
                photoView.setCleanOnDetachedFromWindow(false);
                photoView.setOnViewTapListener((view, x, y) -> onPhotoTap(view, x, y));
                Glide.with(FileActivity.this).asBitmap().load(localFile.filePath).transition(requestOptions).into(photoView);
                itemView = photoView;
            } else {
                FileVideoView videoView = new FileVideoView(FileActivity.this);
                videoView.setVideoPath(localFile.filePath);
                videoView.setOnClickListener(view -> onVideoClick(view));
                itemView = videoView;
            }
            // The position becomes the view id, which finish and onPageSelected use to find a page
            // with findViewById.
            itemView.setId(position);
            container.addView(itemView);
            return itemView;
        }

        private void onPhotoTap(View view, float x, float y) {
            finish();
        }

        private void onVideoClick(View view) {
            finish();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View removeView = null;
            // Picks the view type from the same isPhoto flag instantiateItem used, so the cast
            // matches the view that was created; each view is released before it is removed.
            if (browseInfo.getSections().get(position).t.isPhoto) {
                GalleryPhotoView photoView = (GalleryPhotoView) object;
                photoView.release();
                removeView = photoView;
            } else {
                FileVideoView videoView = (FileVideoView) object;
                videoView.release();
                removeView = videoView;
            }
            container.removeView(removeView);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Only the page at the starting index qualifies. Videos reached later by swiping never
            // get setFirst.
            if (firstVideoPending && object instanceof FileVideoView) {
                if (position == browseInfo.getCurrentIndex()) {
                    firstVideoPending = false;
                    ((FileVideoView) object).setFirst(true);
                }
            }
            // Keeps the base behaviour after the one-time first-video flag.
            super.setPrimaryItem(container, position, object);
        }
    }
}
