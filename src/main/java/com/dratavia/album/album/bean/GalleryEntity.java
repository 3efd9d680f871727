/*
 * Holds one image bucket's id, display name, cover path and photo count. The first three are fixed
 * at construction, and the count is raised afterwards as the bucket's photos are tallied.
 */
package com.dratavia.album.album.bean;

import com.dratavia.album.base.BaseItem;

/**
 * One image bucket (folder) of the MediaStore; image_path is its newest photo, used as the cover.
 */
public class GalleryEntity extends BaseItem {

    private int bucket_id;
    private String bucket_name;
    private String image_path;
    /**
     * Not set by the constructor, so it starts at 0 until setCount is called.
     */
    private int count;

    public GalleryEntity(int bucket_id, String bucket_name, String image_path) {
        this.bucket_id = bucket_id;
        this.bucket_name = bucket_name;
        this.image_path = image_path;
    }

    public int getBucket_id() {
        return bucket_id;
    }

    public String getBucket_name() {
        return bucket_name;
    }

    public String getImage_path() {
        return image_path;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
