/*
 * Models one tiny-album page: a list of AlbumItem photos plus owner, admin flag, user id, tags, a
 * time label, a praise count, a next page marker and a story, all kept as strings. AlbumItem holds
 * one photo's id, image path, praise and choiceness flags and a local selected flag; the adapter
 * treats a flag equal to "1" as on. TagItem holds a tag's id and name.
 */
package com.dratavia.album.tinyalbum.bean;

import com.dratavia.album.base.BaseItem;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 微相册对象
 * 
 *
 */
public class TinyAlbumItem extends BaseItem {

	/**
	 * Starts as an empty list, so getList returns no null unless setList is given one; tagList has
	 * no default and stays null until setTagList is called.
	 */
	private ArrayList<AlbumItem> list = new ArrayList<AlbumItem>();
	
	private String owner;
	private String is_admin;
	private String uid;
	
	private ArrayList<TagItem> tagList;
	
	private String timeName;
	
	private String time;
	
	private String praiseNums;
	
	private String next_page;
	
	private String story;
	
	public TinyAlbumItem(){
	}
	
	/**
	 * Builds an entry that carries only a time label and a time value; every other field keeps its
	 * default.
	 */
	public TinyAlbumItem(String timeName,String time){
		this.timeName = timeName;
		this.time = time;
	}
	
	/**
	 * @return the list
	 */
	public ArrayList<AlbumItem> getList() {
		// Returns the field itself, so callers that add or remove items change this object's list.
		return list;
	}
	
	/**
	 * @return the owner
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * @return the tagList
	 */
	public ArrayList<TagItem> getTagList() {
		return tagList;
	}

	public String getTimeName() {
		return timeName;
	}

	public void setTimeName(String timeName) {
		this.timeName = timeName;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTime() {
		return time;
	}

	public String getPraiseNums() {
		return praiseNums;
	}

	public String getNext_page() {
		return next_page;
	}

	public String getStory() {
		return story;
	}

	public void setStory(String story) {
		this.story = story;
	}

	public void setPraiseNums(String praiseNums) {
		this.praiseNums = praiseNums;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setIs_admin(String is_admin) {
		this.is_admin = is_admin;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setTagList(ArrayList<TagItem> tagList) {
		this.tagList = tagList;
	}

	public void setList(ArrayList<AlbumItem> list) {
		this.list = list;
	}

	public void setNext_page(String next_page) {
		this.next_page = next_page;
	}

	/**
	 * @return the is_admin
	 */
	public String getIs_admin() {
		return is_admin;
	}

	/**
	 * 相册列表对象
	 *
	 */
	public static class AlbumItem extends BaseItem implements Serializable {
		private String photo_id,photo;
		private String is_praise,is_choiceness;
		/**
		 * Local selection state; when true the adapter hides the praise and choiceness badges and
		 * shows the choose marker instead.
		 */
		private boolean selected;

		public String getPhoto_id() {
			return photo_id;
		}

		public void setPhoto_id(String photo_id) {
			this.photo_id = photo_id;
		}

		public String getPhoto() {
			return photo;
		}

		public void setPhoto(String photo) {
			this.photo = photo;
		}

		public String getIs_praise() {
			return is_praise;
		}

		public void setIs_praise(String is_praise) {
			this.is_praise = is_praise;
		}

		public String getIs_choiceness() {
			return is_choiceness;
		}

		public void setIs_choiceness(String is_choiceness) {
			this.is_choiceness = is_choiceness;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
	}
	
	/**
	 * 标签列表对象
	 *
	 */
	public static class TagItem extends BaseItem implements Serializable{
		
		private String id;
		private String name;
		
		
		/**
		 * @return the id
		 */
		public String getId() {
			return id;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * The only constructor takes a name; id stays null and has no setter, so a TagItem built
		 * here has no id.
		 */
		public TagItem(String name){
			this.name = name;
		}
	}
	
}
