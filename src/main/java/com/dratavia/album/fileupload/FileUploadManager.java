/*
 * Turns upload actions into Intents for FileUploadService. Each public action builds a Bundle with
 * a "command" string ("start", "pause", "restart" or "stop") and starts the service with it. A
 * start also carries the file list as a serializable LinkedList under "filelist". The manager can
 * read a baby's unfinished files from the upload database, and it checks whether the service is
 * already running, so resuming unfinished uploads does not replace a queue that is being worked
 * on.
 */
package com.dratavia.album.fileupload;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dratavia.album.application.GlobalApplication;
import com.dratavia.album.db.FileUploadDBHelper;
import com.dratavia.album.db.tables.FileInfo;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.Loger;

import java.util.LinkedList;
import java.util.List;

/**
 * 文件上传管理器
 */
public class FileUploadManager {
    static FileUploadManager mfileUploadManager;
    private final String cmd = "command";
    private Context mContext;

    public FileUploadManager(Context context) {
        mContext = context;
    }

    /**
     * Returns the stored manager when the static field is set. Otherwise it builds a new manager
     * on the application context, which sendCommand then uses to start the service.
     */
    public static FileUploadManager getIntance() {
        if (mfileUploadManager == null) {
            return new FileUploadManager(GlobalApplication.getInstance());
        } else {
            return mfileUploadManager;
        }
    }

    /**
     * Compares class names among at most 30 running services returned by ActivityManager. An empty
     * list returns false at once.
     */
    public boolean isServiceRunning(Context mContext, String className) {

        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);

        if (!(serviceList.size() > 0)) {
            return false;
        }

        for (int i = 0; i < serviceList.size(); i++) {

            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public void startUploadUnfinishedFile(String babyId) {
        // A start command would clear the running service's list and count, so nothing is sent
        // while the service runs.
        if (isServiceRunning(GlobalApplication.getInstance(), FileUploadService.class.getName())) return;
        List<FileInfo> unfinishedFiles = FileUploadDBHelper.getInstance().getUnfinishedFiles(babyId);
        startUpload(unfinishedFiles);
    }

    public void startUpload(List<FileInfo> fileList) {

        // A null or empty list only logs, so the service is not started for nothing.
        if (fileList == null || fileList.size() == 0) {
            Loger.d("文件列表为空");
            return;
        }

        Bundle bundle = new Bundle();
        // A LinkedList is Serializable. The service casts this extra to a Collection and adds all
        // of its entries to its own list.
        bundle.putSerializable("filelist", ConvertListToLinkedList(fileList));
        bundle.putString("command", "start");

        sendCommand(bundle);
    }

    private LinkedList<FileInfo> ConvertListToLinkedList(List<FileInfo> list) {
        LinkedList<FileInfo> linkedlist = new LinkedList<FileInfo>();
        for (int i = 0; i < list.size(); i++) {
            linkedlist.add(list.get(i));
        }
        return linkedlist;
    }

    public List<FileInfo> getUnUploadedPhoto() {
        return FileUploadDBHelper.getInstance().getUnfinishedFiles(BabyInfoUtil.getCurBabyId());
    }

    /**
     * startService creates the service if needed and delivers the bundle to onStartCommand, where
     * the "command" extra is dispatched.
     */
    public void sendCommand(Bundle bundle) {
        Intent intent = new Intent(mContext, FileUploadService.class);
        intent.putExtras(bundle);
        mContext.startService(intent);
    }

    public void pause() {
        Bundle bundle = new Bundle();
        bundle.putString("command", "pause");
        sendCommand(bundle);
    }

    public void restart() {
        Bundle bundle = new Bundle();
        bundle.putString("command", "restart");
        sendCommand(bundle);
    }

    public void stop() {
        Bundle bundle = new Bundle();
        bundle.putString("command", "stop");
        sendCommand(bundle);
    }

}
