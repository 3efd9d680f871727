/*
 * Paged album-list response that adds a next_page string and a list of AlbumListItem entries to
 * RequestBaseItem.
 */
package com.dratavia.album.main.bean;

import com.dratavia.album.base.RequestBaseItem;

import java.util.ArrayList;

public class RequestAlbumListItem extends RequestBaseItem {

	public String next_page;
	public ArrayList<AlbumListItem> list;

}
