/*
 * Holds one photo's data for the detail screen. Gson fills it from the photo detail response, so
 * field names match the JSON keys, while PhotoViewFragment fills a few fields by hand from the
 * local upload table. Fields without setters can only come from Gson or the constructors.
 */
package com.dratavia.album.photodetail.bean;

import com.dratavia.album.base.BaseItem;

import java.io.Serializable;
import java.util.ArrayList;

public class PhotoViewItem extends BaseItem {
    private String photo_id;
    private String photo;
    private String create_user;
    /**
     * Kept as text, as both the local table and the server supply it.
     */
    private String praiseNums;

    private ArrayList<String> taglist;
    private String is_choiceness;
    private String small_photo;
    private String shoot_time;

    /**
     * Null until it is set by hand or filled by Gson, so callers check for null before adding to
     * it.
     */
    private ArrayList<PraiseUserItem> praiseUserList;

    /**
     * One entry of the server's user_list, parsed from its own JSON text by Gson.
     */
    public static class PraiseUserItem extends BaseItem implements Serializable {
        private String uid;
        private String relationship;
        private String avatar;
        private String relationship_tag;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getRelationship_tag() {
            return relationship_tag;
        }

        public void setRelationship_tag(String relationship_tag) {
            this.relationship_tag = relationship_tag;
        }

        public String getRelationship() {
            return relationship;
        }

        public void setRelationship(String relationship) {
            this.relationship = relationship;
        }

    }


    public PhotoViewItem(String photoId) {
        super();
        this.photo_id = photoId;
    }

    /**
     * Used for the provisional item, so the photo can be shown before any server data arrives.
     */
    public PhotoViewItem(String photoId, String photo) {
        super();
        this.photo_id = photoId;
        this.photo = photo;
    }


    public String getPhoto_id() {
        return photo_id;
    }

    public String getPraiseNums() {
        return praiseNums;
    }

    public String getPhoto() {
        return photo;
    }

    public ArrayList<String> getTaglist() {
        return taglist;
    }


    public String getIs_choiceness() {
        return is_choiceness;
    }

    public String getCreate_user() {
        return create_user;
    }

    public void setPraiseNums(String praiseNums) {
        this.praiseNums = praiseNums;
    }

    public void setIs_choiceness(String is_choiceness) {
        this.is_choiceness = is_choiceness;
    }

    public String getSmall_photo() {
        return small_photo;
    }

    public String getShoot_time() {
        return shoot_time;
    }

    public ArrayList<PraiseUserItem> getPraiseUserList() {
        return praiseUserList;
    }

    public void setTaglist(ArrayList<String> taglist) {
        this.taglist = taglist;
    }

    public void setPraiseUserList(ArrayList<PraiseUserItem> praiseUserList) {
        this.praiseUserList = praiseUserList;
    }
}
