/*
 * Gson-shaped model of the guide animation config: a list of scenes, each with an id and a list of
 * elements that name a view by string id and give its start x, start y and ratio. GuideAnimUtil
 * parses JSON into this class, and no annotations rename the fields, so their names must match the
 * JSON keys.
 */
package com.dratavia.album.guide.anim;

import com.dratavia.album.base.BaseItem;

import java.io.Serializable;
import java.util.ArrayList;

public class ConfigInfo extends BaseItem {

	private ArrayList<SenceItem> sences;

	public ArrayList<SenceItem> getSences() {
		return sences;
	}

	public void setSences(ArrayList<SenceItem> sences) {
		this.sences = sences;
	}

	public class SenceItem extends BaseItem implements Serializable {

		private int senceid;
		/**
		 * Elements in config order; GuideAnimUtil returns this list as is for a scene whose id
		 * matches.
		 */
		private ArrayList<Elements> elements;

		public int getSenceid() {
			return senceid;
		}

		public void setSenceid(int senceid) {
			this.senceid = senceid;
		}

		public ArrayList<Elements> getElements() {
			return elements;
		}

		public void setElements(ArrayList<Elements> elements) {
			this.elements = elements;
		}

	}

	public class Elements extends BaseItem implements Serializable {
		private String viewid;
		private float start_pos_x;// view的动画开始位置
		private float start_pos_y;
		private float ratio;// view的动画比例

		public float getStart_pos_x() {
			return start_pos_x;
		}

		public void setStart_pos_x(float start_pos_x) {
			this.start_pos_x = start_pos_x;
		}

		public float getStart_pos_y() {
			return start_pos_y;
		}

		public void setStart_pos_y(float start_pos_y) {
			this.start_pos_y = start_pos_y;
		}

		public String getViewid() {
			return viewid;
		}

		public void setViewid(String view_id) {
			this.viewid = view_id;
		}

		public float getRatio() {
			return ratio;
		}

		public void setRatio(float ratio) {
			this.ratio = ratio;
		}

	}

}
