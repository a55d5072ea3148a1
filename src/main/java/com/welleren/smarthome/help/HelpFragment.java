/*
 * Help screen fragment that opens one of two help activities from its layout's text items and
 * slides the new screen in from the right. HelpFragment_ViewBinding wires both views to click, and
 * every lifecycle hook except the layout choice is empty.
 */
package com.welleren.smarthome.help;

import android.content.Intent;
import android.view.View;

import butterknife.OnClick;

import com.welleren.smarthome.R;
import com.welleren.smarthome.base.BaseFragment;
import com.welleren.smarthome.help.first.FirstUserActivity;
import com.welleren.smarthome.help.problem.ProblemActivity;
import com.welleren.smarthome.util.UiUtil;

public class HelpFragment extends BaseFragment{
    @Override
    protected void initData() {

    }

    @Override
    protected void release() {

    }

    /**
     * Both ids route here, and the clicked view's id picks which activity to open.
     */
    @OnClick({R.id.text_help_first, R.id.text_help_problem})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.text_help_first:
                startActivity(new Intent(UiUtil.getContext(), FirstUserActivity.class));
                // This is called right after starting, so the new screen slides in from the right
                // while this one slides out to the left.
                activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                break;
            case R.id.text_help_problem:
                Intent intent = new Intent(activity, ProblemActivity.class);
                activity.startActivity(intent);
                // The current screen holds still under the incoming one, and
                // ProblemActivity.finish plays the matching slide back out.
                activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
                break;
            default:
                break;
        }
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_help;
    }
}
