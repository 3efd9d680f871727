/*
 * Holds one photo's fields as public strings and flags, with getDate_Added turning the stored
 * added time into milliseconds.
 */
package com.dratavia.album.album.bean;

import com.dratavia.album.base.BaseItem;

import java.io.Serializable;

public class PhotoInfo extends BaseItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public long _ID_LONG;
	public String _ID;
	public String _TITLE;
	public String _DATE_ADDED;
	public String _DATA; // 照片地址
	public String _SIZE; // 照片大小
	public String _MIME_TYPE;
	public boolean Checked = false;

	/**
	 * Treats _DATE_ADDED as seconds, so "1500" gives 1500000; a null or non-numeric value throws
	 * NumberFormatException.
	 */
	public long getDate_Added() {
		long old = Long.valueOf(_DATE_ADDED);
		return old * 1000;
	}
	
	
}
