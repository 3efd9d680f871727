/*
 * Data holder for one family member: id, relation tag, name, avatar, visit count, and admin and
 * new flags. The no-argument constructor leaves every field empty except connected, which starts
 * true. The three-argument constructor sets only the tag, the name and a chosen connected state.
 */
package com.dratavia.album.child.bean;

import com.dratavia.album.base.BaseItem;

/**
 * A member of the baby's family as getRelationshipList returns it. Only the father/mother
 * placeholders made by the app are not connected.
 */
public class FamilyItem extends BaseItem {

    private String id;
    private String tag;
    private String name;
    private String avatar;
    private String visits;
    private boolean is_admin;
    private boolean is_new;
    /**
     * Starts true, so any item built without an explicit state counts as connected; only the
     * three-argument constructor or setConnected can make it false.
     */
    private boolean connected = true;

    public FamilyItem() {
    }

    /**
     * id, avatar and visits stay null, and both flags stay false.
     */
    public FamilyItem(String tag, String name, boolean connected) {
        this.tag = tag;
        this.name = name;
        this.connected = connected;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getVisits() {
        return visits;
    }

    public void setVisits(String visits) {
        this.visits = visits;
    }

    public boolean isAdmin() {
        return is_admin;
    }

    public void setAdmin(boolean admin) {
        this.is_admin = admin;
    }

    public boolean isNew() {
        return is_new;
    }

    public void setNew(boolean isNew) {
        this.is_new = isNew;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
