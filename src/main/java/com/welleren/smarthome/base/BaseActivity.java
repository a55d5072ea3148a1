/*
 * Base for the app's activities. onCreate sets the content view from getLayoutId, binds
 * ButterKnife views, makes the status bar translucent, then calls initData and initViews in that
 * order. onDestroy calls release before unbinding. Subclasses supply the four abstract hooks and
 * may call setupToolbar and fixAppBarHeight.
 */
package com.welleren.smarthome.base;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.welleren.smarthome.system.StatusBarUtil;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.UiUtil;

/**
 * Desc Activity 基类
 */

public abstract class BaseActivity extends AppCompatActivity{
    private Unbinder unbinder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Binding must follow setContentView so the annotated views exist; the Unbinder is kept
        // for onDestroy.
        unbinder = ButterKnife.bind(this);
        //初始化沉浸式
        initStatusBar();
        // initData gets the saved state and runs before initViews, so views can be built from data
        // already loaded.
        initData(savedInstanceState);
        initViews();
    }


    protected abstract void initData(Bundle savedInstanceState);


    protected abstract int getLayoutId();


    protected abstract void initViews();


    protected abstract void release();


    public void setupToolbar(Toolbar toolbar){
        setSupportActionBar(toolbar);
        // Hides the action bar title; the action bar is non-null because a toolbar was just set as
        // it.
        getSupportActionBar().setTitle(null);
    }


    //修复 app bar 高度的问题
    protected void fixAppBarHeight(final Toolbar toolbar , final AppBarLayout appBarLayout) {
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) && (appBarLayout != null)) {
            // Only on KitKat. The listener removes itself on its first call, so the height is set
            // once: the toolbar's measured height plus 25dp, for example 56dp becomes 81dp.
            appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    ViewGroup.LayoutParams params = appBarLayout.getLayoutParams();
                    LogUtil.logInfo("BaseActivity","appbar height : "+toolbar.getMeasuredHeight());
                    params.height = toolbar.getMeasuredHeight()+ UiUtil.dpToPx(25.0F);
                    LogUtil.logInfo("BaseActivity","appbar height : "+params.height);
                    appBarLayout.setLayoutParams(params);
                }
            });
        }
    }

    protected void initStatusBar(){
        StatusBarUtil.setStatusBarStyle(this, false, false);
        StatusBarUtil.setStatusBarTranslucent(true, this);
    }

    @Override
    protected void onDestroy() {
        release();
        unbinder.unbind();
        super.onDestroy();
    }
}
