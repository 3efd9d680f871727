/*
 * Builds and sends share requests for QQ, Qzone, WeChat and Weibo from the photo url, web url and
 * age given to a constructor, plus the current baby's name, id and icon from BabyInfoUtil. Each
 * constructor creates the SDK handles and then calls init, which fixes the title and description
 * that later share methods reuse. Images are fetched through ImageLoader, either on the calling
 * thread or in the background through AsyncDownLoadBitmap. They are scaled to 150-pixel-wide
 * thumbnails and, for WeChat, compressed to at most about 20K by bmpToByteArray. The one-argument
 * constructor leaves mWeiboShareAPI null, so initWeiboShareApi must run before either Weibo method
 * is used.
 */
package com.dratavia.album.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.StringHelper;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class ShareTools {

    /**
     * Stays null until the three- or four-argument constructor or initWeiboShareApi creates and
     * registers it.
     */
    public IWeiboShareAPI mWeiboShareAPI = null;
    public IWXAPI mWXAPI = null;
    /**
     * The field starts null, so every constructor creates it; its QQ token also backs mQzoneShare.
     */
    public Tencent mTencent;


    private Activity mActivity;
    private QzoneShare mQzoneShare;


    private String mPhotoUrl;// 分享缩略图url
    private String mShareTitle;// 分享标题
    private String mShareDescription;// 分享详情
    /**
     * Used as the Qzone target url by doShareToQzone and stays null until setSharePhotoId is
     * called.
     */
    private String mSharePhotoId;// 分享photoId
    /**
     * Set only by the four-argument constructor; it is the link target for web shares to Qzone,
     * Weibo and WeChat.
     */
    private String mWebUrl;// WEB地址
    /**
     * Appended to the baby name in the title; null or empty adds nothing.
     */
    private String mAge; // 年龄

    /**
     * Width in pixels of every thumbnail; the height follows the source aspect ratio.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * Leaves photo url, web url and age null and does not create the Weibo handle.
     */
    public ShareTools(Activity mActivity) {
        this.mActivity = mActivity;

        mWXAPI = WXAPIFactory.createWXAPI(mActivity, "YOUR_WEIXIN_APP_ID");
        mWXAPI.registerApp("YOUR_WEIXIN_APP_ID");

        if (mTencent == null) {
            mTencent = Tencent.createInstance(DrataViaConstants.QQ_APP_ID, this.mActivity.getApplicationContext());
        }
        // Must follow the mTencent creation because it takes that instance's QQ token.
        mQzoneShare = new QzoneShare(mActivity, mTencent.getQQToken());
        // Runs last because it reads mAge; this constructor never sets mAge, so the title carries
        // no age.
        init();
    }

    public ShareTools(Activity mActivity, String photoUrl, String age) {
        this.mActivity = mActivity;
        this.mAge = age;
        this.mPhotoUrl = photoUrl;
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(mActivity, DrataViaConstants.WEIBO_APP_KEY);
        mWeiboShareAPI.registerApp();

        mWXAPI = WXAPIFactory.createWXAPI(mActivity, "YOUR_WEIXIN_APP_ID");
        mWXAPI.registerApp("YOUR_WEIXIN_APP_ID");

        if (mTencent == null) {
            mTencent = Tencent.createInstance(DrataViaConstants.QQ_APP_ID, this.mActivity.getApplicationContext());
        }
        mQzoneShare = new QzoneShare(mActivity, mTencent.getQQToken());
        init();
    }

    /**
     * The only constructor that passes true as the third argument to createWXAPI and the only one
     * that sets mWebUrl.
     */
    public ShareTools(Activity mActivity, String photoUrl, String webUrl, String age) {
        this.mActivity = mActivity;
        this.mAge = age;// 年龄
        this.mPhotoUrl = photoUrl;// 照片网络URL
        this.mWebUrl = webUrl;// web网络URL

        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(mActivity, DrataViaConstants.WEIBO_APP_KEY);
        mWeiboShareAPI.registerApp();

        mWXAPI = WXAPIFactory.createWXAPI(mActivity, "YOUR_WEIXIN_APP_ID", true);
        mWXAPI.registerApp("YOUR_WEIXIN_APP_ID");

        if (mTencent == null) {
            mTencent = Tencent.createInstance(DrataViaConstants.QQ_APP_ID, this.mActivity.getApplicationContext());
        }
        mQzoneShare = new QzoneShare(mActivity, mTencent.getQQToken());
        init();
    }

    /**
     * Needed before doShareToWeibo or doShareWebToWeibo when the one-argument constructor was
     * used; calling it again replaces the handle.
     */
    public void initWeiboShareApi() {
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(mActivity, DrataViaConstants.WEIBO_APP_KEY);
        mWeiboShareAPI.registerApp();
    }

    private void init() {
        // For a baby named X with age "2岁" the title becomes "X2岁的照片"; with no age it is "X的照片".
        String ageStr = StringHelper.isEmpty(mAge) ? "" : mAge;
        this.mShareTitle = BabyInfoUtil.getCurBabyName() + ageStr + "的照片";
        this.mShareDescription = BabyInfoUtil.getCurBabyName() + "是不是灰常么么哒";
    }

    public void setSharePhotoId(String mSharePhotoId) {
        this.mSharePhotoId = mSharePhotoId;
    }

    /**
     * The relation is URL-encoded as UTF-8 and the rest is concatenated as is, so the query starts
     * with "?&"; if the encoding is reported unsupported the method returns null.
     */
    public static String getShareUrl(String code, String relation) {
        String url = null;
        try {
            url = "http://photo.app.example/app.html?" + "&baby_id=" + BabyInfoUtil.getCurBabyId() + "&code=" + code + "&relationship=" + URLEncoder.encode(relation, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Same layout as getShareUrl but the relation is inserted raw, so characters such as '&' or
     * non-ASCII text are not escaped.
     */
    public static String getQRCodeShareUrl(String code, String relation) {
        String url = "http://photo.app.example/app.html?" + "&baby_id=" + BabyInfoUtil.getCurBabyId() + "&code=" + code + "&relationship=" + relation;
        return url;
    }

    /**
     * Shares image and text with mSharePhotoId as the target url. The image list is empty when
     * there is no photo url. Errors show nothing, so only cancel and success produce a toast.
     */
    public void doShareToQzone() {
        Bundle params = new Bundle();
        params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
        params.putString(QzoneShare.SHARE_TO_QQ_TITLE, this.mShareTitle);
        params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, this.mShareDescription);
        params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, this.mSharePhotoId);
        ArrayList<String> imageUrls = new ArrayList<String>();
        if (mPhotoUrl != null && !mPhotoUrl.equals("")) {
            imageUrls.add(mPhotoUrl);
        }
        params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imageUrls);
        mQzoneShare.shareToQzone(mActivity, params, new IUiListener() {
            @Override
            public void onCancel() {
                Toast.makeText(mActivity, "取消分享", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete(Object response) {
                Toast.makeText(mActivity, "分享成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(UiError e) {
            }
        });
    }

    /**
     * Same as doShareToQzone but targets mWebUrl and also reports errors with a toast.
     */
    public void doShareWebToQzone() {
        Bundle params = new Bundle();
        params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
        params.putString(QzoneShare.SHARE_TO_QQ_TITLE, this.mShareTitle);
        params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, this.mShareDescription);
        params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, this.mWebUrl);
        ArrayList<String> imageUrls = new ArrayList<String>();
        if (mPhotoUrl != null && !mPhotoUrl.equals("")) {
            imageUrls.add(mPhotoUrl);
        }
        params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imageUrls);
        mQzoneShare.shareToQzone(mActivity, params, new IUiListener() {
            @Override
            public void onCancel() {
                Toast.makeText(mActivity, "取消分享", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete(Object response) {
                Toast.makeText(mActivity, "分享成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(UiError e) {
                Toast.makeText(mActivity, "分享错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Defaults the target to the app share page for the current baby id.
     */
    public void doInviteByQQ(String invite_content) {
        doInviteByQQ(mShareTitle, invite_content, "http://photo.app.example/baby/baby/shareApp?baby_id=" + BabyInfoUtil.getCurBabyId());
    }

    public void doInviteByQQ(String invite_content, String target_url) {
        doInviteByQQ(mShareTitle, invite_content, target_url);
    }

    public void doInviteByQQ(String title, String invite_content, String targetUrl) {
        final Bundle params = new Bundle();
        params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
        params.putString(QzoneShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, invite_content);
        params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, targetUrl.startsWith("http") ? targetUrl : "http://" + targetUrl);
        params.putInt("cflag", 2);
        // Passes the current baby's icon url as a single string rather than the list used by the
        // Qzone methods.
        params.putString(QzoneShare.SHARE_TO_QQ_IMAGE_URL, BabyInfoUtil.getCurBabyIconUrl());
        try {
            // The listeners cast mActivity to BaseActivity, so the activity must be one. The try
            // covers only the shareToQQ call, not the callbacks that run later.
            mTencent.shareToQQ(mActivity, params, new IUiListener() {
                @Override
                public void onCancel() {
                    ((BaseActivity) mActivity).showToast("取消操作");
                }

                @Override
                public void onComplete(Object response) {
                    ((BaseActivity) mActivity).showToast("操作成功");
                }

                @Override
                public void onError(UiError e) {
                    ((BaseActivity) mActivity).showToast(e.errorMessage);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doInviteByWeiXin(String invite_body) {
        // Defaults the target to the same per-baby share page as the QQ invite.
        doInviteByWeiXin(invite_body, "http://photo.app.example/baby/baby/shareApp?baby_id=" + BabyInfoUtil.getCurBabyId());

    }

    /**
     * Sends a webpage card to a WeChat chat using the current title, the given body and
     * target_url.
     */
    public void doInviteByWeiXin(String invite_body, String target_url) {
        // 初始化WebpageObject，填写url
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = target_url;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = mShareTitle;
        msg.description = invite_body;
        // Loads synchronously, blocking the caller until the icon is fetched and decoded. An icon
        // that fails to load leaves the message without a thumbnail.
        Bitmap bmp = ImageLoader.getInstance().loadImageSync(BabyInfoUtil.getCurBabyIconUrl());
        if (bmp != null) {
            // The height keeps the aspect ratio: a 600x400 icon gives 400 / 600 * 150 = 100, so
            // the thumbnail is 150x100.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, (int) ((float) (bmp.getHeight()) / (float) bmp.getWidth() * THUMB_SIZE), true);
            msg.thumbData = bmpToByteArray(thumbBmp, true);  // 设置缩略图
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        mWXAPI.sendReq(req);
    }

    /**
     * Each params entry becomes a string property of a JSON object sent as extInfo, e.g. {a=1}
     * becomes {"a":"1"}. HashMap order decides the property order. The transaction still uses the
     * "webpage" prefix.
     */
    public void doInviteByWeiXinUsingApp(String title, String invite_body, HashMap<String, String> params) {
        WXAppExtendObject appdata = new WXAppExtendObject();
        JsonObject obj = new JsonObject();
        for (String key : params.keySet()) {
            obj.addProperty(key, params.get(key));
        }
        appdata.extInfo = obj.toString();

        WXMediaMessage msg = new WXMediaMessage(appdata);
        msg.title = title;
        msg.description = invite_body;
        Bitmap bmp = ImageLoader.getInstance().loadImageSync(BabyInfoUtil.getCurBabyIconUrl());
        if (bmp != null) {
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, (int) ((float) (bmp.getHeight()) / (float) bmp.getWidth() * THUMB_SIZE), true);
            msg.thumbData = bmpToByteArray(thumbBmp, true);  // 设置缩略图
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        mWXAPI.sendReq(req);
    }


    /**
     * Posts a single-space text plus the photo at mPhotoUrl, loaded synchronously on the calling
     * thread.
     */
    public void doShareToWeibo() {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = getTextObj();
        weiboMessage.imageObject = getImageObj();
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // Uses the current milliseconds as the request id, so two sends in the same millisecond
        // share one id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        mWeiboShareAPI.sendRequest(mActivity, request);
    }

    private TextObject getTextObj() {
        TextObject textObject = new TextObject();
        textObject.text = " ";
        return textObject;
    }

    /**
     * Wraps the bitmap from mPhotoUrl as loaded; it is neither scaled nor checked for null.
     */
    private ImageObject getImageObj() {
        ImageObject imageObject = new ImageObject();
        Bitmap bmp = ImageLoader.getInstance().loadImageSync(mPhotoUrl);

        imageObject.setImageObject(bmp);
        return imageObject;
    }

    /**
     * Posts a webpage card built by getWebpageObj instead of a raw image.
     */
    public void doShareWebToWeibo() {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = getTextObj();
        weiboMessage.mediaObject = getWebpageObj();
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        mWeiboShareAPI.sendRequest(mActivity, request);
    }

    /**
     * If the photo fails to load, the null bitmap throws inside the try. The returned object then
     * has its id, title and description but no thumbnail or action url.
     */
    private WebpageObject getWebpageObj() {
        WebpageObject mediaObject = new WebpageObject();
        try {
            mediaObject.identify = Utility.generateGUID();
            mediaObject.title = mShareTitle;
            mediaObject.description = mShareDescription;
            Bitmap bmp = ImageLoader.getInstance().loadImageSync(mPhotoUrl);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, (int) ((float) (bmp.getHeight()) / (float) bmp.getWidth() * THUMB_SIZE), true);
            mediaObject.setThumbImage(thumbBmp);
            mediaObject.actionUrl = mWebUrl;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mediaObject;
    }

    /**
     * Fetches the photo in the background, requesting the 360x360 variant. The callback runs on
     * the UI thread and sends a webpage card. isTimelineCb chooses the timeline over a private
     * chat.
     */
    public void sendWebToWeixin(final boolean isTimelineCb) {
        new AsyncDownLoadBitmap(mPhotoUrl) {
            @Override
            void callback(Bitmap bitmap) {
                try {
                    // 初始化WebpageObject，填写url
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = mWebUrl;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = mShareTitle;
                    msg.description = mShareDescription;
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, (int) ((float) (bitmap.getHeight()) / (float) bitmap.getWidth() * THUMB_SIZE), true);
                    msg.thumbData = bmpToByteArray(thumbBmp, true);  // 设置缩略图

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("webpage");
                    req.message = msg;
                    req.scene = isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                    mWXAPI.sendReq(req);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();

    }

    /**
     * Sends the downloaded bitmap itself as the image, plus a separate scaled thumbnail; only the
     * thumbnail is recycled by bmpToByteArray.
     */
    public void sendBitmapToWeixin(final boolean isTimelineCb) {
        new AsyncDownLoadBitmap(mPhotoUrl) {
            @Override
            void callback(Bitmap bitmap) {
                try {
                    WXImageObject imgObj = new WXImageObject(bitmap);

                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = imgObj;

                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, (int) ((float) (bitmap.getHeight()) / (float) bitmap.getWidth() * THUMB_SIZE), true);
                    msg.thumbData = bmpToByteArray(thumbBmp, true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("img");
                    req.message = msg;
                    req.scene = isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                    mWXAPI.sendReq(req);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Prefixes the current milliseconds with the type, e.g. "img" followed by the millisecond
     * count; a null type gives the milliseconds alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 限制缩略图在20K
     */
    public byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Starts at full JPEG quality and drops by 10 per pass until the result fits.
        int quality = 100;
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
        byte[] result = output.toByteArray();
        // Integer division means the loop continues only while the size is at least 21 × 1024
        // bytes. For example, 20,900 bytes gives 20 and stops, while 21,600 gives 21 and
        // compresses again.
        while (result.length / 1024 > 20) {
            output.reset();
            quality -= 10;
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
            result = output.toByteArray();
        }
        // Recycles only after the last compress, so callers pass a bitmap they no longer need,
        // such as the scaled thumbnail.
        if (needRecycle) {
            bmp.recycle();
        }
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
