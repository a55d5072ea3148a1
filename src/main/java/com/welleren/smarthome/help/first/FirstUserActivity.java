/*
 * Shows a swipeable walkthrough of nine fixed images for new users, with a toolbar whose back
 * control closes the screen. initData attaches an inner pager adapter that builds one image view
 * per page on demand and loads the drawable into it with Glide. The adapter reads the activity's
 * image array, so the page count and order follow that array.
 */
package com.welleren.smarthome.help.first;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.welleren.smarthome.R;
import com.welleren.smarthome.base.BaseActivity;
import com.bumptech.glide.Glide;

public class FirstUserActivity extends BaseActivity {
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.viewpager)
    ViewPager mViewpager;

    /**
     * Page order follows this array, so adding or removing an entry changes the page count with no
     * other edit.
     */
    int[] imageResIds = new int[]{
            R.drawable.first_1,
            R.drawable.first_2,
            R.drawable.first_3,
            R.drawable.first_4,
            R.drawable.first_5,
            R.drawable.first_6,
            R.drawable.first_7,
            R.drawable.first_8,
            R.drawable.first_9,
    };

    @Override
    protected void initData(Bundle savedInstanceState) {
        setupToolbar(mToolbar);
        ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter();
        mViewpager.setAdapter(imagePagerAdapter);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_first_user;
    }

    @Override
    protected void release() {

    }

    /**
     * Both ids are wired here, but only the back control acts, and taps on the pager fall through.
     */
    @OnClick({R.id.viewpager, R.id.return_back})
    public void click(View view) {
        if (view.getId() == R.id.return_back) {
            finish();
        }
    }

    class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // With the current array this gives nine pages.
            return imageResIds.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fresh view is built for each page, and the pager calls destroyItem for pages it
            // drops, so views are not reused.
            ImageView imageView = new ImageView(FirstUserActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Glide.with(FirstUserActivity.this).load(imageResIds[position]).into(imageView);
            // The view is added to the container here because it is also returned as the page key
            // that isViewFromObject checks.
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // This works because the key object is the page view itself.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
