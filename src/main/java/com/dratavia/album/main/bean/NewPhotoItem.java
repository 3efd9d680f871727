/*
 * Plain holder for one recently uploaded photo: who uploaded it, the baby's id and name, the photo
 * id and reference, and two int flags for praise and choiceness. Here is_praise is an int, unlike
 * CollectionItem, where it is a string compared with "1".
 */
package com.dratavia.album.main.bean;

import com.dratavia.album.base.BaseItem;

/**
 * A photo that a family member uploaded lately (getBabyLatelyPhoto), with its uploader and baby.
 */
public class NewPhotoItem extends BaseItem {

    private String uploader;
    private String baby_id;
    private String babyName;
    private String photo_id;
    private String photo;
    /**
     * An int, so an unset flag reads as 0.
     */
    private int is_praise;
    private int is_choiceness;

    public String getUploader() {
        return uploader;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }

    public String getBaby_id() {
        return baby_id;
    }

    public void setBaby_id(String baby_id) {
        this.baby_id = baby_id;
    }

    public String getBabyName() {
        return babyName;
    }

    public void setBabyName(String babyName) {
        this.babyName = babyName;
    }

    public String getPhoto_id() {
        return photo_id;
    }

    public void setPhoto_id(String photo_id) {
        this.photo_id = photo_id;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getIs_praise() {
        return is_praise;
    }

    public void setIs_praise(int is_praise) {
        this.is_praise = is_praise;
    }

    public int getIs_choiceness() {
        return is_choiceness;
    }

    public void setIs_choiceness(int is_choiceness) {
        this.is_choiceness = is_choiceness;
    }
}
