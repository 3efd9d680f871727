/*
 * Carries one tag album row: name, count, cover image data and tag id, with Type telling ordinary
 * rows from the add-tag entry.
 */
package com.dratavia.album.tag.bean;

import com.dratavia.album.base.BaseItem;

import java.io.Serializable;

public class TagAlbumItem extends BaseItem implements Serializable {
	/**
	 * 数据表item的类型
	 * 
	 */
	public enum DataType {
		//普通数据
		NORMAL,
		//添加标签
		ADD_TAG;
	}
	
	public String album_name;
	public String count;
	//封面数据
	public String cover_url;
	public String[] cover_urls;
	public String tag_id;
	public DataType Type = DataType.NORMAL;
}
