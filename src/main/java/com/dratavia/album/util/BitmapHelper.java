/*
 * Builds bitmaps and image options for display: the default placeholder drawable from app
 * resources, a filled circle bitmap, and Universal Image Loader option sets that use one stub
 * image for loading, empty and failed states.
 */
package com.dratavia.album.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dratavia.album.R;
import com.dratavia.album.application.GlobalApplication;

public class BitmapHelper {

    /**
     * 图片加载中/失败时显示的默认图
     */
    public static Drawable getLoadingDrawable() {
        return GlobalApplication.getInstance().getResources().getDrawable(R.drawable.default_loading_pic);
    }

    /**
     * 直径为 diameter 像素、颜色为 color 的实心圆.
     */
    public static Bitmap getCircleBitmap(int color, int diameter) {
        // diameter must be positive; createBitmap throws IllegalArgumentException for 0.
        Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // A float radius keeps odd sizes centered: diameter 25 gives center and radius 12.5.
        float radius = diameter / 2f;
        new Canvas(bitmap).drawCircle(radius, radius, radius, paint);
        return bitmap;
    }

    /**
     * cacheOnDisk 为 true 时(网络图片)同时缓存到磁盘; placeholder 为 null 时用默认图,
     * 加载中、空地址和失败都显示它.
     */
    public static DisplayImageOptions getImageLoaderOptions(boolean cacheOnDisk, Drawable placeholder) {
        // Resolved once, so all three states show the same drawable.
        Drawable stub = placeholder != null ? placeholder : getLoadingDrawable();
        // Memory caching is always on. EXIF orientation is respected. RGB_565 stores no alpha.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(stub)
                .showImageForEmptyUri(stub)
                .showImageOnFail(stub)
                .cacheInMemory(true)
                .cacheOnDisk(cacheOnDisk)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }
}
