/*
 * Base for fragments hosted by MainActivity. onCreateView inflates getLayoutId, binds ButterKnife
 * views, then calls initViews before initData, which is the reverse of BaseActivity. onDestroy
 * unbinds and then calls release.
 */
package com.welleren.smarthome.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.welleren.smarthome.index.MainActivity;
import com.welleren.smarthome.util.UiUtil;

public abstract class BaseFragment extends Fragment {

    protected MainActivity activity;
    private Unbinder unbinder;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        activity = (MainActivity) getActivity();
        View view = UiUtil.inflate(activity,getLayoutId());
        unbinder = ButterKnife.bind(this,view);
        initViews();
        initData();
        return view;
    }

    protected abstract void initViews();

    protected abstract int getLayoutId();


    protected abstract void initData();


    @Override
    public void onDestroy() {
        unbinder.unbind();
        // Runs after unbind, so views bound by ButterKnife are already cleared when release is
        // called.
        release();
        super.onDestroy();
    }

    protected abstract void release();
}
