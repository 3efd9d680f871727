/*
 * Carries one photo of a tag album: its id, URL and date, whether it may be removed or tagged, its
 * selection and praise flags, and the section it sits in. Type defaults to NORMAL, so only rows
 * set to ADD_TAG_PHOTO act as the add entry.
 */
package com.dratavia.album.tag.bean;

import com.dratavia.album.base.BaseItem;

import java.io.Serializable;

public class TagAlbumPhotoItem extends BaseItem implements Serializable {
	/**
	 * 数据表item的类型
	 * 
	 */
	public enum DataType {
		//普通数据
		NORMAL,
		//添加标签
		ADD_TAG_PHOTO;
	}
	public String image_id;
	public String image_url;
	public String photo_datetime;
	public boolean canRemove = false;
	public boolean canAddTag = true;
	
	public DataType Type = DataType.NORMAL;
	//是否被选择
	public boolean selected;
	
	public int section;
	//用来标记section是否选中
	public boolean section_selected;
	
	//是否已赞
	public boolean is_praise = false;
}
