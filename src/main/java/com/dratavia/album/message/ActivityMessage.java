/*
 * Shows the current baby's stored inbox messages from the local database, lets the user clear them
 * all, and opens the related album or photo when one is tapped. doInitData creates the database
 * helper and loads the list; it must follow doInitSubViews, since getData sets the adapter on
 * list_view. mList is the in-memory copy the adapter displays. Clearing and tapping both update
 * the database first and then mList, and both end by posting an unread-flag event so other screens
 * can refresh their badge.
 */
package com.dratavia.album.message;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.db.MessageHelper;
import com.dratavia.album.db.tables.InMessage;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.photodetail.ActivityPhotoDetail;
import com.dratavia.album.tinyalbum.ActivityTinyAlbum;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.StringHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ActivityMessage extends BaseActivity {

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_message;
	}

	@Override
	public void doInitSubViews(View contentView) {

		title_tv = queryViewById(R.id.title_tv);
		title_tv.setText(R.string.message);

		back_btn = (Button) findViewById(R.id.back_btn);
		right_btn = (Button) findViewById(R.id.right_btn);
		right_btn.setBackgroundColor(getResources().getColor(
				R.color.transparent));
		right_btn.setText(getString(R.string.clear));
		right_btn.setTextColor(getResources().getColor(R.color.blue));
		right_btn.setVisibility(View.VISIBLE);

		no_message = queryViewById(R.id.no_message);
		list_view = queryViewById(R.id.list_view);

		// A blank 40-pixel header adds top spacing. It also shifts item positions by one, which
		// the click listener handles through the list's own adapter.
		View headerView = new View(this);
		headerView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 40));
		list_view.addHeaderView(headerView);
		list_view.setOnItemClickListener(itemClickListener);
		addOnClickListener(back_btn, right_btn);
	}

	/**
	 * Asks the server whether the album was deleted before opening it. A deleted album only shows
	 * a toast, any other successful result opens ActivityTinyAlbum, and a failed request opens it
	 * anyway. A response whose code is not 200 does nothing.
	 */
	void checkAlbumIsExist(final String albumId) {
		// 查询相册是否已被删除
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("album_id", albumId);
		String url = "http://api.album.example/album/album/getAlbumStatus";
		RequestParams request = new RequestParams(
				HttpRequestUtil.buildHttpRequestParams(params));
		HttpRequestUtil.doHttpGetRequest(
				mContext,
				url,
				request,
				false,
				false,
				new HttpRequestUtil.RequestResponseListener() {

					@Override
					public void success(int statuscode, String response) {
						String code = HttpRequestUtil
								.getResponseCode(response);
						if (code.equals(HttpRequestUtil.ResponseCode.api_code_200)) {
							JSONObject json = HttpRequestUtil
									.getResponseData(response);
							String is_deleted = json.optString("is_deleted");
							if ("1".equals(is_deleted)) {
								showToast("该宝宝相册已被移除");
							} else {
								Bundle bundle = new Bundle();
								bundle.putString("albumId", albumId);
								ActivityHelper.startActivity(mActivity,
										ActivityTinyAlbum.class, bundle);
							}
						}
					}

					@Override
					public void failed(int statuscode, String response) {
						Bundle bundle = new Bundle();
						bundle.putString("albumId", albumId);
						ActivityHelper.startActivity(mActivity,
								ActivityTinyAlbum.class, bundle);
					}
				});
	}

	@Override
	public void doInitData() {
		msghelp = new MessageHelper(mContext);
		getData();
	}

	private void getData() {
		// Only messages whose baby_id matches the current baby are loaded; a null result leaves
		// the list empty.
		List<InMessage> messageList = msghelp.getInMessageByWhere(
				new HashMap<String, String>() {
					{
						put("baby_id", BabyInfoUtil.getCurBabyId());
					}
				}, "createtime");
		mList.clear();
		if (messageList != null) {
			mList.addAll(messageList);
		}

		// A new adapter is set on each load, wrapping the same mList instance.
		mAdapter = new InMessageAdapter(mContext, mList);
		list_view.setAdapter(mAdapter);

		showNoMessageView();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;

		case R.id.right_btn: {
			clearMessage();
			break;
		}
		}
	}

	private void showNoMessageView() {

		no_message.setVisibility(mList.size() > 0 ? View.GONE : View.VISIBLE);
	}

	private void clearMessage() {

		// Rows are deleted one at a time by id, and mList is cleared afterwards so the adapter
		// shows nothing.
		for (int i = 0; i < mList.size(); i++) {
			final InMessage msg = mList.get(i);
			final String id = String.valueOf(msg.getId());
			msghelp.deleteInMessage(new HashMap<String, String>() {
				{
					put("id", id);
				}
			});
		}

		mList.clear();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		showNoMessageView();
		// Clearing leaves no messages, so the unread flag is posted as false without querying the
		// database again.
		Bundle b = new Bundle();
		b.putBoolean("haveUnRead", false);
		// 刷新未读消息标记
		EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_UPDATE_NEW_MESSAGE_FLAG, b));

	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// getItem goes through the list's adapter, which accounts for the header. Position 0
			// therefore yields the header's data, null here, and the tap is ignored.
			final InMessage message = (InMessage) parent.getAdapter().getItem(
					position);
			if (message != null) {

				Loger.d("album_id:" + message.getAlbum_id() + ",phpto_id:"
						+ message.getPhoto_id());

				// A message with both an album id and a photo id starts both screens.
				if (!StringHelper.isEmpty(message.getAlbum_id())) {
					checkAlbumIsExist(message.getAlbum_id());
				}

				if (!StringHelper.isEmpty(message.getPhoto_id())) {
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("ids",
							new ArrayList<String>() {
								{
									add(message.getPhoto_id());
								}
							});
					bundle.putInt("position", 0);
					ActivityHelper.startActivity(mActivity,
							ActivityPhotoDetail.class, bundle);
				}

				// The message is marked read in memory and saved by id before the list is
				// refreshed.
				message.setIsread(1);

				msghelp.updateInMessage(message, new HashMap<String, String>() {
					{
						put("id", String.valueOf(message.getId()));
					}
				});

				// Finds the tapped message in mList by equals and marks it read there too, so its
				// red dot disappears after notifyDataSetChanged.
				if (position > -1) {
					int unreadIndex = -1;
					for (int i = 0; i < mList.size(); i++) {
						if (mList.get(i).equals(message)) {
							unreadIndex = i;
							break;
						}
					}
					if (unreadIndex > -1) {
						mList.get(unreadIndex).setIsread(1);
					}
					mAdapter.notifyDataSetChanged();
				}

				// Recomputes the unread badge from the database, since other messages may still be
				// unread.
				InMessageUtil.checkUnreadFlag(mContext);
			}
		}
	};

	private List<InMessage> mList = new ArrayList<>();
	private Button back_btn;
	private Button right_btn;

	private LinearLayout no_message;
	private ListView list_view;

	private InMessageAdapter mAdapter;
	private TextView title_tv;

	private MessageHelper msghelp;

}
