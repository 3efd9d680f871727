/*
 * Holds one album entry as public fields, with a nested picture type. A new entry starts with an
 * empty picture list, and each new picture starts with an empty label list, so neither list is
 * null until a caller sets it to null.
 */
package com.dratavia.album.main.bean;

import com.dratavia.album.base.BaseItem;

import java.util.ArrayList;

public class AlbumListItem extends BaseItem {
    public String album_id;
    public ArrayList<String> label;
    public String time;
    public String timeName;
    public String story;
    public String owner;
    public String ownerId;
    public String photo_number;
    public String praiseNums;
    public ArrayList<AlbunPicItem> albunPicItem = new ArrayList<>();

    public static class AlbunPicItem extends BaseItem {
        public String photoId;
        public String picUrl;
        public String praise;
        public ArrayList<String> label=new ArrayList<>();
    }
}
