/*
 * Table-mapped record of one baby as the current user sees it: server id, name, sex code,
 * birthday, avatar, the user's relation, the creator id and the admin flag. Each field carries a
 * Column annotation naming its column in child_info, and the Id field is the row key.
 */
package com.dratavia.album.db.tables;

import com.dratavia.album.ahibernate.annotation.Column;
import com.dratavia.album.ahibernate.annotation.Id;
import com.dratavia.album.ahibernate.annotation.Table;
import com.dratavia.album.base.BaseItem;

/**
 * 宝贝信息表, 按 babyId 查找.
 */
@Table(name = "child_info")
public class ChildInfo extends BaseItem {

    @Id
    private Long id;

    @Column(name = "babyId")
    private String babyId;

    @Column(name = "name")
    private String name;

    @Column(name = "sex")
    private String sex;// M 男, F 女, U 未出生

    @Column(name = "birthday")
    private String birthday;

    @Column(name = "avatar")
    private String avatar;

    @Column(name = "relation")
    private String relation;// 当前用户和宝贝的关系

    /**
     * Can only be written, through setCreateUid; there is no getter.
     */
    @Column(name = "createUid")
    private String createUid;

    @Column(name = "is_admin")
    private String is_admin;// "1" 为管理员

    public ChildInfo() {
    }

    /**
     * Builds a record from the basic profile fields; id, relation, createUid and is_admin stay
     * null until set.
     */
    public ChildInfo(String babyId, String name, String sex, String birthday, String avatar) {
        this.babyId = babyId;
        this.name = name;
        this.sex = sex;
        this.birthday = birthday;
        this.avatar = avatar;
    }

    public String getBabyId() {
        return babyId;
    }

    public void setBabyId(String babyId) {
        this.babyId = babyId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public void setCreateUid(String createUid) {
        this.createUid = createUid;
    }

    public String getIs_admin() {
        return is_admin;
    }

    public void setIs_admin(String is_admin) {
        this.is_admin = is_admin;
    }
}
