// Stand-in for the Tencent (QQ) open SDK: shareToQzone reports success at once and keeps the Bundle in lastShare.
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONObject;

public class QzoneShare {

    public static final String SHARE_TO_QZONE_KEY_TYPE = "req_type";
    public static final int SHARE_TO_QZONE_TYPE_IMAGE_TEXT = 1;
    public static final String SHARE_TO_QQ_TITLE = "title";
    public static final String SHARE_TO_QQ_SUMMARY = "summary";
    public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";
    public static final String SHARE_TO_QQ_IMAGE_URL = "imageUrl";

    public static Bundle lastShare;

    public QzoneShare(Context context, QQToken token) {
    }

    /**
     * The QQ SDK calls the listener only after the QQ app hands back a result.
     */
    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        lastShare = params;
        listener.onComplete(new JSONObject());
    }
}
