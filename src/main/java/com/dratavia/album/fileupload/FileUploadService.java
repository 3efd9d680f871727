/*
 * Background service that uploads a queue of FileInfo records one at a time through FileUploadApi.
 * Commands arrive in onStartCommand. "start" replaces the static list and begins, "pause" and
 * "stop" set flags that are checked before each next file, and "restart" clears the pause. Each
 * successful upload updates the database and starts the next file; the first failure, an empty
 * queue or a set flag stops the service. Progress goes out as EventBus events, and a connectivity
 * receiver stops uploading unless Wi-Fi is connected and background upload is on. A per-baby
 * preference flag makes a start first resend the server's upload-finished notice if the last one
 * failed.
 */
package com.dratavia.album.fileupload;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.application.GlobalApplication;
import com.dratavia.album.cache.CacheAlbumUtil;
import com.dratavia.album.db.FileUploadDBHelper;
import com.dratavia.album.db.TinyAlbumHelper;
import com.dratavia.album.db.tables.FileInfo;
import com.dratavia.album.db.tables.TinyAlbumItem;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.util.AppHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.CommonUtils;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.NetManager;
import com.dratavia.album.util.SharedPreferencesHelper;
import com.dratavia.album.util.UserUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FileUploadService extends Service {

    private static final String TAG = "FileUploadService----------------->";
    private static FileUploadService instance = null;
    /**
     * Static, so the queue outlives a single service instance. getFileList hands out this same
     * list.
     */
    private static ArrayList<FileInfo> mFilelist = new ArrayList<FileInfo>();
    private Context mContext;
    private boolean mFlagPause = false;
    /**
     * Once set, it is never cleared in this class. Every later startUploadFile call on this
     * instance stops at once.
     */
    private boolean mFlagStop = false;
    /**
     * True while a file is on its way; that upload's result starts the next file.
     */
    private boolean mUploading = false;
    private NetManager mNetManager;
    /**
     * Counts successes in the current queue and decides whether stopUploadService sends the
     * finished notice. It resets only when a start replaces a non-empty list.
     */
    private int uploadedSuccessCount = 0;
    /**
     * Set from the list size on start and used only in the log line of sendMsg.
     */
    private int total = 0;

    public static FileUploadService getInstance() {
        return instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void initNetManger() {
        if (mNetManager == null) {
            mNetManager = NetManager.instance();
            mNetManager.init(mContext);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mContext = this;
        initNetManger();

        if (intent != null) {
            registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            Bundle bundle = intent.getExtras();
            String cmd = bundle.getString("command", "");
            exeCmd(bundle, cmd);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        instance = null;
    }

    void exeCmd(Bundle bundle, String cmd) {
        if ("start".equals(cmd)) {
            if (!mFilelist.isEmpty()) {
                mFilelist.clear();
                uploadedSuccessCount = 0;
            }
            // Expects the Serializable collection of FileInfo that FileUploadManager puts under
            // "filelist".
            mFilelist.addAll((Collection) bundle.getSerializable("filelist"));
            total = mFilelist.size();
            // If an upload is in flight, its callback calls startUploadFile, which picks files
            // from the new list.
            if (!mUploading) start();
        } else if ("pause".equals(cmd)) {
            // Takes effect only when the current file finishes, because the check is in
            // startUploadFile.
            mFlagPause = true;
        } else if ("restart".equals(cmd)) {
            mFlagPause = false;
            if (!mUploading) start();
        } else if ("stop".equals(cmd)) {
            mFlagStop = true;
            stopUploadService();
        }
    }

    private void start() {
        Loger.d(TAG, "start");
        // Clearing the cached token makes each start fetch a fresh one before its first file.
        FileUploadApi.getInstance().resetToken();
        if (CommonUtils.isOnlyWifiUploadOpen() && !NetManager.instance().isWifiConnected()) {
            Toast.makeText(mContext, mContext.getString(R.string.only_wifi_upload), Toast.LENGTH_SHORT).show();
            stopUploadService();
        } else {
            // If the previous finished notice failed, it is sent first, and the queue starts only
            // from its success callback.
            if (getExistNewPhoto()) {
                finishUploadThenPushMessage(true);
            } else {
                startUploadFile();
            }
        }
    }

    /**
     * Sends the finished notice only if at least one file succeeded. It then posts "finished" with
     * progress 100 before stopping.
     */
    void stopUploadService() {
        if (uploadedSuccessCount > 0) {
            finishUploadThenPushMessage(false);
        }
        sendMsg("finished", 100);
        stopSelf();
    }

    /**
     * 　开始上传文件
     */
    public void startUploadFile() {
        // Pause, stop and an empty queue all end the service here, including after the last file's
        // success callback.
        if (mFilelist.isEmpty() || mFlagPause || mFlagStop) {
            stopUploadService();
            return;
        }

        final FileInfo fileInfo = getReadyToUploadFile();
        if (fileInfo == null) {
            stopUploadService();
            return;
        }

        Loger.d(TAG, "startUploadFile, fileinfo=" + fileInfo.getFilePath());

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("x:baby_id", fileInfo.getBabyId());
        // The shoot time is URL-encoded here, and the other x: fields go through as plain values
        // merged into the upload form.
        params.put("x:shoot_time", URLEncoder.encode(fileInfo.getTakeTime()));
        params.put("x:version", "" + AppHelper.getVersionCode());
        params.put("x:platform_id", DrataViaConstants.PLATFORM_ID);
        params.put("x:client_type", DrataViaConstants.CLIENT_TYPE);
        params.put("x:token", UserUtil.getUserToken());
        params.put("x:device_id", AppHelper.getDeviceId());
        params.put("x:uid", UserUtil.getUserId());

        // Set before the call. It is cleared only in onResult, so commands arriving in between do
        // not start a second chain.
        mUploading = true;
        FileUploadApi.getInstance().uploadFile(new File(fileInfo.getFilePath()),
                params, new FileUploadApi.Callback() {
                    @Override
                    public void onProgress(int progress) {
                        sendMsg("uploading", progress);
                    }

                    @Override
                    public void onResult(boolean isSuccess, String response) {
                        mUploading = false;
                        // Needs both transport success and a status code of api_code_200 inside
                        // the body. For example, a 200 HTTP response carrying another code counts
                        // as a failure.
                        if (isSuccess && HttpRequestUtil.ResponseCode.api_code_200.equals(HttpRequestUtil.getResponseCode(response))) {
                            Loger.d(TAG, "upload success");
                            JSONObject data = HttpRequestUtil.getResponseData(response);
                            String photoID = data.optString("photo_id");
                            String hash = data.optString("hash");
                            Loger.d("upload result----->" + photoID);
                            FileUploadService.this.uploadedSuccessCount ++;
                            // A photo_id of "-1" takes the other branch. There the head hash is
                            // updated for the stored entry with the returned hash, and this file's
                            // row is deleted instead of being saved.
                            if (!"-1".equals(photoID)) {
                                String albumID = data.optString("album_id");
                                // Status 1 makes getReadyToUploadFile skip this record, so the
                                // recursive call below moves on to the next one.
                                fileInfo.setStatus(1);
                                fileInfo.setAlbum_id(albumID);
                                fileInfo.setPhotoId(photoID);
                                fileInfo.setHeadHash(CommonUtils.getFileHeadHash(new File(fileInfo.getFilePath())));
                                saveUploadInfoToDB(fileInfo);
                            } else {
                                fileInfo.setStatus(1);
                                FileUploadDBHelper.getInstance().updateHeadHash(hash, CommonUtils.getFileHeadHash(new File(fileInfo.getFilePath())));
                                FileUploadDBHelper.getInstance().deleteReUploadPhoto(fileInfo.getUpload_uid(),fileInfo.getBabyId(), fileInfo.getFilePath());
                            }
                            sendMsg("uploading", 100);
                            // The next file starts from inside this callback, so uploads run
                            // strictly one after another.
                            startUploadFile();

                        } else {
                            Loger.d(TAG, "upload failed");
                            // Status 2 is set only on the in-memory record. The whole queue stops
                            // on this first failure.
                            fileInfo.setStatus(2);
                            sendMsg("error", 100);
                            stopUploadService();
                        }
                    }
                });
    }

    /**
     * Returns the first record with status 0 in list order, or null when none is left. Null makes
     * startUploadFile stop the service.
     */
    FileInfo getReadyToUploadFile() {
        if (mFilelist == null || mFilelist.size() == 0) {
            return null;
        }

        for (FileInfo fileInfo : mFilelist) {
            if (fileInfo.getStatus().intValue() == 0) {
                return fileInfo;
            }
        }
        return null;
    }

    /**
     * 当上传完照片后，调用接口返回事件完成通知服务器
     */
    private void finishUploadThenPushMessage(final boolean isStart) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("baby_id", BabyInfoUtil.getCurBabyId());
        HttpRequestUtil.doHttpPostRequest(mContext, "https://api.photo.example/baby/baby/uploadAfterCallBack",
                new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), false, false, new HttpRequestUtil.RequestResponseListener() {
                    @Override
                    public void success(int statuscode, String s) {
                        Loger.d(TAG, "push message success...........");
                        // Clearing the flag means the next start goes straight to uploading.
                        setExistNewPhoto(false);
                        if (isStart) startUploadFile();
                    }

                    @Override
                    public void failed(int statuscode, String errormsg) {
                        Loger.d(TAG, "push message failed..........." + statuscode);
                        // The flag is saved per baby, so the next start retries this notice before
                        // uploading. A start that waited for it has nothing left to do.
                        setExistNewPhoto(true);
                        sendMsg("error", 100);
                        if (isStart) stopSelf();
                    }
                });
    }

    /**
     * Updates the upload row matched by baby id and file path. If a cached album matches the
     * record, its remote id is set from album_id, which must parse as a long.
     */
    private void saveUploadInfoToDB(FileInfo fileInfo) {

        Map<String, String> where = new HashMap<String, String>();
        where.put("babyId", fileInfo.getBabyId());
        where.put("filePath", fileInfo.getFilePath());

        FileUploadDBHelper.getInstance().getDao().update(fileInfo, where);

        TinyAlbumItem album = CacheAlbumUtil.checkAlbumExist(fileInfo);
        if (album != null) {
            album.setAlbum_remote_id(Long.valueOf(fileInfo.getAlbum_id()));
            TinyAlbumHelper.getInstance().getDao().update(album);
        }
    }

    void setExistNewPhoto(boolean exist) {
        // The key is the constant followed by the current baby id, so each baby has its own flag.
        String key = DrataViaConstants.PREFERENCE_KEY_EXIST_NEW_PHOTO_TIPS + BabyInfoUtil.getCurBabyId();
        SharedPreferencesHelper.saveBooleanValue(GlobalApplication.getInstance(), key, exist);
    }

    boolean getExistNewPhoto() {
        String key = DrataViaConstants.PREFERENCE_KEY_EXIST_NEW_PHOTO_TIPS + BabyInfoUtil.getCurBabyId();
        return SharedPreferencesHelper.readBooleanValue(GlobalApplication.getInstance(), key, false);
    }

    private void sendMsg(String status, int progress) {
        Bundle bundle = new Bundle();
        bundle.putString("status", status);
        bundle.putInt("progress", progress);
        bundle.putInt("success", uploadedSuccessCount);
        // The event total is the live list size, not the total field.
        bundle.putInt("total", mFilelist.size());
        EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_UPLOAD_PHOTOS, bundle));
        Loger.d(TAG, "success:" + uploadedSuccessCount + ",total=" + total);
    }

    public ArrayList<FileInfo> getFileList(){
        return mFilelist;
    }

    /**
     * Ignores the sticky broadcast replayed at registration. On a real change it stops uploading
     * unless the device is connected, on Wi-Fi, and background upload is turned on. For example,
     * mobile data alone stops the service.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && !isInitialStickyBroadcast()) {
                // Defaults to stopping, so losing the network also stops uploading.
                boolean bstopSelf = true;
                initNetManger();
                boolean bcon = mNetManager.isNetworkConnected();

                if (bcon) {
                    Loger.d(TAG, "NetworkConnected");
                    boolean bwifiConnected = mNetManager.isWifiConnected();
                    if (!bwifiConnected || !CommonUtils.isBackgroundUploadOpen()) {
                        bstopSelf = true;
                    } else {
                        bstopSelf = false;
                    }
                } else {
                    Loger.d(TAG, "Network DisConnected");
                }

                if (bstopSelf) {
                    mFlagStop = true;
                    stopUploadService();
                }
            }
        }
    };
}
