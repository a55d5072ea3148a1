/*
 * Shows one ViewPager page per FileFolder, each inflated from viewpager_folder with the folder
 * name in its text view. instantiateItem adds the view to the container and returns that same view
 * as the page key. That is why isViewFromObject compares by identity and destroyItem casts the key
 * back to a View to remove it. The constructor keeps the given list, and getCount reads its size
 * on each call.
 */
package com.welleren.smarthome.message.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.bean.FileFolder;
import com.welleren.smarthome.util.UiUtil;

import java.util.ArrayList;

public class FolderPagerAdapter extends PagerAdapter {

    private ArrayList<FileFolder> folders;

    public FolderPagerAdapter(ArrayList<FileFolder> folders) {
        this.folders = folders;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = View.inflate(UiUtil.getContext(), R.layout.viewpager_folder, null);
        TextView folderText = view.findViewById(R.id.tv_folder);
        folderText.setText(folders.get(position).folderName);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
