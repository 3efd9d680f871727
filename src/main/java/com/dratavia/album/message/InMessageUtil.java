/*
 * Turns pushed JSON messages into InMessage records and routes them by type: some are stored in
 * the local database, some are only broadcast over EventBus, and the rest are dropped. dealMessage
 * parses the text, addNewMessage fills a record stamped with the current time and marked unread,
 * and deliverMessage decides where it goes. checkUnreadFlag recomputes the unread badge for the
 * current baby from the database and posts it.
 */
package com.dratavia.album.message;

import android.content.Context;
import android.os.Bundle;

import com.dratavia.album.application.GlobalApplication;
import com.dratavia.album.db.MessageHelper;
import com.dratavia.album.db.tables.InMessage;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.Loger;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class InMessageUtil {

	/**
	 * Values of the message's "type" field; deliverMessage acts on 0, 1, 2, 3, 4 and 6 and
	 * discards any other value.
	 */
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_FRIENDS_JOIN = 1;
	public static final int TYPE_ROLE_MANAGER = 2;
	public static final int TYPE_NEW_PHOTO = 3;
	public static final int TYPE_DELETE_RELATION = 4;
	public static final int TYPE_LOGIN_OUT = 5;

	public static final int TYPE_FAMILY_JOIN_SUCCESS = 6;

	public static final int TYPE_HAS_INVITATION_LETTER = 100;

	public static void dealMessage(String message) {

		if (message != null) {
			Loger.d("message content:" + message);

			// Text that is not valid JSON yields null, and the message is silently dropped.
			JSONObject obj = checkJsonObject(message);
			if (obj != null) {
				// optString and optInt return an empty string and 0 for missing keys, so a message
				// with no type field is handled as TYPE_NORMAL.
				String header_photo = obj.optString("header_photo");
				String baby_photo = obj.optString("baby_photo");
				String message_content = obj.optString("message_content");
				String photo_id = obj.optString("photo_id");
				String album_id = obj.optString("album_id");
				int type = obj.optInt("type");
				Long baby_id = obj.optLong("baby_id");

				addNewMessage(header_photo, baby_photo, message_content,
						baby_id, type, photo_id, album_id);

			}
		}
	}

	static void addNewMessage(String headerPhoto, String babyPhoto,
			String content, Long baby_id, int type, String photo_id,
			String album_id) {

		InMessage message = new InMessage();

		message.setBaby_picture(babyPhoto);
		message.setCreatetime(System.currentTimeMillis());
		message.setIsread(0);
		message.setMessage_content(content);
		message.setHeader_photo(headerPhoto);
		message.setBaby_id(baby_id);
		message.setType(type);
		message.setPhoto_id(photo_id);
		message.setAlbum_id(album_id);

		deliverMessage(type, message);
	}

	static void deliverMessage(int type, InMessage message) {

		if (type == TYPE_FRIENDS_JOIN || type == TYPE_ROLE_MANAGER ||
				type == TYPE_FAMILY_JOIN_SUCCESS) {

			MessageHelper msgHelp = new MessageHelper(GlobalApplication.getInstance());
			// Join and role messages are stored, and the row id from addInMessage is copied back
			// so the posted record matches its row. The event carries that record for a
			// notification dialog.
			message.setId((long) msgHelp.addInMessage(message));

			Bundle b = new Bundle();
			b.putSerializable("message", message);
			b.putInt("type", type);

			// 显示通知对话框
			EventBus.getDefault().post(
					new BasePostEvent(DrataViaConstants.EVENTBUS_RECEIVE_MESSAGE, b));

		} else if (type == TYPE_NORMAL) {
			MessageHelper msgHelp = new MessageHelper(GlobalApplication.getInstance());
			// Normal messages are stored without an event and fall through to the unread-flag
			// post.
			msgHelp.addInMessage(message);
		} else if (type == TYPE_NEW_PHOTO) {
			// New-photo messages are broadcast but never stored, so they never light the unread
			// badge.
			Bundle b = new Bundle();
			b.putSerializable("message", message);
			b.putInt("type", type);

			EventBus.getDefault().post(
					new BasePostEvent(DrataViaConstants.EVENTBUS_RECEIVE_MESSAGE, b));
			// 新照片、关系删除及其他类型不存入消息列表, 不点亮未读标记
			return;
		} else if (type == TYPE_DELETE_RELATION) {
			// 关系已被删除
			EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_DELETE_RELATION));
			return;
		} else {
			return;
		}
		// Reached only for the stored types, since every other branch returns.
		Bundle b = new Bundle();
		b.putBoolean("haveUnRead",true);
		// 刷新未读消息标记
		EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_UPDATE_NEW_MESSAGE_FLAG, b));

	}

	static JSONObject checkJsonObject(String jsonstr) {

		JSONObject object = null;
		try {
			object = new JSONObject(jsonstr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	public static void checkUnreadFlag(Context mContext) {
		MessageHelper help = new MessageHelper(mContext);

		List<InMessage> messageList = help.getInMessageByWhere(
				new HashMap<String, String>() {
					{
						put("baby_id", BabyInfoUtil.getCurBabyId());
					}
				}, "createtime");

		// Any message whose isread is not 1 counts as unread. The flag is posted even when false,
		// so listeners can clear a stale badge.
		boolean haveUnRead = false;
		for (int i = 0; i < messageList.size(); i++) {
			InMessage msg = messageList.get(i);
			if (msg.getIsread() != 1) {
				haveUnRead = true;
				break;
			}
		}
		Bundle b = new Bundle();
		b.putBoolean("haveUnRead", haveUnRead);
		EventBus.getDefault().post(
				new BasePostEvent(DrataViaConstants.EVENTBUS_UPDATE_NEW_MESSAGE_FLAG, b));
	}

}
