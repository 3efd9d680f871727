/*
 * Maps one uploaded album photo to the photo_uploaded_info table through the project's @Table, @Id
 * and @Column annotations, each field stored under the column its annotation names. A record is
 * built in one of two ways. The first copies a server-side NewAlbumPicItem's URL, id, hash, choice
 * flag, praise count and shoot time and sets status to 1. The second takes a local path, hash and
 * take time and leaves status at 0. Most fields also have a plain getter and setter.
 */
package com.dratavia.album.db.tables;

import com.dratavia.album.ahibernate.annotation.Column;
import com.dratavia.album.ahibernate.annotation.Id;
import com.dratavia.album.ahibernate.annotation.Table;
import com.dratavia.album.base.BaseItem;
import com.dratavia.album.main.bean.NewAlbumPicItem;

/**
 * 文件信息表
 * 
 */
@Table(name = "photo_uploaded_info")//相册文件表
public class FileInfo extends BaseItem {

	/**
	 * None of the constructors set this key, and the class shows no setter for it.
	 */
	@Id
	private Long _id;//主键ID
	
	@Column(name = "filePath")
	private String filePath;// 文件路径
	
	@Column(name = "hash")
	private String hash;//文件的hash值
	
	@Column(name = "takeTime")
	private String takeTime;// 文件的拍照时间
	
	/**
	 * Filled from the create_uid argument in the picture constructor.
	 */
	@Column(name = "upload_uid")
	private String upload_uid;//上传人uid

	/**
	 * Filled from the album_owner argument in the picture constructor, not from a name carried by
	 * the picture.
	 */
	@Column(name = "upload_uname")
	private String upload_uname;//上传人的昵称
	
	@Column(name = "is_choiceness")
	private String is_choiceness;//照片是否精选
	
	/**
	 * Kept as a String, copied unchanged from the picture's praise count.
	 */
	@Column(name = "praise_nums")
	private String praise_nums;//点赞数
	
	@Column(name = "album_id")
	private String album_id;//所属相册ID
	
	@Column(name = "headHash")
	private String headHash;//文件的hash值

	@Column(name = "lastBatch")
	private Integer lastBatch;// 上传批次
	
	@Column(name = "photoId")
	private String photoId;// 文件服务器返回的id
	
	@Column(name = "babyId")
	private String babyId;// 宝宝的id
	
	@Column(name = "picLabel")
	private String picLabel;// 照片的标签

	/**
	 * Stays 0 for the no-argument and path-based constructors; only the picture constructor sets
	 * it, to 1.
	 */
	@Column(name = "status")
	private Integer status=0;// 照片状态

	public FileInfo(){}
	
	/**
	 * Copies the picture's fields through the setters, so pic must be non-null or the first call
	 * on it throws NullPointerException; the album and baby ids come from the arguments rather
	 * than from pic, and headHash, picLabel and lastBatch stay null.
	 */
	public FileInfo(NewAlbumPicItem pic, String album_id, String album_owner, String create_uid, String babyId){
		setAlbum_id(album_id);
		setFilePath(pic.getPic_url());
		setPhotoId(pic.getId());
		setBabyId(babyId);
		setHash(pic.getHash());
		setIs_choiceness(pic.getIs_choiceness());
		setPraise_nums(pic.getPraise_nums());
		setStatus(1);
		setTakeTime(pic.getShoot_time());
		setUpload_uname(album_owner);
		setUpload_uid(create_uid);
	}
	
	/**
	 * Builds a record from a local file: only path, hash and take time are set, so photoId and
	 * album_id stay null and status stays 0.
	 */
	public FileInfo(String filePath,String hash,String taketime){
		this.filePath=filePath;
		this.hash=hash;
		this.takeTime=taketime;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getTakeTime() {
		return takeTime;
	}

	public void setTakeTime(String takeTime) {
		this.takeTime = takeTime;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}


	public String getBabyId() {
		return babyId;
	}

	public void setBabyId(String babyId) {
		this.babyId = babyId;
	}
	
	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getHeadHash() {
		return headHash;
	}

	public void setHeadHash(String headHash) {
		this.headHash = headHash;
	}

	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

	public String getUpload_uid() {
		return upload_uid;
	}

	public void setUpload_uid(String upload_uid) {
		this.upload_uid = upload_uid;
	}

	public String getUpload_uname() {
		return upload_uname;
	}

	public void setUpload_uname(String upload_uname) {
		this.upload_uname = upload_uname;
	}

	public String getAlbum_id() {
		return album_id;
	}

	public void setAlbum_id(String album_id) {
		this.album_id = album_id;
	}

	public String getIs_choiceness() {
		return is_choiceness;
	}

	public void setIs_choiceness(String is_choiceness) {
		this.is_choiceness = is_choiceness;
	}
	
	public String getPicLabel() {
		return picLabel;
	}

	public void setPicLabel(String picLabel) {
		this.picLabel = picLabel;
	}

	public String getPraise_nums() {
		return praise_nums;
	}

	public void setPraise_nums(String praise_nums) {
		this.praise_nums = praise_nums;
	}

}
