/*
 * Shows the app version and offers two actions: opening the website in whatever app handles a view
 * intent, and moving to the feedback screen. doInitSubViews wires the buttons, doInitData fills in
 * the version text, and onClick routes each tapped id.
 */
package com.dratavia.album.setting;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.AppHelper;
import com.dratavia.album.util.DrataViaConstants;

/**
 * 关于我们: the app version, a link to the website and the way to feedback.
 */
public class ActivityAboutUs extends BaseActivity {

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_about_us;
    }

    @Override
    public void doInitSubViews(View view) {
        queryViewById(R.id.back_btn, true);
        ((TextView) findViewById(R.id.title_tv)).setText("关于我们");
        // INVISIBLE keeps the button's space in the title bar.
        findViewById(R.id.right_btn).setVisibility(View.INVISIBLE);
        // Both buttons dispatch to onClick below, next to back_btn.
        addOnClickListener(R.id.btn_go_web, R.id.btn_feedback);
    }

    @Override
    public void doInitData() {
        ((TextView) queryViewById(R.id.tv_version)).setText("版本 " + AppHelper.getVersionName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.btn_go_web:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DrataViaConstants.ORG_WEBSITE_URL)));
                break;
            case R.id.btn_feedback:
                // The about screen is not finished, so back returns here from feedback.
                ActivityHelper.startActivity(mActivity, ActivityFeedback.class);
                break;
        }
    }
}
