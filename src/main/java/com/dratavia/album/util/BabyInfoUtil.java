/*
 * Stores and reads the currently selected baby's details in shared preferences through the
 * application context, with one key per field. Each getter supplies its own default when nothing
 * is stored: the default baby id for the id, "-1" for name, relation and admin flag, and "" for
 * icon URL and birthday. saveChild writes five of these fields from one ChildInfo, all except the
 * admin flag. Logout in AppHelper resets only the id key, so the other fields keep their last
 * values.
 */
package com.dratavia.album.util;

import com.dratavia.album.application.GlobalApplication;
import com.dratavia.album.db.tables.ChildInfo;

/**
 * 宝贝信息
 * 
 */
public class BabyInfoUtil {
	
	/**
	 * 存储最后一次选中的宝贝ID
	 * @param babyId
	 */
	public static void saveCurBabyId(String babyId) {
		SharedPreferencesHelper.saveStringValue(GlobalApplication.getInstance(), DrataViaConstants.PREFERENCE_KEY_BABY_ID, babyId);
	}

	/**
	 * 获取正在选中的宝贝ID
	 * @return
	 */
	public static String getCurBabyId() {
		// Returns the default id when nothing has been saved yet or after logout has reset it.
		return SharedPreferencesHelper.readStringValue(GlobalApplication.getInstance(), DrataViaConstants.PREFERENCE_KEY_BABY_ID, DrataViaConstants.DEFAULT_BABY_ID);
	}
	
	/**
	 * 保存当前宝贝名字
	 * @param babyName
	 */
	public static void saveCurBabyName(String babyName) {
		SharedPreferencesHelper.saveStringValue(GlobalApplication.getInstance(), DrataViaConstants.PREFERENCE_KEY_BABY_NAME, babyName);
	}
	
	/**
	 * Stored under its own key and read back by getCurBabyIconUrl, which defaults to the empty
	 * string.
	 */
	public static void saveCurBabyIconUrl(String imageUrl) {
		SharedPreferencesHelper.saveStringValue(GlobalApplication.getInstance(), DrataViaConstants.PREFERENCE_KEY_BABY_ICON_URL, imageUrl);
	}
	
	public static String getCurBabyIconUrl() {
		return SharedPreferencesHelper.readStringValue(GlobalApplication.getInstance(), DrataViaConstants.PREFERENCE_KEY_BABY_ICON_URL, "");
	}
	
	
	/**
	 * 获取当前宝贝名字
	 * @return
	 */
	public static String getCurBabyName() {
		// Defaults to "-1", unlike the icon URL and birthday getters, which default to "".
		return SharedPreferencesHelper.readStringValue(GlobalApplication.getInstance(), DrataViaConstants.PREFERENCE_KEY_BABY_NAME, "-1");
	}
	
	/**
	 * 获取当前宝贝生日
	 * @return
	 */
	public static String getCurBabyBirthday() {
		return SharedPreferencesHelper.readStringValue(GlobalApplication.getInstance(), DrataViaConstants.PREFERENCE_KEY_BABY_BIRTHDAY, "");
	}
	
	
	/**
	 * 保存宝贝生日
	 * @param time
	 */
	public static void saveCurBabyBirthday(String time) {
		SharedPreferencesHelper.saveStringValue(GlobalApplication.getInstance(), DrataViaConstants.PREFERENCE_KEY_BABY_BIRTHDAY, time);
	}
	
	/**
	 * 保存用户和当前选中宝贝的关系
	 * 
	 * @param relationship
	 */
	public static void saveRelationShipWithCurBaby(String relationship) {
		SharedPreferencesHelper.saveStringValue(GlobalApplication.getInstance(), DrataViaConstants.PREFERENCE_KEY_RELATIONSHIP, relationship);
	}

	/**
	 * 获取用户和当前选中宝贝的关系
	 * 
	 * @return
	 */
	public static String getRelationShipWithCurBaby() {
		return SharedPreferencesHelper.readStringValue(GlobalApplication.getInstance(), DrataViaConstants.PREFERENCE_KEY_RELATIONSHIP, "-1");
	}
	
	/**
	 * The admin flag is kept as a string, and saveChild does not set it, so it must be saved
	 * separately.
	 */
	public static void saveIsCurBabyAdmin(String result) {
		SharedPreferencesHelper.saveStringValue(GlobalApplication.getInstance(), DrataViaConstants.PREFERENCE_KEY_USER_IS_BABY_ADMIN, result);
	}
	
	public static String getIsCurBabyAdmin() {
		return SharedPreferencesHelper.readStringValue(GlobalApplication.getInstance(), DrataViaConstants.PREFERENCE_KEY_USER_IS_BABY_ADMIN, "-1");
	}
	
	public static void saveChild(ChildInfo child){
		// A null child writes nothing, so all previously stored values stay in place.
		if(child!=null){
			// Each field is a separate write; a ChildInfo getter's value is stored exactly as it
			// is returned.
			BabyInfoUtil.saveCurBabyId(child.getBabyId());
			BabyInfoUtil.saveRelationShipWithCurBaby(child.getRelation());
			BabyInfoUtil.saveCurBabyName(child.getName());
			BabyInfoUtil.saveCurBabyIconUrl(child.getAvatar());
			BabyInfoUtil.saveCurBabyBirthday(child.getBirthday());
		}
	}
}
