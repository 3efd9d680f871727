/*
 * Invite screen for the current baby: shows a prefilled invite text built from the relationship in
 * the launch extras and offers SMS, WEIXIN, QQ and QRCODE invitations. SMS opens the SMS invite
 * screen directly; the other three first post sendInvitation with the relationship, baby id and
 * type value, then use the returned invite code and message to share through ShareTools or open
 * the QR-code screen. The screen finishes when an invite elsewhere reports
 * EVENTBUS_RELATE_BABY_SUCCESS.
 */
package com.dratavia.album.main;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.child.ActivityQRcode;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.main.bean.RequestSendInvitation;
import com.dratavia.album.popupwindow.PtInvitePopupWindow;
import com.dratavia.album.share.ShareTools;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class ActivityInviteFamilySelectPattern extends BaseActivity {
    /**
     * Starts empty; doInitData replaces it with the relation extra, which is null when the extras
     * lack that key. Every invite path passes it on.
     */
    private String relationShip = "";
    private TextView message_content;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_invite_family_select_pattern;
    }

    @Override
    public void doInitSubViews(View parentView) {
        queryViewById(R.id.back_btn, true);
        ((TextView) findViewById(R.id.title_tv)).setText("邀请家人");
        findViewById(R.id.right_btn).setVisibility(View.INVISIBLE);
        queryViewById(R.id.ll_scan, true);
        queryViewById(R.id.ll_chat, true);
        queryViewById(R.id.ll_qq, true);
        queryViewById(R.id.ll_sms, true);
        message_content = queryViewById(R.id.message_content);
    }

    @Override
    public void doInitData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            relationShip = bundle.getString("relation");
            // The invite text is the relationship, a comma, then the current baby name and a fixed
            // sentence.
            message_content.setText(relationShip + "," + BabyInfoUtil.getCurBabyName()
                    + "已经在小树时光安家了,爱TA就快来看看TA");
        }
        // Registered here and unregistered in onDestroy. EVENTBUS_RELATE_BABY_SUCCESS is posted by
        // ActivityInviteFamilyBySms after a successful send.
        EventBus.getDefault().register(this);
    }

    public void onEvent(BasePostEvent event) {
        switch (event.eventCode) {
            case DrataViaConstants.EVENTBUS_RELATE_BABY_SUCCESS:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_sms:
                // The SMS option skips the server request and passes only the relationship to the
                // next screen.
                Bundle bundle = new Bundle();
                bundle.putString("relation", relationShip);
                ActivityHelper.startActivity(mActivity,
                        ActivityInviteFamilyBySms.class, bundle);
                break;
            case R.id.ll_chat:
                querySendInvitation(PtInvitePopupWindow.InvitationType.WEIXIN, relationShip);
                break;
            case R.id.ll_qq:
                querySendInvitation(PtInvitePopupWindow.InvitationType.QQ, relationShip);
                break;
            case R.id.ll_scan:
                querySendInvitation(PtInvitePopupWindow.InvitationType.QRCODE, relationShip);
                break;
            case R.id.back_btn:
                finish();
                break;
        }
    }


    /**
     * The type is sent as its numeric value and captured as final so the success callback can
     * choose the share path.
     */
    private void querySendInvitation(final PtInvitePopupWindow.InvitationType type, String relation) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("relationship", relation);
        params.put("baby_id", BabyInfoUtil.getCurBabyId());
        params.put("type", String.valueOf(type.getValue()));
        HttpRequestUtil.doHttpPostRequest(mActivity, "http://api.photo.example/baby/baby/sendInvitation", new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)),
                new HttpRequestUtil.RequestResponseListener() {
                    @Override
                    public void success(int statuscode, String response) {
                        Gson gson = new Gson();
                        // A response Gson cannot parse throws out of this callback. A null result
                        // skips doInvite, and a refusal shows the server's message.
                        RequestSendInvitation requestInfo = gson.fromJson(response, RequestSendInvitation.class);
                        if (requestInfo != null && HttpRequestUtil.ResponseCode.api_code_200.equals(requestInfo.status)) {
                            doInvite(type, requestInfo);
                        } else if (requestInfo != null) {
                            showToast(requestInfo.msg);
                        }
                    }

                    @Override
                    public void failed(int statuscode, String response) {

                    }
                });
    }

    /**
     * Builds the invite from the server reply: WEIXIN shares send_msg with invite_code and
     * relationship as parameters; QQ shares send_msg with the page URL from getShareUrl; SMS opens
     * the SMS invite screen with the relationship; QRCODE replaces the URL with one from
     * getQRCodeShareUrl and opens ActivityQRcode with it and the relationship. WEIXIN and QQ use
     * the current baby name followed by 的邀请函 as the title.
     */
    void doInvite(PtInvitePopupWindow.InvitationType type, RequestSendInvitation content) {
        ShareTools shareTools = new ShareTools(mActivity);
        String invite_page_url = ShareTools.getShareUrl(content.invite_code, relationShip);
        Bundle bundle = new Bundle();
        // One bundle serves both the SMS and QRCODE cases; each case fills it for its own screen.
        switch (type) {
            case WEIXIN:
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("code", content.invite_code);
                params.put("relationship", relationShip);
                shareTools.doInviteByWeiXinUsingApp(BabyInfoUtil.getCurBabyName() + "的邀请函",
                        content.send_msg, params);
                break;
            case QQ:
                shareTools.doInviteByQQ(BabyInfoUtil.getCurBabyName() + "的邀请函", content.send_msg,
                        invite_page_url);
                break;
            case SMS:
                bundle.putString("relation", relationShip);
                ActivityHelper.startActivity(mActivity,
                        ActivityInviteFamilyBySms.class, bundle);
                break;
            case QRCODE:
                invite_page_url = ShareTools.getQRCodeShareUrl(content.invite_code, relationShip);
                bundle.putString("relation", relationShip);
                bundle.putString("share_url", invite_page_url);
                ActivityHelper.startActivity(mActivity, ActivityQRcode.class, bundle);
                break;
        }
    }

}
