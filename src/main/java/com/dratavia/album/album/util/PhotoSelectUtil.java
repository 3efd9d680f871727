/*
 * Reads image rows from the external MediaStore and shapes them for the picker. One path builds a
 * bucket list with counts and covers; the other builds flat grid items grouped into day sections.
 * Both query newest first, so the first row seen for a bucket or a day is its latest photo.
 */
package com.dratavia.album.album.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.dratavia.album.album.bean.GalleryEntity;
import com.dratavia.album.album.bean.PhotoGridItem;
import com.dratavia.album.album.bean.PhotoInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * MediaStore queries of the photo picker, newest first. They block, so callers run them off the
 * main thread. Rows without a file path are skipped.
 */
public class PhotoSelectUtil {

    /**
     * The newest-first order makes a bucket's first row its cover and keeps each day's photos
     * together for section numbering.
     */
    private static final String ORDER_NEWEST_FIRST = MediaStore.Images.Media.DATE_ADDED + " DESC";

    /**
     * One entry per bucket, its newest photo as cover, sorted by photo count, largest first.
     */
    public static ArrayList<GalleryEntity> QueryALLGalleryList(Context context) {
        // Keyed by bucket id. Its order is that of each bucket's first appearance, which is only
        // the order before sorting.
        LinkedHashMap<Integer, GalleryEntity> galleries = new LinkedHashMap<Integer, GalleryEntity>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA},
                null, null, ORDER_NEWEST_FIRST);
        // A null cursor yields an empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(2);
                if (path == null) continue;
                int bucketId = cursor.getInt(0);
                // A bucket's first row creates the entry and becomes its cover. Every row,
                // including that first one, adds one to the count.
                GalleryEntity entity = galleries.get(bucketId);
                if (entity == null) {
                    entity = new GalleryEntity(bucketId, cursor.getString(1), path);
                    galleries.put(bucketId, entity);
                }
                entity.setCount(entity.getCount() + 1);
            }
            cursor.close();
        }
        ArrayList<GalleryEntity> list = new ArrayList<GalleryEntity>(galleries.values());
        // The final order is the one GalleryComparator gives.
        Collections.sort(list, new GalleryComparator());
        return list;
    }

    public static List<PhotoGridItem> QueryPhotoByBUCKET_ID(Context context, int bucketId) {
        // The bucket id is bound as a string argument.
        return queryPhotos(context, MediaStore.Images.Media.BUCKET_ID + "=?", new String[]{String.valueOf(bucketId)});
    }

    public static List<PhotoGridItem> QueryALLPhoto(Context context) {
        return queryPhotos(context, null, null);
    }

    /**
     * Photos of one day share a section; sections are numbered from 1, newest day first.
     */
    private static List<PhotoGridItem> queryPhotos(Context context, String selection, String[] selectionArgs) {
        List<PhotoGridItem> list = new ArrayList<PhotoGridItem>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED},
                selection, selectionArgs, ORDER_NEWEST_FIRST);
        // With no cursor the result is an empty list.
        if (cursor == null) return list;

        // Uses the default locale and time zone, so day boundaries follow the device's zone.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        String lastDay = null;
        int section = 0;
        while (cursor.moveToNext()) {
            PhotoInfo info = new PhotoInfo();
            info._DATA = cursor.getString(0);
            info._DATE_ADDED = cursor.getString(1);
            // Rows missing a path or a date are skipped and do not advance the section.
            if (info._DATA == null || info._DATE_ADDED == null) continue;
            String day = dayFormat.format(new Date(info.getDate_Added()));
            // Rows come newest first, so each change of day string starts the next section. Three
            // photos from one day followed by two from an earlier day get sections 1, 1, 1, 2, 2.
            if (!day.equals(lastDay)) {
                lastDay = day;
                section++;
            }
            list.add(new PhotoGridItem(info._DATA, day, info, section));
        }
        cursor.close();
        return list;
    }
}
