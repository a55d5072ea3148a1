/*
 * Help screen that lists answers to common problems in two collapsible text blocks. initViews
 * loads each block's text from string resources, and the back control finishes the activity.
 * finish plays an exit slide that mirrors how HelpFragment opens this screen.
 */
package com.welleren.smarthome.help.problem;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import com.welleren.smarthome.R;
import com.welleren.smarthome.base.BaseActivity;
import com.welleren.smarthome.help.problem.view.ExpandableTextView;

public class ProblemActivity extends BaseActivity {
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.help_since_the_launch)
    ExpandableTextView mHelpLaunch;
    @BindView(R.id.help_speak)
    ExpandableTextView mHelpSpeak;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setupToolbar(mToolbar);
    }

    @Override
    protected void initViews() {
        // setText also shows or hides the block and marks it for the measure that decides whether
        // a toggle appears.
        mHelpLaunch.setText(getString(R.string.help_since_the_launch));
        mHelpSpeak.setText(getString(R.string.help_speak));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_problem;
    }

    @Override
    protected void release() {

    }

    @OnClick(R.id.return_back)
    public void click(View view) {
        if (view.getId() == R.id.return_back) {
            finish();
        }
    }

    /**
     * Overriding finish makes every close, not only the back control, slide out to the right.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_to_right);
    }
}
