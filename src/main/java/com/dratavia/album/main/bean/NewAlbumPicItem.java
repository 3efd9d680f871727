/*
 * Serializable record for one picture in an album, with every field a string behind a plain getter
 * and setter. Values are stored and returned exactly as given, so null stays null, and counts or
 * flags such as praise_nums, is_deleted and is_choiceness remain text that callers must parse
 * themselves.
 */
package com.dratavia.album.main.bean;

import java.io.Serializable;

public class NewAlbumPicItem implements Serializable {

    private String id;
    private String pic_url;
    private String hash;
    private String shoot_time;
    private String is_deleted;
    private String is_choiceness;
    private String praise_nums;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPic_url() {
        return pic_url;
    }

    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getShoot_time() {
        return shoot_time;
    }

    public void setShoot_time(String shoot_time) {
        this.shoot_time = shoot_time;
    }

    public String getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(String is_deleted) {
        this.is_deleted = is_deleted;
    }

    public String getIs_choiceness() {
        return is_choiceness;
    }

    public void setIs_choiceness(String is_choiceness) {
        this.is_choiceness = is_choiceness;
    }

    public String getPraise_nums() {
        return praise_nums;
    }

    public void setPraise_nums(String praise_nums) {
        this.praise_nums = praise_nums;
    }
}
