/*
 * Builds a full-screen share popup with four share rows and sends each tap to a ShareTools helper
 * chosen by share type. A static Create call makes a new instance, stores the caller's values in
 * it, and calls initPopuptWindow. That method inflates the views, registers this object as their
 * click listener, and builds the ShareTools for a web or a photo share. The popup, the latest
 * instance and the ShareTools live in static fields, so each Create replaces what the previous
 * call left there.
 */
package com.dratavia.album.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dratavia.album.R;
import com.dratavia.album.share.ShareTools;
import com.dratavia.album.util.CommonUtils;

public class PtThirdSharePopupWindow implements View.OnClickListener {

    private Context                             mContext;
    /**
     * Static, so it always holds the popup from the most recent Create; the back-key listener and
     * onClick dismiss this one.
     */
    private static PopupWindow                  popupWindow = null;
    private PopupClickListener                  mPopupClickListener;
    private static PtThirdSharePopupWindow inst;

    private LinearLayout                        share_wechat_ll;
    private LinearLayout                        share_wechat_friend_ll;
    private LinearLayout                        share_qq_zone_ll;
    private LinearLayout                        share_weibo_ll;

    private Activity                            mActivity;

    /**
     * Static and public; it is rebuilt in initPopuptWindow only when curShareType is SHARE_WEB or
     * SHARE_PHOTO, and it is read by onClick and reInitPopupWindow.
     */
    public static ShareTools                    mShareTools;
    public String                               mPhotoUrl;                                   //照片的地址的Url
    public String                               mWebUrl;
    public String                               mAge;
    private String                              qq_share_photo_url;


    /**
     * Compared with curShareType to pick both the ShareTools constructor and the send method each
     * row calls.
     */
    public static int SHARE_WEB   = 0;
    public static int SHARE_PHOTO = 1;
    private int     curShareType;                            //分享的类型，分享网页或者分享图片

    /**
     * Builds a new popup on every call, like the overloads below, with no web address.
     */
    public static PopupWindow Create(Activity context, String photoUrl, String age, int shareType){
        return Create(context, null, photoUrl, age, shareType);
    }

    /**
     * Builds a new popup on every call, like the overload below, and it also passes
     * qq_share_photo_url to ShareTools for photo shares.
     */
    public static PopupWindow Create(Activity context, String webUrl, String photoUrl, String age, int shareType,String qq_share_photo_url){
        inst = new PtThirdSharePopupWindow();
        inst.mContext = context;
        inst.mActivity = context;
        inst.mPhotoUrl = photoUrl;
        inst.mWebUrl = webUrl;
        inst.curShareType = shareType;
        inst.mAge = age;
        // Only this overload sets qq_share_photo_url; the five-argument overload leaves it null.
        inst.qq_share_photo_url = qq_share_photo_url;
        inst.initPopuptWindow();
        // The popup is returned without being shown, so the caller must display it.
        return popupWindow;
    }

    public static PopupWindow Create(Activity context, String webUrl, String photoUrl, String age, int shareType){
        inst = new PtThirdSharePopupWindow();
        inst.mContext = context;
        inst.mActivity = context;
        inst.mPhotoUrl = photoUrl;
        inst.mWebUrl = webUrl;
        inst.curShareType = shareType;
        inst.mAge = age;
        inst.initPopuptWindow();
        return popupWindow;
    }

    /**
     * 重新初始化微博分享接口
     */
    protected void reInitPopupWindow(){
        // Works on the static ShareTools, so it needs an earlier Create with a handled share type,
        // and it acts on the helper from the latest Create.
        mShareTools.initWeiboShareApi();
    }

    public interface PopupClickListener{
        String getInviateValue();
    }

    protected void initPopuptWindow(){
        View popupWindow_view = LayoutInflater.from(mContext).inflate(R.layout.layout_home_page_third_share, null, false);
        RelativeLayout root_rl = (RelativeLayout) popupWindow_view.findViewById(R.id.root_rl);
        share_wechat_ll = (LinearLayout) popupWindow_view.findViewById(R.id.share_wechat_ll);
        share_wechat_friend_ll = (LinearLayout) popupWindow_view.findViewById(R.id.share_wechat_friend_ll);
        share_qq_zone_ll = (LinearLayout) popupWindow_view.findViewById(R.id.share_qq_zone_ll);
        share_weibo_ll = (LinearLayout) popupWindow_view.findViewById(R.id.share_weibo_ll);

        // The last argument makes the window focusable. With MATCH_PARENT in both directions,
        // root_rl covers the screen, so a tap anywhere outside a share row reaches root_rl's
        // listener.
        popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        // One listener serves all five views, and onClick tells them apart by view id.
        root_rl.setOnClickListener(this);
        share_wechat_ll.setOnClickListener(this);
        share_wechat_friend_ll.setOnClickListener(this);
        share_qq_zone_ll.setOnClickListener(this);
        share_weibo_ll.setOnClickListener(this);
        // Photo shares pass the photo url and age, then set qq_share_photo_url as the photo id.
        // Web shares also pass mWebUrl. Any other type leaves the ShareTools from an earlier call
        // in place.
        if(curShareType == SHARE_PHOTO){
            mShareTools = new ShareTools(mActivity,mPhotoUrl,mAge);
            mShareTools.setSharePhotoId(qq_share_photo_url);
        }else if(curShareType == SHARE_WEB){
            mShareTools = new ShareTools(mActivity,mPhotoUrl,mWebUrl,mAge);
        }

        root_rl.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down action of the back key dismisses the popup, so the matching up
                // event does not start a second dismiss.
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    if(keyCode == KeyEvent.KEYCODE_BACK){
                        popupWindow.dismiss();
                    }
                }
                // Returning false leaves the key event unconsumed, so other handlers still receive
                // it.
                return false;
            }
        });
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_wechat_friend_ll :
                // Each row first checks that its target app package is installed and otherwise
                // shows a short toast. The two rows for the same package differ only in the
                // boolean they pass to sendWebToWeixin or sendBitmapToWeixin.
                if (CommonUtils.isAppInstalled(mContext, "com.tencent.mm")) {
                    if(curShareType == SHARE_WEB){
                        mShareTools.sendWebToWeixin(false);
                    }else {
                        mShareTools.sendBitmapToWeixin(false);
                    }
                } else {
                    Toast.makeText(mContext, "未安装微信", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_wechat_ll :
                if (CommonUtils.isAppInstalled(mContext, "com.tencent.mm")) {
                    if(curShareType == SHARE_WEB){
                        mShareTools.sendWebToWeixin(true);
                    }else{
                        mShareTools.sendBitmapToWeixin(true);
                    }
                } else {
                    Toast.makeText(mContext, "未安装微信", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_qq_zone_ll :
                // Same pattern: the share type picks doShareWebToQzone or doShareToQzone once the
                // package check passes.
                if (CommonUtils.isAppInstalled(mContext, "com.tencent.mobileqq")) {
                    if(curShareType == SHARE_WEB){
                        mShareTools.doShareWebToQzone();
                    }else {
                        mShareTools.doShareToQzone();
                    }
                } else {
                    Toast.makeText(mContext, "未安装QQ", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_weibo_ll :
                if (CommonUtils.isAppInstalled(mContext, "com.sina.weibo")) {
                    if(curShareType == SHARE_WEB){
                        mShareTools.doShareWebToWeibo();
                    }else {
                        mShareTools.doShareToWeibo();
                    }
                } else {
                    Toast.makeText(mContext, "未安装新浪微博", Toast.LENGTH_SHORT).show();
                }
                break;
            // The share rows consume their own taps, so only taps on the rest of the root area
            // dismiss the popup; a share call leaves the popup open.
            case R.id.root_rl :
                popupWindow.dismiss();
                break;
            default :
                break;
        }
    }
}
