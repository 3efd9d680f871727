/*
 * Lets the user type a custom relationship name and passes it on in one of two ways, chosen by the
 * isInvited extra. When inviting, it opens the invite screen with the relation. Otherwise it
 * broadcasts the relation over EventBus for a waiting join task and closes. The screen also closes
 * itself when a join succeeds.
 */
package com.dratavia.album.child;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.main.ActivityInviteFamilySelectPattern;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.StringHelper;

import de.greenrobot.event.EventBus;

public class ActivityInputCustomRelationShip extends BaseActivity {
    /**
     * Stays false unless the launching intent carries isInvited set to true. It decides which path
     * the done button takes.
     */
    private Boolean isInvited = false;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_input_custom_relationship;
    }

    @Override
    public void doInitSubViews(View view) {
        queryViewById(R.id.back_btn, true);
        queryViewById(R.id.right_btn).setVisibility(View.INVISIBLE);
        ((TextView) queryViewById(R.id.title_tv)).setText("自定义身份");
        queryViewById(R.id.done, true);
    }

    @Override
    public void doInitData() {
        // Registered here and unregistered in onDestroy. EVENTBUS_RELATE_BABY_SUCCESS closes this
        // screen.
        EventBus.getDefault().register(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isInvited = bundle.getBoolean("isInvited", false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done: // 完成自定义身份
                goToInviteFamilySelectPattern();
                break;
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * EventBus : 注销
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus : 通过EventBus来通知界面关闭
     */
    public void onEvent(BasePostEvent event) {
        // Only the join-success code acts. The two codes this screen posts itself also arrive here
        // through its own registration, and they fall through to default.
        switch (event.eventCode) {
            // Posted by ChildConnectTask after the baby is joined successfully.
            case DrataViaConstants.EVENTBUS_RELATE_BABY_SUCCESS:
                finish();
                break;
            default:
                break;
        }
    }

    private void goToInviteFamilySelectPattern() {
        // Rejects empty input and input that StringHelper flags as illegal with a toast, and the
        // screen stays open for another try.
        String relationShip = ((EditText) queryViewById(R.id.relation_content)).getText().toString();
        if (StringHelper.isEmpty(relationShip)) {
            showToast("请输入关系");
        } else if (StringHelper.isInputIllegal(relationShip)) {
            showToast("输入内容含有异常格式");
        } else {
            // The keyboard is hidden before either path leaves this screen.
            ActivityHelper.hideInputKeyboard(mContext, getCurrentFocus());
            Bundle bundle = new Bundle();
            bundle.putString("relation", relationShip);
            if (isInvited) { // 自定义身份邀请别人
                // Unlike the other branch, this path posts no events, so a waiting join task is
                // not started from here.
                ActivityHelper.startActivity(mActivity, ActivityInviteFamilySelectPattern.class, bundle);
            } else { // 自定义身份设置孩子加入
                // The relation travels under the "relation" key. EVENTBUS_FINISH_RELATION_SELECT
                // makes a waiting ChildConnectTask start joining with it. This screen then closes
                // itself.
                EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_FINISH_CUSTOM_RELATION_INPUT, bundle));
                EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_FINISH_RELATION_SELECT, bundle));
                finish();
            }
        }
    }
}
