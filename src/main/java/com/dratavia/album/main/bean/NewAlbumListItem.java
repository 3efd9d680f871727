/*
 * Serializable album record whose private fields are reached only through getters and setters, all
 * kept as strings or arrays. Only getLabel changes the value on the way out, turning the stored
 * label array into fastjson JSON text; every other accessor returns or stores its value unchanged,
 * with no checks.
 */
package com.dratavia.album.main.bean;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class NewAlbumListItem implements Serializable{

    private String album_id;
    private String owner;
    private String create_uid;
    private String[] label;
    private String photo_number;
    private String story;
    private String is_deleted;
    private String album_praise_nums;
    /**
     * Unlike the other fields, this one is an array of picture records, and it stays null until
     * setAlbunPicItem is called.
     */
    private NewAlbumPicItem[] albunPicItem;

    public NewAlbumPicItem[] getAlbunPicItem() {
        return albunPicItem;
    }

    public void setAlbunPicItem(NewAlbumPicItem[] albunPicItem) {
        this.albunPicItem = albunPicItem;
    }

    public String getAlbum_id() {
        return album_id;
    }

    public void setAlbum_id(String album_id) {
        this.album_id = album_id;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getCreate_uid() {
        return create_uid;
    }

    public void setCreate_uid(String create_uid) {
        this.create_uid = create_uid;
    }

    /**
     * Returns an empty string for a null or zero-length array and JSON array text otherwise; for
     * example {"a","b"} gives ["a","b"]. setLabel takes a String[] while this getter returns a
     * String, so the value read back is not the type that was set.
     */
    public String getLabel() {
        if(label==null||label.length==0){
            return "";
        }
        return JSON.toJSONString(label);
    }

    public void setLabel(String[] label) {
        this.label = label;
    }

    public String getPhoto_number() {
        return photo_number;
    }

    public void setPhoto_number(String photo_number) {
        this.photo_number = photo_number;
    }

    public String getStory() {
        return story;
    }

    public void setStory(String story) {
        this.story = story;
    }

    public String getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(String is_deleted) {
        this.is_deleted = is_deleted;
    }

    public String getAlbum_praise_nums() {
        return album_praise_nums;
    }

    public void setAlbum_praise_nums(String album_praise_nums) {
        this.album_praise_nums = album_praise_nums;
    }
}
