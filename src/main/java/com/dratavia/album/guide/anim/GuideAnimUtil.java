/*
 * Reads the guide animation config from an asset text file, parses it with Gson into a ConfigInfo
 * cached in a static field, and finds a scene's element list by scene id.
 */
package com.dratavia.album.guide.anim;

import com.google.gson.Gson;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.ResourcesHelper;
import com.dratavia.album.util.StringHelper;

import java.util.ArrayList;

public class GuideAnimUtil {

	/**
	 * Set only after a successful parse. While the text is empty or parsing fails it stays null,
	 * so later calls read and parse again; once set, the asset is still read on each call but not
	 * parsed again.
	 */
	private static ConfigInfo mConfigInfo;

	public static ConfigInfo getConfigInfo() {
		String config = getGuideConfigText();
		if (!StringHelper.isEmpty(config) && mConfigInfo == null) {
			try {
				mConfigInfo = new Gson().fromJson(config, ConfigInfo.class);
			} catch (Exception e) {
				Loger.d("config info error::" + e.getMessage());
				e.printStackTrace();
			}
		}
		return mConfigInfo;
	}

	/**
	 * Scans scenes in order and returns the elements of the first one with a matching id; returns
	 * null when no config is available or no scene matches.
	 */
	public static ArrayList<ConfigInfo.Elements> getSenceElements(int senceid) {
		if (getConfigInfo() != null) {
			ArrayList<ConfigInfo.SenceItem> senceItems = getConfigInfo().getSences();
			for (int i = 0; i < senceItems.size(); i++) {
				ConfigInfo.SenceItem item = senceItems.get(i);
				if (item.getSenceid() == senceid) {
					return item.getElements();
				}
			}
		}
		return null;
	}

	/**
	 * local config file
	 */
	static String getGuideConfigText() {
		return ResourcesHelper.getAssetTextFile("guide_ainm_config");
	}

}
