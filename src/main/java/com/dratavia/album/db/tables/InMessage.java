/*
 * Table-mapped record of one in-app message about a baby: its type, creation time and read state,
 * its text, and the relation tag, baby picture and photo and album ids it refers to. Each field is
 * annotated with its column in in_message. Most fields have a getter and a setter, but baby_id has
 * only a setter.
 */
package com.dratavia.album.db.tables;

import com.dratavia.album.ahibernate.annotation.Column;
import com.dratavia.album.ahibernate.annotation.Id;
import com.dratavia.album.ahibernate.annotation.Table;
import com.dratavia.album.base.BaseItem;

/**
 * 站内消息表
 */
@Table(name = "in_message")
public class InMessage extends BaseItem {

    @Id
    private Long id;

    @Column(name = "baby_id")
    private Long baby_id;

    @Column(name = "type")
    private int type;// InMessageUtil.TYPE_*

    @Column(name = "createtime")
    private long createtime;// 毫秒

    @Column(name = "isread")
    private int isread;// 1 已读

    @Column(name = "message_content")
    private String message_content;

    @Column(name = "header_photo")
    private String header_photo;// 关系标签

    @Column(name = "baby_picture")
    private String baby_picture;

    @Column(name = "photo_id")
    private String photo_id;

    @Column(name = "album_id")
    private String album_id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setBaby_id(Long baby_id) {
        this.baby_id = baby_id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCreatetime() {
        return createtime;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    public int getIsread() {
        return isread;
    }

    public void setIsread(int isread) {
        this.isread = isread;
    }

    public String getMessage_content() {
        return message_content;
    }

    public void setMessage_content(String message_content) {
        this.message_content = message_content;
    }

    public String getHeader_photo() {
        return header_photo;
    }

    public void setHeader_photo(String header_photo) {
        this.header_photo = header_photo;
    }

    public String getBaby_picture() {
        return baby_picture;
    }

    public void setBaby_picture(String baby_picture) {
        this.baby_picture = baby_picture;
    }

    public String getPhoto_id() {
        return photo_id;
    }

    public void setPhoto_id(String photo_id) {
        this.photo_id = photo_id;
    }

    public String getAlbum_id() {
        return album_id;
    }

    public void setAlbum_id(String album_id) {
        this.album_id = album_id;
    }
}
