/*
 * Holds one family relation record (id, relation tag, name and a status string) and maps a
 * relation tag to the drawable and string resources used to show it. The nested Tag class keeps
 * the known tag strings, and its two lookups test the given tag against each one in turn. When no
 * tag matches, they fall back to a generic icon or label.
 */
package com.dratavia.album.child.bean;

import com.dratavia.album.R;
import com.dratavia.album.base.BaseItem;

public class RelationItem extends BaseItem {
	
	/**
	 * Tags are matched exactly with equals, so a tag outside this set falls through to the
	 * fallback resources, including one that differs only in case and null.
	 */
	public static class Tag {
		public static final String MATHER = "MATHER";
		public static final String FATHER = "FATHER";
		public static final String WAIGONG = "WAIGONG";
		public static final String WAIPO = "WAIPO";
		public static final String YEYE = "YEYE";
		public static final String NAINAI = "NAINAI";
		public static final String GUGU = "GUGU";
		public static final String JIUJIU = "JIUJIU";
		public static final String SHUSHU = "SHUSHU";
		public static final String AYI = "AYI";
		
		/**
		 * Returns the drawable for a tag by testing it against the constants in a fixed order. For
		 * example, "YEYE" yields baby_icon_yeye, while "yeye" or null yields baby_icon_other.
		 */
		public static int getResIdByTag(String tag){
			return MATHER.equals(tag) ? R.drawable.baby_icon_mom : FATHER.equals(tag) ? R.drawable.baby_icon_dad
					: WAIGONG.equals(tag) ? R.drawable.baby_icon_waigong : WAIPO.equals(tag) ? R.drawable.baby_icon_waipo
							: YEYE.equals(tag) ? R.drawable.baby_icon_yeye : NAINAI.equals(tag) ? R.drawable.baby_icon_nainai
									: AYI.equals(tag) ? R.drawable.baby_icon_ayi : SHUSHU.equals(tag) ? R.drawable.baby_icon_shushu
											: GUGU.equals(tag) ? R.drawable.baby_icon_gugu : JIUJIU.equals(tag) ? R.drawable.baby_icon_jiujiu
													: R.drawable.baby_icon_other;
		}
		
		/**
		 * Uses the same order of tests as getResIdByTag but returns a label string resource. An
		 * unmatched tag gets the plain child_reation string.
		 */
		public static int getNameIdByTag(String tag){
			return MATHER.equals(tag) ? R.string.child_reation_mun : FATHER.equals(tag) ? R.string.child_reation_dad
					: WAIGONG.equals(tag) ? R.string.child_reation_waigong : WAIPO.equals(tag) ? R.string.child_reation_waipo
							: YEYE.equals(tag) ? R.string.child_reation_yeye : NAINAI.equals(tag) ? R.string.child_reation_nainai
									: AYI.equals(tag) ? R.string.child_reation_ayi : SHUSHU.equals(tag) ? R.string.child_reation_shushu
											: GUGU.equals(tag) ? R.string.child_reation_gugu : JIUJIU.equals(tag) ? R.string.child_reation_jiujiu
													: R.string.child_reation;
		}
	}
	
	private String id;
	private String tag;//关系标签
	private String name;//名字
	private String rp_status;//状态

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRp_status() {
		return rp_status;
	}

	public void setRp_status(String rp_status) {
		this.rp_status = rp_status;
	}

	
	
}
