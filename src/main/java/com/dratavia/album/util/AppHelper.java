/*
 * Static helpers used across the app for package version info, the device id, the app's external
 * storage folders, the image loader's disk cache, a foreground check and logout. Logout is the
 * only multi-step flow. It blanks the stored user preferences and resets the selected baby to the
 * default id. It then broadcasts a logout event on EventBus, wipes album update timestamps and the
 * two local album tables, and finally opens the login screen and finishes the calling activity.
 */
package com.dratavia.album.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.ahibernate.table.TableUtils;
import com.dratavia.album.application.GlobalApplication;
import com.dratavia.album.db.DatabaseHelper;
import com.dratavia.album.db.tables.FileInfo;
import com.dratavia.album.db.tables.TinyAlbumItem;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.user.ActivityLoginRegister;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DecimalFormat;

public class AppHelper {

	/**
	 * Read once when the class is first initialized, so the application instance must already
	 * exist before any helper here is used; the two version methods depend on it.
	 */
	static Context context = GlobalApplication.getInstance();

	/**
	 * Returns 0 when the package manager cannot find this app's own package.
	 */
	public static int getVersionCode() {
		int versionCode = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Any exception is caught and logged, leaving the empty string as the result.
	 */
	public static String getVersionName() {
		String versionName = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static String getDeviceId() {
		return Settings.Secure.getString(GlobalApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns null only when the folder is missing and mkdirs fails; an existing folder is
	 * returned as is and its path is logged.
	 */
	public static File getAppDiskDir() {
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), DrataViaConstants.APP_FOLDER);
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			mediaStorageDir = null;
		} else {
			Loger.d("image cache dir:" + mediaStorageDir.getAbsolutePath());
		}
		return mediaStorageDir;
	}

	/**
	 * Returns null when the cache subfolder is missing and cannot be created.
	 */
	public static File getAlbumDiskCacheDir() {
		File mediaStorageDir = new File(getAppDiskDir(), "cache");
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			mediaStorageDir = null;
		}
		return mediaStorageDir;
	}

	/**
	 * Adds up the lengths of the files directly inside the image loader's disk cache folder,
	 * without descending into subfolders.
	 */
	public static String getAlbumDiskCacheSize() {
		File dir = ImageLoader.getInstance().getDiskCache().getDirectory();
		long result = 0L;
		File[] fileAr = dir.listFiles();
		for (int i = 0; i < fileAr.length; i++) {
			result = result + fileAr[i].length();
		}

		// Both thresholds are strict: 3145728 bytes gives "3.00M", 1536 gives 1.5 and so "1.50KB",
		// and exactly 1024 falls through to "1024B".
		if (result > 1048576L) {
			return new DecimalFormat(".00").format((float) result / 1048576F) + "M";
		} else if (result > 1024L) {
			return new DecimalFormat(".00").format((float) result / 1024F) + "KB";
		} else {
			return result + "B";
		}
	}

	/**
	 * Takes the top activity of the most recent task and returns true only when its package name
	 * is non-empty and equals this app's package.
	 */
	public static boolean isRunningForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName())) {
			return true;
		}

		return false;
	}

	public static void AppLoginOut(Activity activity) {
		clearUserInfo(activity, new String[] { DrataViaConstants.PREFERENCE_KEY_UID, DrataViaConstants.PREFERENCE_KEY_MOBILE,
				DrataViaConstants.PREFERENCE_KEY_NICKNAME, DrataViaConstants.PREFERENCE_KEY_TOKEN, DrataViaConstants.PREFERENCE_KEY_PASSWORD });
		SharedPreferencesHelper.saveStringValue(activity, DrataViaConstants.PREFERENCE_KEY_BABY_ID, DrataViaConstants.DEFAULT_BABY_ID); // “-1"//当前无宝贝信息
		// Posted after the preferences are blanked, so a subscriber that reads them already sees
		// the logged-out values.
		EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_LOGIN_OUT));
		FileOperateUtil.delAllAlbumLastUpadteTimeStamp(); // 清楚所有宝贝的数据更新时间
		TableUtils.clearTable(DatabaseHelper.getInstance().getWritableDatabase(),
				FileInfo.class);// 清除文件信息数据
		TableUtils.clearTable(DatabaseHelper.getInstance().getWritableDatabase(),
				TinyAlbumItem.class);// 清除相册数据
		ActivityHelper.startActivity(activity, ActivityLoginRegister.class);
		// Called after starting the login screen, which removes this activity from the back stack.
		activity.finish();
	}

	/**
	 * Overwrites each key with the empty string rather than removing it; a null or empty key array
	 * does nothing.
	 */
	static void clearUserInfo(Context ctx, String[] keys) {
		if (keys == null || keys.length == 0) {
			return;
		}
		for (int i = 0; i < keys.length; i++) {
			SharedPreferencesHelper.saveStringValue(ctx, keys[i], "");
		}
	}

	public static void clearAlbumDiskCache() {
		ImageLoader.getInstance().clearDiskCache();
	}
}
