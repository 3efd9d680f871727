/*
 * Mixed helpers that cover several jobs: cache and photo file locations, an installed-app check,
 * file hashing, switching image URLs between full size and thumbnail, EXIF shoot time, and upload
 * preferences. Both hash methods share digest, which reads the file in 8 KB chunks up to a byte
 * limit and returns "" on any failure. getItemImageUrl and getDetailImageUrl are inverses built on
 * one pattern: the first adds "_300x300" before the extension, the second strips such suffixes.
 */
package com.dratavia.album.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.os.Environment;

import com.dratavia.album.application.GlobalApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class CommonUtils {

    /** 文件头部参与 hash 的字节数 */
    private static final int HEAD_HASH_SIZE = 16 * 1024;

    /** 列表小图的尺寸后缀, 插在扩展名之前 */
    private static final String ITEM_IMAGE_SIZE = "_300x300";

    /** 已带尺寸后缀的地址, 如 ".../a_300x300.jpg" */
    private static final Pattern SIZE_SUFFIX = Pattern.compile("(_\\d+x\\d+)+(\\.[^./]*)$");

    /**
     * 外部缓存目录(不可用时为内部缓存目录)下名为 name 的文件
     */
    public static File getExternalCacheFile(String name) {
        // GlobalApplication must already hold its instance.
        Context context = GlobalApplication.getInstance();
        // getExternalCacheDir returns null while external storage is unavailable, hence the
        // internal fallback.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return new File(dir, name);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Only NameNotFoundException means not installed; the package info itself is unused.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 文件头部的 MD5, 作为照片的标识. file 为 null 或不可读时返回 "".
     */
    public static String getFileHeadHash(File file) {
        // getSHA1ByFile has no such check. A null file there fails inside digest and also yields
        // "".
        if (file == null) {
            return "";
        }
        // Only the first 16 KB are hashed. Two files that share those bytes get the same hash, and
        // a 5 KB file is hashed whole.
        return digest(file, "MD5", HEAD_HASH_SIZE);
    }

    /**
     * 整个文件的 SHA-1, 不可读时返回 "".
     */
    public static String getSHA1ByFile(File file) {
        // Long.MAX_VALUE as the limit means the whole file is read.
        return digest(file, "SHA-1", Long.MAX_VALUE);
    }

    private static String digest(File file, String algorithm, long limit) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            long total = 0;
            int len;
            // Each read is capped by the bytes left. With limit 16384, two full 8192-byte reads
            // make total equal the limit and the loop stops. The int cast is safe because min
            // never exceeds 8192. End of file also stops the loop.
            while (total < limit && (len = in.read(buffer, 0, (int) Math.min(buffer.length, limit - total))) > 0) {
                md.update(buffer, 0, len);
                total += len;
            }
            return StringHelper.toHex(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 列表用的小图地址: 在 http 地址的扩展名前插入尺寸后缀. 非 http 地址、无扩展名或
     * 已带尺寸后缀的地址原样返回, 所以重复调用结果不变.
     */
    public static String getItemImageUrl(String url) {
        // The "http" prefix also admits https. The suffix check makes repeated calls return the
        // same URL.
        if (url == null || !url.startsWith("http") || SIZE_SUFFIX.matcher(url).find()) {
            return url;
        }
        int dot = url.lastIndexOf('.');
        if (dot <= url.lastIndexOf('/')) {
            return url;
        }
        return url.substring(0, dot) + ITEM_IMAGE_SIZE + url.substring(dot);
    }

    /**
     * 原图地址: 去掉尺寸后缀.
     */
    public static String getDetailImageUrl(String url) {
        if (url == null) {
            return null;
        }
        // "$2" keeps only the extension, and the pattern removes chained suffixes as one match:
        // "a_300x300_100x100.jpg" becomes "a.jpg".
        return SIZE_SUFFIX.matcher(url).replaceFirst("$2");
    }

    /**
     * 拍照/保存照片用的目录, 不存在时创建.
     */
    public static File getOutputMediaDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), DrataViaConstants.PAIAPI_PHOTOS_FOLDER);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 照片目录下一个按当前时间命名的新 .jpg 文件
     */
    public static File getOutputMediaFile() {
        // The millisecond field changes the name every millisecond; the file itself is not created
        // here.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.CHINA).format(new Date());
        return new File(getOutputMediaDir(), "IMG_" + time + ".jpg");
    }

    /**
     * EXIF 拍摄时间, 格式 "yyyy:MM:dd HH:mm:ss"; 没有或读取失败时返回 "".
     */
    public static String getImageFileShootTime(String path) {
        try {
            // The constructor throws IOException for an unreadable path, which returns "".
            String time = new ExifInterface(path).getAttribute(ExifInterface.TAG_DATETIME);
            return time == null ? "" : time;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 上传时的文件名参数: 路径中的文件名
     */
    public static String getUploadFileName(String path) {
        return new File(path).getName();
    }

    /**
     * 仅在 WIFI 下上传, 默认开启
     */
    public static boolean isOnlyWifiUploadOpen() {
        // true when the preference was never stored.
        return SharedPreferencesHelper.readBooleanValue(GlobalApplication.getInstance(), DrataViaConstants.PREFERENCE_KEY_UP_DOWN_ONLY_WIFI, true);
    }

    /**
     * 允许后台上传, 默认开启
     */
    public static boolean isBackgroundUploadOpen() {
        return SharedPreferencesHelper.readBooleanValue(GlobalApplication.getInstance(), DrataViaConstants.PREFERENCE_KEY_COUNTINUTE_UPLOAD_BACKGROUND, true);
    }
}
