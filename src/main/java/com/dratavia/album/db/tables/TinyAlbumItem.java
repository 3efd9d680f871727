/*
 * Maps one small album to the photo_photo_album table through the project's @Table, @Id and
 * @Column annotations, each field going to the column its annotation names. No constructor is
 * declared, so the implicit one leaves every field null, and the class is otherwise plain getters
 * and setters.
 */
package com.dratavia.album.db.tables;

import com.dratavia.album.ahibernate.annotation.Column;
import com.dratavia.album.ahibernate.annotation.Id;
import com.dratavia.album.ahibernate.annotation.Table;
import com.dratavia.album.base.BaseItem;

/**
 * 小相册表
 * 
 */
@Table(name = "photo_photo_album")
public class TinyAlbumItem extends BaseItem {
	
	/**
	 * Local primary key, kept apart from album_remote_id, which holds the album's id on the remote
	 * side.
	 */
	@Id
	private Long id;
	
	@Column(name = "album_remote_id")
	private Long album_remote_id;//相册远程ID
	
	/**
	 * Counts are held as Strings here and in kissNum, so any arithmetic on them needs parsing
	 * first.
	 */
	@Column(name = "photo_number")
	private String photo_number;
	
	@Column(name = "kissNum")
	private String kissNum;
	
	@Column(name = "label")
	private String label;/** 故事或标签 */
	
	@Column(name = "create_uid")
	private String create_uid;/** 创建人 */
	
	@Column(name = "create_uname")
	private String create_uname;
	
	@Column(name = "album_story")
	private String album_story;
	
	/**
	 * The baby id column is named baby_id here, while FileInfo stores its baby id under the column
	 * babyId.
	 */
	@Column(name = "baby_id")//所属宝宝UID
	private String baby_id;

	@Column(name = "time")
	private String time;
	
	@Column(name = "timeName")
	private String timeName;
	
	public String getAlbum_story() {
		return album_story;
	}

	public void setAlbum_story(String album_story) {
		this.album_story = album_story;
	}

	public String getBaby_id() {
		return baby_id;
	}

	public void setBaby_id(String baby_id) {
		this.baby_id = baby_id;
	}

	public String getCreate_uid() {
		return create_uid;
	}

	public void setCreate_uid(String create_uid) {
		this.create_uid = create_uid;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTimeName() {
		return timeName;
	}

	public void setTimeName(String timeName) {
		this.timeName = timeName;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getAlbum_remote_id() {
		return album_remote_id;
	}

	public void setAlbum_remote_id(Long album_remote_id) {
		this.album_remote_id = album_remote_id;
	}
	
	public String getCreate_uname() {
		return create_uname;
	}

	public void setCreate_uname(String create_uname) {
		this.create_uname = create_uname;
	}

	public String getKissNum() {
		return kissNum;
	}

	public void setKissNum(String kissNum) {
		this.kissNum = kissNum;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getPhoto_number() {
		return photo_number;
	}

	public void setPhoto_number(String photo_number) {
		this.photo_number = photo_number;
	}

}
