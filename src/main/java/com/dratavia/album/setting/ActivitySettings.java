/*
 * Lets the user change the settings screen's options and avatar and share an invite link. Toggle
 * clicks flip a boolean field, save it to preferences and repaint the button. A new avatar comes
 * either from the camera or from the album picker. The camera path runs startCameraApp, then
 * onActivityResult, then the crop screen. Both paths end in an EventBus event that carries a
 * photo_path. onEvent stores that path in a field, shows the local file, and then runs
 * getUploadToken, which passes the token to uploadUserIconExt for a multipart upload. That upload
 * reads the stored field.
 */
package com.dratavia.album.setting;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.MultipartRequest;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.R;
import com.dratavia.album.album.ActivityAlbumPhotoSelect;
import com.dratavia.album.album.view.LoadingDialog;
import com.dratavia.album.application.GlobalApplication;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.child.ActivityChildManager;
import com.dratavia.album.crop.ActivityCropImage;
import com.dratavia.album.dialog.DialogBuilderFactory;
import com.dratavia.album.dialog.SelectDialogBuilder;
import com.dratavia.album.dialog.ShareAppDialogBuilder;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.share.ShareTools;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.AppHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.CommonUtils;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.SharedPreferencesHelper;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.UserUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySettings extends BaseActivity {
    /**
     * Request code for the camera intent. onActivityResult handles a result only when both this
     * code and RESULT_OK match.
     */
    private static final int REQUEST_CODE_PHOTO_SELECT = 2;
    private TextView title_tv;
    private Button btn_set_using_only_wifi, btn_set_backround_upload;
    /**
     * In-memory copies of the two preference flags. doInitData loads them, and each click flips
     * one and saves it again, so the field and the stored value stay in step.
     */
    private boolean mBoolWifiOnly, mBoolBackUpload;
    private ShareTools mShareTools;
    private ImageView user_icon;
    /**
     * MediaStore row inserted before the camera starts. It is the fallback Uri when the result
     * intent carries no data, and it is deleted when the capture does not return RESULT_OK.
     */
    private Uri mPhotoUri;
    /**
     * Local path of the image to upload. Only onEvent assigns it, and both upload methods read it.
     * It must be set before getUploadToken runs, or new File(photo_path) receives null.
     */
    private String photo_path;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_settings;
    }

    @Override
    public void doInitSubViews(View view) {
        // The settings title bar needs no right-hand button, so it is removed from the layout
        // entirely rather than just hidden.
        queryViewById(R.id.right_btn_ll).setVisibility(View.GONE);
        btn_set_using_only_wifi = queryViewById(R.id.btn_set_using_only_wifi, true);
        btn_set_backround_upload = queryViewById(R.id.btn_set_backround_upload, true);
        // Every id here is routed to onClick. An id without a matching case there is ignored when
        // clicked.
        int[] ids = {R.id.back_btn, R.id.set_layout_about_us, R.id.set_layout_account_security,
                R.id.set_layout_baby_manager, R.id.set_layout_lockpwd_set, R.id.set_layout_login_out,
                R.id.set_layout_opinion_feedback, R.id.set_layout_clear_cache,
                R.id.set_layout_user_icon,R.id.set_layout_shareto_friend};
        addOnClickListener(ids);
        title_tv = queryViewById(R.id.title_tv);
        title_tv.setText(R.string.page_title_setting);
        user_icon = (ImageView) findViewById(R.id.user_icon);
        // Registering here lets onEvent receive the photo-selected event posted while the picker
        // or crop screen is in front. The matching unregister in onDestroy keeps the bus from
        // holding a finished activity.
        EventBus.getDefault().register(this);
    }

    @Override
    public void doInitData() {
        // Both flags default to true when nothing has been stored yet, so a fresh install shows
        // both switches on.
        mBoolWifiOnly = SharedPreferencesHelper.readBooleanValue(mContext,
                DrataViaConstants.PREFERENCE_KEY_UP_DOWN_ONLY_WIFI, true);
        mBoolBackUpload = SharedPreferencesHelper.readBooleanValue(mContext,
                DrataViaConstants.PREFERENCE_KEY_COUNTINUTE_UPLOAD_BACKGROUND, true);
        mShareTools = new ShareTools(this);

        // Paint the switches from the loaded state before the user can touch them.
        updateOnOffBtnBackground(btn_set_using_only_wifi, mBoolWifiOnly);
        updateOnOffBtnBackground(btn_set_backround_upload, mBoolBackUpload);
        // Fetch the current avatar asynchronously. Until it arrives, or if the request fails, the
        // layout's default image stays.
        getUserAvatar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering after super.onDestroy still runs while this object is alive. This stops
        // further events from calling into a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(BasePostEvent event) {
        switch (event.eventCode) {
            case DrataViaConstants.EVENTBUS_FINISH_PHOTO_SELECT:// 裁剪完成，显示并上传头像
                photo_path = event.bundle.getString("photo_path");
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(BitmapHelper.getLoadingDrawable())
                        .showImageOnFail(BitmapHelper.getLoadingDrawable())
                        .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                        .build();
                ImageLoader.getInstance().displayImage("file://" + photo_path, user_icon, options);
                // Starts the two-step upload, which fetches a token and then posts the file. It
                // relies on photo_path having just been assigned above.
                getUploadToken();
                break;
            case DrataViaConstants.EVENTBUS_RELATE_BABY_SUCCESS:// 退出登录
                // This event closes the settings screen.
                mActivity.finish();
                break;
        }
    }

    // 更新按键背景
    private void updateOnOffBtnBackground(View view, boolean on) {
        // Chooses between the on and off drawables, so the button's background alone shows the
        // state.
        if (on) {
            view.setBackgroundResource(R.drawable.set_button_on);
        } else {
            view.setBackgroundResource(R.drawable.set_button_off);
        }
    }

    // 退出登录
    void doLoginOut() {
        AppHelper.AppLoginOut(mActivity);
    }

    // 清除用户信息
    void clearUserInfo(String[] keys) {
        // Null or empty input does nothing. Otherwise each key is overwritten with an empty string
        // rather than removed, so later reads find "" instead of a default.
        if (keys == null || keys.length == 0)
            return;
        for (int i = 0; i < keys.length; i++) {
            SharedPreferencesHelper.saveStringValue(mContext, keys[i], "");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.set_layout_user_icon:// 修改用户头像
                showSeLectDialog();
                break;
            case R.id.set_layout_baby_manager:// 宝贝管理
                ActivityHelper.startActivity(mActivity, ActivityChildManager.class);
                break;
            case R.id.btn_set_using_only_wifi:// 仅在WIFI下允许上传和同步
                // The flag is flipped before it is saved, so the stored value and the repainted
                // background both reflect the new state.
                mBoolWifiOnly = !mBoolWifiOnly;
                SharedPreferencesHelper.saveBooleanValue(mContext,
                        DrataViaConstants.PREFERENCE_KEY_UP_DOWN_ONLY_WIFI, mBoolWifiOnly);
                updateOnOffBtnBackground(btn_set_using_only_wifi, mBoolWifiOnly);
                break;
            case R.id.btn_set_backround_upload:// 允许后台上传和同步
                // Same flip, save and repaint order as the Wi-Fi switch, applied to the
                // background-upload preference.
                mBoolBackUpload = !mBoolBackUpload;
                SharedPreferencesHelper.saveBooleanValue(mContext,
                        DrataViaConstants.PREFERENCE_KEY_COUNTINUTE_UPLOAD_BACKGROUND, mBoolBackUpload);
                updateOnOffBtnBackground(btn_set_backround_upload, mBoolBackUpload);
                break;
            case R.id.set_layout_clear_cache:// 清除缓存
                // Runs synchronously on the click thread, followed by a success toast.
                clearAlbumDiskCache();
                break;
            case R.id.set_layout_about_us:// 关于我们
                ActivityHelper.startActivity(this, ActivityAboutUs.class);
                break;
            case R.id.set_layout_opinion_feedback:// 意见反馈
                ActivityHelper.startActivity(this, ActivityFeedback.class);
                break;
            case R.id.set_layout_shareto_friend:// 分享
                // The share dialog opens only after the short-link request finishes, whether it
                // succeeds or fails.
                getShortUrl();
                break;

            case R.id.set_layout_login_out:// 退出登录
                doLoginOut();
                break;
        }
    }

    // 清除缓存
    private void clearAlbumDiskCache() {
        Dialog dialog = new LoadingDialog(mContext);
        // Not cancelable, so the user cannot dismiss the dialog while clearAlbumDiskCache runs. It
        // is dismissed right after that call returns.
        dialog.setCancelable(false);
        dialog.show();
        AppHelper.clearAlbumDiskCache();
        dialog.dismiss();
        showToast("清除成功");
    }

    // 获取短链接后显示分享对话框
    void getShortUrl(){
        // A one-element array lets the anonymous listener replace the link while the local stays
        // final. It starts as the full share URL with the current baby id appended.
        final String[] sourceUrl={"http://photo.example/baby/baby/shareApp?baby_id="+BabyInfoUtil.getCurBabyId()};
        HashMap<String, String> map = new HashMap<>();
        map.put("url", sourceUrl[0]);
        HttpRequestUtil.doHttpPostRequest(mActivity, "http://dwz.cn/create.php", new RequestParams
                (map), new HttpRequestUtil.RequestResponseListener() {
            @Override
            public void success(int statuscode, String response) {
                // An empty body, malformed JSON or a missing "tinyurl" key all leave sourceUrl[0]
                // as the full link. getString throws JSONException for a missing key, which is
                // caught here.
                if (!StringHelper.isEmpty(response)){
                    try {
                        JSONObject json=new JSONObject(response);
                        String tinyurl=json.getString("tinyurl");
                        if (!StringHelper.isEmpty(tinyurl)){
                            tinyurl=tinyurl.replace("http://","");
                            sourceUrl[0]=tinyurl;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Shows the dialog with whichever link survived: the short one when parsing
                // worked, otherwise the original.
                showShareAppDialog(sourceUrl[0]);
            }

            @Override
            public void failed(int statuscode, String response) {
                // Without a short link the full link is shared.
                showShareAppDialog(sourceUrl[0]);
            }
        });

    }

    // 显示分享对话框
    void showShareAppDialog(String url) {
        Dialog shareDialog = new DialogBuilderFactory<ShareAppDialogBuilder>(
                mContext, DialogBuilderFactory.DialogType.SHAREAPP).Builder()
                .setOnShareAppChannelListener(new ShareAppDialogBuilder.onShareAppChannelListener() {

                    @Override
                    public void onShare(Dialog dialog, ShareAppDialogBuilder.ShareAppChannel way) {
                        // A null channel skips sharing, but the dialog is still dismissed below.
                        if (way != null) {
                            // The same invite text, with the link appended at the end, is used for
                            // every channel.
                            String shareText="下载示例相册，自动帮你把宝宝照片生成时光轴，还能实现家庭间共享，马上下载，"+url;
                            switch (way) {
                                case QQ:
                                    mShareTools.doInviteByQQ(shareText);
                                    break;
                                case SMS:
                                    ActivityHelper.startSMSActivity(mActivity, shareText);
                                    break;
                                case CHAT:
                                    mShareTools.doInviteByWeiXin(shareText);
                                    break;
                                // Any other channel sends nothing and only closes the dialog.
                                default:
                                    break;
                            }
                        }
                        // Closes the dialog after any choice, so a second tap cannot share twice.
                        dialog.dismiss();
                    }
                }).Create();
        shareDialog.setCanceledOnTouchOutside(true);
        shareDialog.show();
    }

    // 选择对话框
    void showSeLectDialog() {
        SelectDialogBuilder.DialogButtonOnClickListener mDialogListener = new SelectDialogBuilder.DialogButtonOnClickListener() {
            @Override
            public void positiveOnClick(Dialog dialog) {// 拍照
                startCameraApp();
                dialog.dismiss();
            }

            @Override
            public void negativeOnClick(Dialog dialog) {// 从相册选择照片
                Bundle bundle = new Bundle();
                // False asks the picker for a single photo. The chosen image returns through the
                // EventBus event handled in onEvent.
                bundle.putBoolean("multiSelectState", false);
                ActivityHelper.startActivity(mActivity,
                        ActivityAlbumPhotoSelect.class, bundle);
                dialog.dismiss();
            }
        };
        Dialog selectDialog = new DialogBuilderFactory<SelectDialogBuilder>(
                mContext, DialogBuilderFactory.DialogType.SELECT).Builder()
                .setDialogButtonOnClickListener(mDialogListener)
                .setNegativeButton("从相册选择照片").setPositiveButton("拍照")
                .Create();
        selectDialog.setCanceledOnTouchOutside(true);
        selectDialog.show();
    }

    // 获取用户头像
    private void getUserAvatar() {
        // The map stays empty, so only what buildHttpRequestParams adds is sent with the request.
        HashMap<String, String> map = new HashMap<String, String>();
        HttpRequestUtil.doHttpGetRequest(mContext, "http://api.photo.example/user/user/getAvatar",
                new RequestParams(HttpRequestUtil.buildHttpRequestParams(map)), true, new HttpRequestUtil.RequestResponseListener() {
                    @Override
                    public void success(int statuscode, String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String status = json.getString("status");
                            // The avatar is shown only when the status equals the 200 code
                            // constant. Any other status leaves the current image and shows no
                            // message.
                            if(status.equals(HttpRequestUtil.ResponseCode.api_code_200)){
                                String avatar = json.getString("avatar");
                                DisplayImageOptions options = new DisplayImageOptions.Builder()
                                        .showImageForEmptyUri(R.drawable.baby_icon_other)
                                        .showImageOnLoading(BitmapHelper.getLoadingDrawable())
                                        .showImageOnFail(BitmapHelper.getLoadingDrawable())
                                        .cacheInMemory(true)
                                        .cacheOnDisk(true)
                                        .bitmapConfig(Bitmap.Config.RGB_565)
                                        .considerExifParams(true).build();
                                ImageLoader.getInstance().displayImage(avatar, user_icon, options);
                            }

                        } catch (JSONException e) {
                            // A malformed body is only printed. The view keeps whatever it was
                            // showing.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(int statuscode, String response) {
                        // A failed request is only logged, and the user sees no message.
                        Loger.d("response:::" + response);
                    }
                });
    }

    // 获取token
    private void getUploadToken() {
        HashMap<String, String> map = new HashMap<String, String>();
        // The type value tells the server which kind of upload the token is for, here an avatar.
        map.put("type", "uploadBabyRpAvatar");
        HttpRequestUtil.doHttpGetRequest(mContext, "http://api.photo.example/policy/policy/getUploadToken", new RequestParams(
                        HttpRequestUtil.buildHttpRequestParams(map)),
                new HttpRequestUtil.RequestResponseListener() {
                    @Override
                    public void success(int statuscode, String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String status = json.getString("status");
                            if (status.equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                                String uploadToken = json.getString("uploadToken");
                                // The token is passed directly into the upload. Nothing runs the
                                // upload without a successful 200 token response.
                                uploadUserIconExt(uploadToken);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(int statuscode, String response) {
                        Loger.d("response:::" + response);
                        // Only a transport failure shows this toast. A non-200 status or bad JSON
                        // above fails without telling the user.
                        showToast("保存图像失败!");
                    }
                });
    }

    // 上传头像（Volley）
    private void uploadUserIconExt(String token) {
        Map<String, File> files = new HashMap<String, File>();
        // The multipart field is named "file" and points at the photo_path stored by onEvent.
        files.put("file", new File(photo_path));
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", "YOUR_APP_ID");
        params.put("uploadToken", token);
        // The file name is URL-encoded before sending, so spaces or non-ASCII characters survive
        // in the form field.
        params.put("filename", URLEncoder.encode(CommonUtils.getUploadFileName(photo_path)));
        // Plain values are sent alongside the file so the request carries the app version,
        // platform, client type, session token, device id and user id.
        params.put("version", AppHelper.getVersionCode() + "");
        params.put("platform_id", DrataViaConstants.PLATFORM_ID);
        params.put("x:client_type", DrataViaConstants.CLIENT_TYPE);
        params.put("x:token", UserUtil.getUserToken());
        params.put("x:device_id", AppHelper.getDeviceId());
        params.put("x:uid", UserUtil.getUserId());
        MultipartRequest multipartRequest = new MultipartRequest(
                "https://upload.cloud.example/upload", files, params, null,
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Upload errors are only logged. The local preview shown in onEvent stays,
                        // with no error toast.
                        Loger.d("volley error  " + error);
                    }
                }, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Loger.d("volley response  " + response);
                try {
                    JSONObject json = new JSONObject(response);

                    String status = json.getString("status");
                    String msg = json.getString("msg");
                    // The server's avatar URL replaces the local preview only on status 200. The
                    // msg toast below is shown either way, but a missing "msg" key throws first
                    // and skips both.
                    if (status.equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                        String avatar = json.getString("avatar");
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showImageOnLoading(BitmapHelper.getLoadingDrawable())
                                .showImageOnFail(BitmapHelper.getLoadingDrawable()).cacheInMemory(true)
                                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                                .considerExifParams(true).build();
                        ImageLoader.getInstance().displayImage(avatar, user_icon, options);
                    }
                    showToast(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new MultipartRequest.MultipartProgressListener() {

            // Progress is received but not shown.
            @Override
            public void transferred(long transfered, int progress) {
            }
        });
        // Queued on the app-wide Volley queue, which runs the request and delivers the listeners
        // above.
        GlobalApplication.sQueue.add(multipartRequest);
    }

    // 上传头像
    private void uploadUserIcon(final String token) {
        HashMap<String, String> map = new HashMap<String, String>();
        RequestParams params = new RequestParams(HttpRequestUtil.buildHttpRequestParams(map));
        params.put("uploadToken", token);
        try {
            File file = new File(photo_path);
            // Stops before any request when the file does not exist. If params.put throws, the
            // catch lets the request go out without a file part.
            if (!file.exists()) {
                Loger.d("无图像文件!");
                return;
            }
            params.put("file", file);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequestUtil.doFileUploadRequest(mContext, "https://upload.cloud.example/upload", params,
                new HttpRequestUtil.FileUploadRequestResponseListener() {
                    @Override
                    public void success(int statuscode, String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String status = json.getString("status");
                            String msg = json.getString("msg");
                            // Same handling as the Volley upload: on 200 the server avatar
                            // replaces the preview, and the message toast follows whatever the
                            // status.
                            if (status.equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                                String avatar = json.getString("avatar");
                                DisplayImageOptions options = new DisplayImageOptions.Builder()
                                        .showImageOnLoading(BitmapHelper.getLoadingDrawable())
                                        .showImageOnFail(BitmapHelper.getLoadingDrawable())
                                        .cacheInMemory(true)
                                        .cacheOnDisk(true)
                                        .bitmapConfig(Bitmap.Config.RGB_565)
                                        .considerExifParams(true).build();
                                ImageLoader.getInstance().displayImage(avatar, user_icon, options);
                            }
                            showToast(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(int statuscode, String response) {
                        // A failure is only logged at info level, and the user is not told.
                        Loger.i("response:" + response);
                    }

                    @Override
                    public void onprogress(int bytesWritten, int totalSize) {

                    }

                });
    }

    /**
     * 执行应用程序的拍照功能 onActivityResult中得到这个照片的路径
     */
    private void startCameraApp() {
        String storage_status = Environment.getExternalStorageState();
        // The camera writes to external storage, so capture is refused with a toast unless the
        // storage state is exactly MEDIA_MOUNTED.
        if (!storage_status.equals(Environment.MEDIA_MOUNTED)) {
            showToast("存储卡不可用");
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no activity handles the capture intent, nothing happens and no message is shown.
        if (intent.resolveActivity(this.getPackageManager()) != null) {
            // Pre-inserts a MediaStore row whose DATA path is a fresh output file. EXTRA_OUTPUT
            // then makes the camera write the full image there instead of returning a thumbnail.
            ContentValues contentValues = new ContentValues(2);
            contentValues.put(MediaStore.Images.ImageColumns.DATA, CommonUtils.getOutputMediaFile().getPath());
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            mPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
            startActivityForResult(intent, REQUEST_CODE_PHOTO_SELECT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PHOTO_SELECT && resultCode == RESULT_OK) {
            String photoFileName = "";
            Uri uri = null;
            // The Uri in the result intent is used first when present. Otherwise the row inserted
            // in startCameraApp is used.
            if (data != null && data.getData() != null) {
                uri = data.getData();
            }
            if (uri == null && mPhotoUri != null) {
                uri = mPhotoUri;
            }
            Cursor c = null;
            try {
                String[] projection = {MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.ORIENTATION,
                        MediaStore.Images.ImageColumns.DATA};
                // The DATA column gives the file path behind the Uri. A null uri or empty cursor
                // throws, lands in the catch, and the crop screen is never opened.
                c = getContentResolver().query(uri, projection, null, null, null);
                c.moveToFirst();

                int column_index = c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                photoFileName = c.getString(column_index);
                File file = new File(photoFileName);
                File destDir = CommonUtils.getOutputMediaDir();
                // Moves the photo into the output media directory. For example, /x/IMG_1.jpg
                // becomes destDir/IMG_1.jpg. The new path is built the same way whether or not
                // renameTo succeeded.
                file.renameTo(new File(destDir, file.getName()));
                String photo_path = destDir.getPath() + File.separator + file.getName();

                String[] SCAN_TYPES = {"image/jpeg"};
                // Scanning the new path lets the media store index the file at its moved location.
                MediaScannerConnection.scanFile(mContext, new String[] {photo_path},
                        SCAN_TYPES, null);
                Bundle bundle = new Bundle();
                bundle.putString("photo_path", photo_path);
                // The crop screen receives the moved path. The cropped result comes back through
                // the EventBus event handled in onEvent, not through this method.
                ActivityHelper.startActivity(mActivity, ActivityCropImage.class, bundle);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    // The cursor is closed in every case, including when the query or the move
                    // throws.
                    c.close();
                }
            }

        } else {
            // For a cancelled or failed capture, the pre-inserted row is deleted so no empty image
            // entry remains in the media store.
            if (mPhotoUri != null) {
                this.getContentResolver().delete(mPhotoUri, null, null);
            }
        }
    }
}
