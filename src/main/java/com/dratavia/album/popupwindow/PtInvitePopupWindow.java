/*
 * Shows a full-screen invite popup with four channels. Picking one posts a sendInvitation request
 * for the current user and baby, using the relationship from the listener and the channel's
 * numeric code. Only when that request succeeds does doInvite run: it shares through the chosen
 * channel, sends an SMS, or opens the QR code screen, then closes the popup. Tapping the
 * background only dismisses. Create must be called with a listener, or channel taps do nothing.
 */
package com.dratavia.album.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.child.ActivityQRcode;
import com.dratavia.album.main.bean.RequestSendInvitation;
import com.dratavia.album.share.ShareTools;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.UmengTouchEvent;
import com.dratavia.album.util.UserUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Same singleton scheme as PtAddChildPopupWindow. The window is built again for each new activity,
 * while relation and listener are replaced on every call.
 */
public class PtInvitePopupWindow implements View.OnClickListener {
    private static PopupWindow popupWindow = null;
    private static PtInvitePopupWindow inst;
    public static ShareTools mShareTools;
    private Activity mActivity;
    private Context mContext;
    /**
     * Set on every Create call. Only the WEIXIN share reads it; the request and the QR screen ask
     * the listener instead.
     */
    public String mRelation;
    private PopupClickListener mPopupClickListener;

    /**
     * Asked for the relationship at click time, and again when the QR code screen is opened.
     */
    public interface PopupClickListener {
        public String getRelateionShip();
    }

    public static PopupWindow Create(Activity activity, String relation, PopupClickListener popupClickListener) {

        if (inst == null || inst.mActivity != activity) {
            inst = new PtInvitePopupWindow();
            inst.mContext = activity;
            inst.mActivity = activity;
            inst.initPopuptWindow();
        }
        // Set after any rebuild, so a reused window still picks up the latest relation and
        // listener.
        inst.mRelation = relation;
        inst.mPopupClickListener = popupClickListener;
        return popupWindow;

    }


    protected void initPopuptWindow() {
        View popupWindow_view = LayoutInflater.from(mContext).inflate(R.layout.layout_home_page_invite, null,
                false);
        RelativeLayout root_rl = (RelativeLayout) popupWindow_view.findViewById(R.id.root_rl);
        LinearLayout sms_invite_ll = (LinearLayout) popupWindow_view.findViewById(R.id.sms_invite_ll);
        LinearLayout wechat_invite_ll = (LinearLayout) popupWindow_view.findViewById(R.id.wechat_invite_ll);
        LinearLayout qbar_invite_ll = (LinearLayout) popupWindow_view.findViewById(R.id.qbar_invite_ll);
        LinearLayout qq_invite_ll = (LinearLayout) popupWindow_view.findViewById(R.id.qq_invite_ll);
        //创建PopupWindow
        popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        //添加事件
        root_rl.setOnClickListener(this);
        sms_invite_ll.setOnClickListener(this);
        wechat_invite_ll.setOnClickListener(this);
        qbar_invite_ll.setOnClickListener(this);
        qq_invite_ll.setOnClickListener(this);


        root_rl.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        popupWindow.dismiss();
                    }

                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Stays null for the background tap, which skips the request below.
        InvitationType type = null;
        switch (v.getId()) {
            case R.id.root_rl:
                popupWindow.dismiss();
                break;
            case R.id.wechat_invite_ll:
                type = InvitationType.WEIXIN;
                // Analytics events are logged only for the WEIXIN and SMS choices.
                MobclickAgent.onEvent(mContext, UmengTouchEvent.INVITE_WECHAT);
                break;
            case R.id.qbar_invite_ll:
                type = InvitationType.QRCODE;
                break;
            case R.id.sms_invite_ll:
                type = InvitationType.SMS;
                MobclickAgent.onEvent(mContext, UmengTouchEvent.INVITE_MESSAGE);
                break;
            case R.id.qq_invite_ll:
                type = InvitationType.QQ;
                break;

        }
        if (mPopupClickListener != null && type != null)
            querySendInvitation(type, mPopupClickListener.getRelateionShip());
    }


    /**
     * Runs only after sendInvitation succeeds. Each call builds a new ShareTools from the window's
     * activity.
     */
    void doInvite(InvitationType type, RequestSendInvitation content) {
        mShareTools = new ShareTools(mActivity);
        switch (type) {
            case WEIXIN:
                HashMap<String, String> params = new HashMap<String, String>();
                // The server's invite code goes into the share parameters as text, together with
                // the relation passed to Create.
                params.put("code", String.valueOf(content.invite_code));
                params.put("relationship", mRelation);
                // The title is the current baby's name followed by a fixed suffix. The body is the
                // server's send_msg.
                mShareTools.doInviteByWeiXinUsingApp(BabyInfoUtil.getCurBabyName() + "的邀请函", content.send_msg, params);
                break;
            case SMS:
                ActivityHelper.startSMSActivity(mActivity, content.send_msg);
                break;
            case QRCODE:
                Bundle bundle = new Bundle();
                // Reads the listener again at success time, so the relationship can differ from
                // the one sent in the request.
                bundle.putString("relation", mPopupClickListener.getRelateionShip());
                bundle.putString("share_url", content.share_url);

                ActivityHelper.startActivity(mActivity, ActivityQRcode.class, bundle);
                break;
            case QQ:
                mShareTools.doInviteByQQ(content.send_msg);
                break;
        }
        // The popup may already be gone when the response arrives, so it is dismissed only if it
        // is still showing.
        if ((popupWindow != null) && popupWindow.isShowing()) {
            popupWindow.dismiss();

        }
    }

    private void querySendInvitation(final InvitationType type, String relationShip) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", UserUtil.getUserId());
        params.put("relationship", relationShip);

        params.put("baby_id", BabyInfoUtil.getCurBabyId());
        // Sends the enum's code, not its position. For example, QQ sends "4".
        params.put("type", String.valueOf(type.getValue()));
        HttpRequestUtil.doHttpPostRequest(mActivity, "https://api.photo-album.example/baby/baby/sendInvitation",
                new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)),
                new HttpRequestUtil.RequestResponseListener() {
                    // On failure nothing is shared and the popup stays open.
                    @Override
                    public void failed(int statuscode, String response) {
                    }

                    @Override
                    public void success(int statuscode, String response) {

                        Gson gson = new Gson();
                        // The whole body is mapped by Gson with no status check here. Any non-null
                        // result leads to doInvite.
                        RequestSendInvitation requestInfo = gson.fromJson(response, RequestSendInvitation.class);
                        if (requestInfo != null) {
                            doInvite(type, requestInfo);
                        }
                    }
                });
    }

    public enum InvitationType {
        /**
         * These codes are sent to the server as the type parameter and do not follow declaration
         * order.
         */
        SMS(1), WEIXIN(2), QRCODE(5), QQ(4);
        private int value;

        InvitationType(int aValue) {
            this.value = aValue;
        }

        public int getValue() {
            return value;
        }
    }
}
