/*
 * Collects a baby's nickname, birthday, relation, sex and avatar on one form, then registers the
 * baby through a two-step network exchange. Taps are routed by onClick. Done shows a
 * non-cancelable LoadingDialog and calls getUploadToken, whose success callback stores the token
 * and only then calls addChildExt, so the token field is set before the multipart request is
 * built. A camera photo goes through onActivityResult to the crop screen, and a chosen path comes
 * back through onEvent into photo_path. When photo_path is still null at submit, a default icon
 * for the selected sex is written to app storage and uploaded instead.
 */
package com.dratavia.album.child;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.dratavia.album.crop.ActivityCropImage;
import com.dratavia.album.db.tables.ChildInfo;
import com.dratavia.album.dialog.DialogBuilderFactory;
import com.dratavia.album.dialog.SelectDialogBuilder;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.AppHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.CommonUtils;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.NetUtil;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.UmengTouchEvent;
import com.dratavia.album.util.UserUtil;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for creating a baby profile. Tapping done checks the form, fetches an upload token, then
 * sends the avatar and fields in one multipart upload. On success it saves the current baby, posts
 * EVENTBUS_ADD_CHILD_SUCCESS, opens the photo picker and finishes.
 */
public class ActivityChildAdd extends BaseActivity {

    /**
     * Used both by startActivityForResult in startCameraApp and by the check in onActivityResult.
     */
    private static final int REQUEST_CODE_PHOTO_SELECT = 2;

    private Button right_btn, back_btn, done;
    private TextView title_tv, birthday, relation;
    private ImageView child_icon;
    private EditText nick_name;
    private LinearLayout sex_boy, sex_girl, sex_noBorn;

    /**
     * Created empty in doInitData. The form values are copied into it only in addChildExt, and it
     * gets baby_id and avatar from the upload response.
     */
    private ChildInfo child;

    /**
     * Replaced on each done tap. The token and upload callbacks dismiss whichever instance this
     * field holds when they run.
     */
    private LoadingDialog dialog;

    // 上传token
    private String uploadToken;
    // 头像的位置
    private String photo_path;

    /**
     * MediaStore entry inserted before the camera starts. onActivityResult falls back to it when
     * the result intent carries no data URI, and deletes it when the capture does not return
     * RESULT_OK.
     */
    private Uri mPhotoUri;

    @Override
    public void onClick(View v) {

        // Created on every tap but filled and passed only in the relation case.
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.back_btn:
                mActivity.finish();
                break;

            case R.id.birthday_layout:
            case R.id.birthday:

                selectBirthday();

                break;

            case R.id.nick_name_layout:
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                break;

            case R.id.relation_layout:
            case R.id.relation:
                // 选择关系
                bundle.putString("relation", relation.getText().toString());
                ActivityHelper.startActivity(mActivity, ActivityChildSelectRelation.class, bundle);
                break;


            case R.id.child_icon:
                // 更换宝贝照片
                showSeLectDialog();

                break;

            // 下面是性别
            case R.id.sex_boy:
            case R.id.sex_girl:
            case R.id.sex_noBorn:
                // All three sex rows share one handler that selects the tapped row and may swap
                // the default icon.
                childSexSetSelect(v.getId());
                break;

            case R.id.done:

                // Non-cancelable so it stays up while the token request and upload run. The
                // validation in getUploadToken dismisses it again on bad input.
                dialog = new LoadingDialog(mContext);
                dialog.setCancelable(false);
                dialog.show();
                getUploadToken();
                break;

            default:
                break;
        }
    }

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_child_add;
    }

    @Override
    public void doInitSubViews(View view) {
        back_btn = (Button) findViewById(R.id.back_btn);
        back_btn.setBackgroundResource(R.drawable.all_button_close);
        title_tv = (TextView) findViewById(R.id.title_tv);
        title_tv.setText(R.string.child_add_title);
        right_btn = (Button) findViewById(R.id.right_btn);
        right_btn.setVisibility(View.GONE);
        // 宝贝头像
        child_icon = (ImageView) findViewById(R.id.child_icon);
        // 昵称
        nick_name = (EditText) findViewById(R.id.nick_name);
        // 生日
        birthday = (TextView) findViewById(R.id.birthday);
        // 与宝宝关系
        relation = (TextView) findViewById(R.id.relation);
        // 完成
        done = (Button) findViewById(R.id.done);
        // 性别选择
        sex_boy = (LinearLayout) findViewById(R.id.sex_boy);
        sex_girl = (LinearLayout) findViewById(R.id.sex_girl);
        sex_noBorn = (LinearLayout) findViewById(R.id.sex_noBorn);

        // Boy is preselected, so childSexGet returns M until another row is tapped.
        sex_boy.setSelected(true);

        // 当前日期
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.time_format_year_month_day));
        // Birthday starts as today in the same pattern that selectBirthday parses, so the field is
        // never empty and the picker can read it back.
        String curTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        birthday.setText(curTime);

        // The three row layouts are passed to queryViewById below, and onClick has cases for their
        // ids as well as for the inner views.
        addOnClickListener(back_btn, right_btn, child_icon, birthday, relation, sex_boy, sex_girl, sex_noBorn, done);
        queryViewById(R.id.birthday_layout, true);
        queryViewById(R.id.nick_name_layout, true);
        queryViewById(R.id.relation_layout, true);

        // 注册事件
        EventBus.getDefault().register(this);
    }

    @Override
    public void doInitData() {
        // Created once per screen. addChildExt overwrites its fields on every done tap, so a retry
        // after a failed upload reuses the same object.
        child = new ChildInfo();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Logged only for the system back key. The title-bar back button finishes without this
        // event.
        MobclickAgent.onEvent(mContext, UmengTouchEvent.CANCEL_CREATEBABY);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register in doInitSubViews, so onEvent receives posts only while this
        // activity exists.
        super.onDestroy();

        // 注销事件
        EventBus.getDefault().unregister(this);
    }

    /**
     * EVENTBUS_FINISH_RELATION_SELECT and EVENTBUS_FINISH_CUSTOM_RELATION_INPUT carry the chosen
     * relation and EVENTBUS_FINISH_PHOTO_SELECT carries the cropped photo path.
     * EVENTBUS_RELATE_BABY_SUCCESS closes this screen, and ActivityChildConnect posts it after a
     * successful link.
     */
    public void onEvent(BasePostEvent event) {
        switch (event.eventCode) {
            case DrataViaConstants.EVENTBUS_FINISH_RELATION_SELECT:
            case DrataViaConstants.EVENTBUS_FINISH_CUSTOM_RELATION_INPUT:
                // Both relation events use the same bundle key.
                String relation = event.bundle.getString("relation");
                this.relation.setText(relation);
                break;
            case DrataViaConstants.EVENTBUS_FINISH_PHOTO_SELECT:
                // 头像裁剪后调转
                photo_path = event.bundle.getString("photo_path");
                // Once photo_path is set, childSexSetSelect stops swapping the default icon and
                // getChildPhotoFile uploads this file.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(BitmapHelper.getLoadingDrawable())
                        // 加载失败时显示的图片
                        .showImageOnFail(BitmapHelper.getLoadingDrawable())
                        .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();

                ImageLoader.getInstance().displayImage("file://" + photo_path, child_icon, options);
                break;
            case DrataViaConstants.EVENTBUS_RELATE_BABY_SUCCESS:
                finish();
                break;
        }
    }

    private void selectBirthday() {

        // The current text is parsed so the picker opens on that date. An empty or unparsable text
        // leaves tempDate null, and the picker then opens on today from Calendar.getInstance.
        String tempString = birthday.getText().toString();
        DateFormat tempFromat = new SimpleDateFormat(getString(R.string.time_format_year_month_day));
        Date tempDate = null;
        if (!StringHelper.isEmpty(tempString)) {
            try {
                tempDate = tempFromat.parse(tempString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        Calendar c = Calendar.getInstance();
        if (tempDate != null) {
            c = new GregorianCalendar();
            c.setTime(tempDate);
        }
        int mYear = c.get(Calendar.YEAR); // 年份
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so no adjustment is made:
        // March 5 gives 2 here and the dialog shows March.
        int mMonth = c.get(Calendar.MONTH);// 月份
        int mDay = c.get(Calendar.DAY_OF_MONTH);// 日期号码

        Dialog temp_dialog = new DatePickerDialog(ActivityChildAdd.this, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                // 将选择的日期显示为生日
                Date myDate = new Date(new GregorianCalendar(year, month, dayOfMonth).getTimeInMillis());
                // The picked month arrives zero-based and GregorianCalendar takes it as is.
                // Formatting with the same pattern keeps the text parsable by the next
                // selectBirthday.
                SimpleDateFormat formatter = new SimpleDateFormat(
                        getString(R.string.time_format_year_month_day));
                String str = formatter.format(myDate);// 将日期转换成字符串

                birthday.setText(str);
            }
        }, mYear, mMonth, mDay);

        temp_dialog.show();
    }

    /**
     * Checks the nickname, relation and connectivity, then requests an upload token of type
     * addAvatar. Only a status equal to api_code_200 continues to addChildExt. Each early return
     * dismisses the dialog shown by the done tap. The HTTP failure callback also shows a failure
     * toast, while a non-200 status or bad JSON only dismisses. The birthday is not checked here
     * because it is never empty.
     */
    private void getUploadToken() {
        if (StringHelper.isEmpty(nick_name.getText().toString())) {
            showToast(getString(R.string.please_input_nickname));
            dialog.dismiss();
            return;
        }
        if (StringHelper.isEmpty(relation.getText().toString())) {
            showToast(getString(R.string.please_select_relation));
            dialog.dismiss();
            return;
        }
        // A network type of -1 is treated as no connection.
        if (NetUtil.getNetworkType(mContext) == -1) {
            showToast(getString(R.string.network_error));
            dialog.dismiss();
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("type", "addAvatar");

        HttpRequestUtil.doHttpGetRequest(mContext, "http://api.album.example/policy/policy/getUploadToken",
                new RequestParams(HttpRequestUtil.buildHttpRequestParams(map)), new HttpRequestUtil
                        .RequestResponseListener() {
                    @Override
                    public void success(int statuscode, String response) {

                        try {
                            JSONObject json = new JSONObject(response);
                            String status = json.getString("status");
                            if (status.equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                                String uploadToken = json.getString("uploadToken");
                                // Kept in a field because addChildExt reads it through
                                // getUploadTokeId rather than taking it as a parameter.
                                setUploadTokeId(uploadToken);

                                addChildExt();

                            } else {
                                dialog.dismiss();
                            }
                        } catch (JSONException e) {
                            dialog.dismiss();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(int statuscode, String response) {
                        Loger.d("response:::" + response);
                        dialog.dismiss();
                        showToast(getString(R.string.child_add_fail));
                    }
                });
    }

    /**
     * Returns the avatar to upload. With no chosen photo it decodes the drawable for the current
     * sex (F girl, M boy, anything else unborn) and writes it as a full-quality PNG into the app
     * files directory. It then assigns photo_path, so a retry reuses that same file even if the
     * sex changed in between. IO failures propagate to addChildExt, which dismisses the dialog.
     */
    private File getChildPhotoFile() throws Exception {
        // 获取照片
        if (photo_path == null) {
            String filePath = GlobalApplication.getInstance().getFilesDir().getPath();
            File parent = new File(filePath);
            if (!parent.exists()) {
                parent.mkdirs();
            }

            String name = null;
            Bitmap bitmap;
            if (childSexGet().equals("F")) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.baby_icon_girl);
                name = "/baby_icon_girl.png";
            } else if (childSexGet().equals("M")) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.baby_icon_boy);
                name = "/baby_icon_boy.png";
            } else {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.baby_icon_unborn);
                name = "/baby_icon_unborn.png";
            }
            String mFile = filePath + name;
            File tempFile = new File(mFile);
            // Each default PNG is written only when absent, so a file from an earlier screen is
            // reused as is.
            if (!tempFile.exists()) {
                FileOutputStream fos = new FileOutputStream(mFile);

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            }

            photo_path = mFile;
        }

        return new File(photo_path);
    }

    private void addChildExt() {

        // Fields are read when the token reply arrives, not at the moment done was tapped.
        child.setName(nick_name.getText().toString());
        child.setBirthday(birthday.getText().toString());
        child.setRelation(relation.getText().toString());
        child.setSex(childSexGet());

        File photo_file;
        try {
            photo_file = getChildPhotoFile();
        } catch (Exception e) {
            e.printStackTrace();
            dialog.dismiss();
            return;
        }

        String filename = photo_file.getName();
        String key;
        if (filename.length() >= 80) {
            key = filename.substring(filename.length() - 80, filename.length());
        }

        Map<String, File> fileMap = new HashMap<>();
        fileMap.put("file", photo_file);

        // Keys without a prefix describe the upload itself. The x: keys carry the session and the
        // baby fields.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("appid", "APP_ID_PLACEHOLDER");
        paramsMap.put("uploadToken", getUploadTokeId());
        // The one-argument URLEncoder.encode uses the platform default charset.
        paramsMap.put("filename",
                URLEncoder.encode(CommonUtils.getUploadFileName(photo_file.getPath())));// 中文路径加编码
        paramsMap.put("version", AppHelper.getVersionCode() + "");
        paramsMap.put("platform_id", DrataViaConstants.PLATFORM_ID);
        // 以下为Token类参数
        paramsMap.put("x:client_type", DrataViaConstants.CLIENT_TYPE);
        paramsMap.put("x:token", UserUtil.getUserToken());
        paramsMap.put("x:device_id", AppHelper.getDeviceId());// 设备id
        paramsMap.put("x:uid", UserUtil.getUserId());
        // 以下为特有参数
        paramsMap.put("x:name", URLEncoder.encode(child.getName()));// 中文加编码
        // The birthday is sent in the display format. Only the copy saved locally on success has
        // its slashes changed.
        paramsMap.put("x:birthday", child.getBirthday());
        paramsMap.put("x:sex", child.getSex());
        paramsMap.put("x:relationship", URLEncoder.encode(child.getRelation()));

        // Runs asynchronously once queued. The error listener only logs and dismisses, with no
        // toast, and the progress listener does nothing.
        MultipartRequest request = new MultipartRequest("https://upload.album.example/upload",
                fileMap, paramsMap, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Loger.d("volley error  " + volleyError);
                dialog.dismiss();
            }
        }, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Loger.d("volley response  " + response);
                try {
                    // 保存信息
                    JSONObject json = new JSONObject(response);
                    // status, msg, data, baby_id and avatar are all read before the status check,
                    // so a reply without data throws and lands in the catch, which leaves only the
                    // dialog dismissed.
                    String status = json.getString("status");
                    String msg = json.getString("msg");
                    String data = json.getString("data");
                    JSONObject json_data = new JSONObject(data);

                    String baby_id = json_data.getString("baby_id");
                    String avatar = json_data.getString("avatar");


                    if (status.equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                        // The response completes child. Its birthday is then saved with each slash
                        // turned into a dash, so 2020/05/01 would be stored as 2020-05-01.
                        child.setBabyId(baby_id);
                        child.setAvatar(avatar);

                        // 更新本地数据和的设置默认宝宝birthday
                        BabyInfoUtil.saveCurBabyBirthday(child.getBirthday().replace("/","-"));
                        showToast(getString(R.string.child_add_success));


                        BabyInfoUtil.saveCurBabyId(child.getBabyId());

                        Bundle bundle = new Bundle();
                        // EVENTBUS_ADD_CHILD_SUCCESS with an empty bundle tells subscribers that a
                        // baby was added. It is posted after the new id is saved.
                        EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_ADD_CHILD_SUCCESS, bundle));


                        // Opens the photo picker without a bundle, unlike the avatar picker in
                        // showSeLectDialog, which passes multiSelectState false.
                        ActivityHelper.startActivity(mActivity, ActivityAlbumPhotoSelect.class);

                        MobclickAgent.onEvent(mContext, UmengTouchEvent.CREATE_BABY);

                        // The finally block still dismisses the dialog after finish is called.
                        finish();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    dialog.dismiss();
                }

            }
        }, new MultipartRequest.MultipartProgressListener() {
            @Override
            public void transferred(long transfered, int progress) {

            }
        });

        // The request is sent only once it is added to the application-wide Volley queue.
        GlobalApplication.sQueue.add(request);

    }

    private void setUploadTokeId(String uploadToken) {
        this.uploadToken = uploadToken;
    }

    private String getUploadTokeId() {
        return uploadToken;
    }


    // 下面处理性别选择

    private void childSexSetSelect(int viewid) {
        // Clearing all three before selecting one keeps a single row selected, which childSexGet
        // depends on.
        sex_boy.setSelected(false);
        sex_girl.setSelected(false);
        sex_noBorn.setSelected(false);
        LinearLayout view = (LinearLayout) findViewById(viewid);
        view.setSelected(true);

        if (photo_path == null) {
            // 如果用户没有修改宝贝照片，就根据宝贝性别设置默认头像
            if ("F".equals(childSexGet())) {
                child_icon.setImageResource(R.drawable.baby_icon_girl);
            } else if ("M".equals(childSexGet())) {
                child_icon.setImageResource(R.drawable.baby_icon_boy);
            } else {
                child_icon.setImageResource(R.drawable.baby_icon_unborn);
            }
        }
    }

    /**
     * Derives the sex from view selection, not from stored state. It checks girl first, then
     * unborn, and falls back to M, so it also returns M when no row is selected.
     */
    private String childSexGet() {
        String sex;
        if (sex_girl.isSelected()) {
            sex = "F";
        } else if (sex_noBorn.isSelected()) {
            sex = "U";
        } else {
            sex = "M";
        }
        return sex;
    }

    void showSeLectDialog() {
        // Positive starts the camera and negative opens the album picker in single-select mode.
        // Each closes the dialog after starting the next screen.
        SelectDialogBuilder.DialogButtonOnClickListener mDialogListener = new SelectDialogBuilder.DialogButtonOnClickListener() {
            @Override
            public void positiveOnClick(Dialog dialog) {
                startCameraApp();
                dialog.dismiss();
            }

            @Override
            public void negativeOnClick(Dialog dialog) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("multiSelectState", false);
                ActivityHelper.startActivity(mActivity, ActivityAlbumPhotoSelect.class, bundle);
                dialog.dismiss();
            }
        };


        Dialog dialog = new DialogBuilderFactory<SelectDialogBuilder>(
                mContext, DialogBuilderFactory.DialogType.SELECT).Builder()
                .setDialogButtonOnClickListener(mDialogListener).setNegativeButton(
                        "从相册选择照片").setPositiveButton("拍照").Create();

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Requires mounted external storage and an app that handles ACTION_IMAGE_CAPTURE. With no such
     * app nothing happens and no toast is shown. It first inserts a MediaStore row for a new
     * output file, passes its URI as EXTRA_OUTPUT and keeps it in mPhotoUri for onActivityResult.
     */
    private void startCameraApp() {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            showToast("存储卡不可用");
            return;
        } else {
            Intent captureIntent =
                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (captureIntent
                    .resolveActivity(getPackageManager()) != null) {

                ContentValues values = new ContentValues(2);
                values.put(MediaStore.Images.Media.DATA, CommonUtils.getOutputMediaFile().getPath());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                mPhotoUri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);

                startActivityForResult(captureIntent,
                        REQUEST_CODE_PHOTO_SELECT);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Uses the result URI, falling back to mPhotoUri because a camera writing to EXTRA_OUTPUT
        // may return no data. It reads the file path from the DATA column, moves the file into the
        // output media directory, has the media scanner index the new path and sends that path to
        // the crop screen. Any failure is only printed.
        if (requestCode == REQUEST_CODE_PHOTO_SELECT
                    && resultCode == Activity.RESULT_OK) {

                Uri u = null;
                if (data != null) {
                    if (data.getData() != null) {
                        u = data.getData();
                    }
                }
                if (u == null && mPhotoUri != null) {
                    u = mPhotoUri;
                }
                Cursor cursor = null;
                try {
                    String[] projection = new String[] { MediaStore.Images.ImageColumns._ID,
                            MediaStore.Images.ImageColumns.ORIENTATION,
                            MediaStore.Images.ImageColumns.DATA };
                    cursor =
                            getContentResolver()
                                    .query(u, projection, null, null, null);
                    cursor.moveToFirst();

                    String photoFullname = "";
                    int column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    String photoFileName = cursor.getString(column_index);
                    File photoFile = new File(photoFileName);

                    File destDir = CommonUtils.getOutputMediaDir();
                    // photoFullname is built from the destination path regardless of the renameTo
                    // result.
                    photoFile.renameTo(new File(destDir, photoFile.getName()));
                    photoFullname =
                            destDir.getPath() + File.separator + photoFile.getName();

                    String[] SCAN_TYPES = new String[] { "image/jpeg" };
                    // Scanning lets media queries find the image at its new location.
                    MediaScannerConnection.scanFile(mContext,
                            new String[]{photoFullname},
                            SCAN_TYPES, null);

                    Bundle bundle = new Bundle();
                    bundle.putString("photo_path", photoFullname);
                    // The crop screen receives the path. The cropped result comes back through
                    // onEvent as EVENTBUS_FINISH_PHOTO_SELECT.
                    ActivityHelper.startActivity(mActivity, ActivityCropImage.class, bundle);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else if (mPhotoUri != null) {
                /*
                 * We're responsible for deleting the intermediate picture.
                 */
                getContentResolver().delete(mPhotoUri, null, null);
            }

    }
}
