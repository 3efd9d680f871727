/*
 * Drives a side menu that shows the account's babies as header icons, tag-album and collection
 * counts for the current baby, an unread-message dot, and entries that open other screens or share
 * a link. querySideInfo requests the side data, keeps the parsed response in mRequestSideMoreInfo,
 * rebuilds the header icons, inserts babies that are missing from the local child table, and picks
 * a current baby when the saved one is not found. After the user switches baby,
 * selectChildSideInfo reuses that cached response, so the counts refresh without a new request.
 * The fragment registers on EventBus in doInitDataes and unregisters in onDestroy, and onEvent
 * either re-queries or redraws the message dot.
 */
package com.dratavia.album.main;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseFragment;
import com.dratavia.album.child.ActivityChildAdd;
import com.dratavia.album.collection.ActivityCollection;
import com.dratavia.album.db.ChildInfoDbHelper;
import com.dratavia.album.db.tables.ChildInfo;
import com.dratavia.album.dialog.DialogBuilderFactory;
import com.dratavia.album.dialog.ShareAppDialogBuilder;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.fileupload.FileUploadService;
import com.dratavia.album.main.bean.RequestSideMoreInfo;
import com.dratavia.album.main.bean.RequestSideMoreInfo.SideMoreInfo;
import com.dratavia.album.main.bean.RequestSideMoreInfo.SideMoreInfo.BabyInfo;
import com.dratavia.album.main.view.BabyHeaderIconCollectionView;
import com.dratavia.album.message.ActivityMessage;
import com.dratavia.album.message.InMessageUtil;
import com.dratavia.album.popupwindow.PtInvitePopupWindow;
import com.dratavia.album.setting.ActivitySettings;
import com.dratavia.album.share.ShareTools;
import com.dratavia.album.tag.ActivityTagAlbum;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.ViewHelper;
import com.dratavia.album.zbar.CaptureActivity;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Also serves as the invite popup's click listener, which gets its relationship value from
 * getRelateionShip.
 */
public class LeftFragment extends BaseFragment implements View.OnClickListener, PtInvitePopupWindow.PopupClickListener{
	private LinearLayout home_page_left_menu_collection_ll;
	private LinearLayout home_page_left_menu_tag_ll;
	private LinearLayout share_to_web;

	private TextView left_menu_setting_tv;
	private TextView left_menu_news_tv;
	private TextView left_scan_code_tv;
	
	private BabyHeaderIconCollectionView baby_header_icon_col_view;
	
	private ImageView new_message_flag;

	private TextView home_page_left_menu_tag_num_tv;
	private TextView home_page_left_menu_collection_num_tv;
	/**
	 * The last parsed side-info response. It is null until the first successful query, and while
	 * it is null selectChildSideInfo does nothing.
	 */
	private RequestSideMoreInfo mRequestSideMoreInfo;

	/**
	 * The relationship handed to the invite popup; nothing in this class changes it.
	 */
	String inviteRelationShip = "爸爸";

	@Override
	public int doGetContentViewId() {
		return R.layout.layout_album_home_left;
	}
	
	@Override
	public void doInitSubViews(View view) {
		super.doInitSubViews(view);
		
		share_to_web = queryViewById(R.id.share_to_web);
		baby_header_icon_col_view = (BabyHeaderIconCollectionView) view.findViewById(R.id.baby_header_icon_col_view);
		
		View.OnClickListener addBaby = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityHelper.startActivity(mActivity, ActivityChildAdd.class);
			}
		};
		
		// A switch is refused while an upload service instance exists or while the home fragment
		// reports a sync. The cast assumes the host activity is ActivityAlbumHome.
		View.OnClickListener selectBabyListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (FileUploadService.getInstance() != null) {
					mActivity.showToast("宝宝照片正在上传中，稍后切换宝宝哦");
					return;
				}else if(((ActivityAlbumHome) mActivity).getHomeFragment().isSyncData()){
					mActivity.showToast("宝宝照片正在更新中，稍后切换宝宝哦");
					return;
				}
				// Each header icon carries its BabyInfo as its view tag. The id, birthday and name
				// are saved before anything is refreshed, because selectChildSideInfo looks the
				// baby up by the saved id.
				BabyInfo item = (BabyInfo) v.getTag();
				BabyInfoUtil.saveCurBabyId(item.id);
				BabyInfoUtil.saveCurBabyBirthday(item.birthday);
				BabyInfoUtil.saveCurBabyName(item.name);
				
				baby_header_icon_col_view.show();
				selectChildSideInfo();

				Bundle bundle = new Bundle();
				// Other subscribers learn of the switch from this event; the bundle it carries is
				// empty.
				BasePostEvent postEvent = new BasePostEvent(DrataViaConstants.EVENTBUS_SELECT_CHILD_SUCCESS, bundle);
				EventBus.getDefault().post(postEvent);
			}
		};
		
		baby_header_icon_col_view.setAddChildClickListener(addBaby);
		baby_header_icon_col_view.setSelectChildClickListener(selectBabyListener);

		left_scan_code_tv = ViewHelper.queryViewById(view, R.id.left_scan_code_tv);
		home_page_left_menu_collection_ll = (LinearLayout) view.findViewById(R.id.home_page_left_menu_collection_ll);
		home_page_left_menu_tag_ll = (LinearLayout) view.findViewById(R.id.home_page_left_menu_tag_ll);
		
		left_menu_setting_tv = (TextView) view.findViewById(R.id.left_menu_setting_tv);
		left_menu_news_tv = (TextView) view.findViewById(R.id.left_menu_news_tv);
		
		home_page_left_menu_tag_num_tv = (TextView) view.findViewById(R.id.home_page_left_menu_tag_num_tv);
		home_page_left_menu_collection_num_tv = (TextView) view.findViewById(R.id.home_page_left_menu_collection_num_tv);
		new_message_flag = (ImageView) view.findViewById(R.id.new_message_flag);
		InMessageUtil.checkUnreadFlag(mActivity);

		addEvents();
	}
	
	/**
	 * Sends every menu entry to this fragment's onClick, which branches on the view id.
	 */
	void addEvents() {
		left_menu_setting_tv.setOnClickListener(this);
		left_menu_news_tv.setOnClickListener(this);
		home_page_left_menu_collection_ll.setOnClickListener(this);
		home_page_left_menu_tag_ll.setOnClickListener(this);
		share_to_web.setOnClickListener(this);

		left_scan_code_tv.setOnClickListener(this);
	}

	
	@Override
	public void doInitDataes() {
		querySideInfo();
		// Registered here and unregistered in onDestroy, so onEvent is delivered from data init
		// until the fragment is destroyed.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_menu_setting_tv:
			ActivityHelper.startActivity(mActivity, ActivitySettings.class);
			break;
			
		case R.id.left_menu_news_tv:
			ActivityHelper.startActivity(mActivity, ActivityMessage.class);
			break;
		case R.id.left_scan_code_tv:
			ActivityHelper.startActivity(mActivity, CaptureActivity.class);
			break;

		case R.id.home_page_left_menu_collection_ll:
			ActivityHelper.startActivity(mActivity, ActivityCollection.class);
			break;

		case R.id.home_page_left_menu_tag_ll:
			ActivityHelper.startActivity(mActivity, ActivityTagAlbum.class);
			break;
		case R.id.share_to_web:
			getShareUrl();
			break;

		default:
			break;
		}
		
		
	}

	/**
	 * Requests a shareable album-list link for the current baby. The share dialog opens only when
	 * the response is non-empty and has a data object; a failed request shows nothing.
	 */
	void getShareUrl() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("baby_id",BabyInfoUtil.getCurBabyId());
		HttpRequestUtil.doHttpGetRequest(mActivity, "http://api.photo.example/album/album/getBabyAlbumListUrl", new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), new HttpRequestUtil.RequestResponseListener() {
			@Override
			public void success(final int statuscode, String response) {
				if(!StringHelper.isEmpty(response)){
					JSONObject data = HttpRequestUtil.getResponseData(response);
					if(data != null){
						String url = data.optString("url");
						showShareDialog(url);
					}
				}
			}

			@Override
			public void failed(int statuscode, String response) {

			}
		});

	}

	/**
	 * For SMS the link is appended to the message text, while the other two channels get the text
	 * and the link separately. The dialog is dismissed after any choice, including an unmatched or
	 * null channel.
	 */
	void showShareDialog(final String url){
		final ShareTools shareTools = new ShareTools(mActivity);
		ShareAppDialogBuilder builder = new DialogBuilderFactory<ShareAppDialogBuilder>(getActivity(), DialogBuilderFactory.DialogType.SHAREAPP).Builder();
		Dialog dialog = builder.setOnShareAppChannelListener(new ShareAppDialogBuilder.onShareAppChannelListener() {
			@Override
			public void onShare(Dialog dialog, ShareAppDialogBuilder.ShareAppChannel shareType) {
				if (shareType != null) {
					String shareContent = BabyInfoUtil.getCurBabyName() +"的成长照片都记录在这里，赶紧戳进来看看吧.";
					switch (shareType) {
						case QQ:
							shareTools.doInviteByQQ(shareContent,url);
							break;
						case SMS:
							shareContent  += url;
							ActivityHelper.startSMSActivity(mActivity, shareContent);
							break;
						case CHAT:
							shareTools.doInviteByWeiXin(shareContent,url);
							break;
						default:
							break;
					}
				}
				dialog.dismiss();
			}
		}).Create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Searches the cached baby list for the saved current id and shows that baby's counts; if
	 * several entries match, the last one wins. It relies on querySideInfo having already stored a
	 * response.
	 */
	public void selectChildSideInfo() {
		if (mRequestSideMoreInfo != null) {
			SideMoreInfo info = mRequestSideMoreInfo.data;

			BabyInfo curInfo = null;
			for (int i = 0; i < info.babyList.size(); i++) {
				BabyInfo bInfo = info.babyList.get(i);
				if (bInfo.id.equals(BabyInfoUtil.getCurBabyId())) {
					curInfo = bInfo;
				}
			}

			home_page_left_menu_tag_num_tv.setText(String.valueOf(curInfo.tagAlbumNums));
			home_page_left_menu_collection_num_tv.setText(String.valueOf(curInfo.choicenessAlbumNums));
		}
	}
	
	public void querySideInfo() {
		HashMap<String, String> params = new HashMap<String, String>();
		HttpRequestUtil.doHttpGetRequest(mActivity, "http://api.photo.example/baby/baby/getSideMoreInfo", new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)),false,true, new HttpRequestUtil.RequestResponseListener() {
			@Override
			public void success(final int statuscode, String response) {
				// Any parse, database or view error in this block is caught and only printed.
				// mRequestSideMoreInfo may already hold the new response by then.
				try {
					Gson gson = new Gson();
					mRequestSideMoreInfo = gson.fromJson(response, RequestSideMoreInfo.class);
					SideMoreInfo info = mRequestSideMoreInfo.data;
					if (info != null) {
						BabyInfo curInfo = null;
						// The icons are cleared first so that a repeated query does not add babies
						// twice.
						baby_header_icon_col_view.removeAllBabyHeaderInfo();
						for (int i = 0; i < info.babyList.size(); i++) {
							BabyInfo bInfo = info.babyList.get(i);
							if (bInfo.id.equals(BabyInfoUtil.getCurBabyId())){
								curInfo = bInfo;
							}
							
							baby_header_icon_col_view.addBabyHeaderInfo(bInfo);
							
									
							// Only babies with no local row are inserted; rows that already exist
							// are left as they are.
							ChildInfo childInfoEntity = ChildInfoDbHelper.getInstance().getChildInfoFromDatabase(bInfo.id);
							if(childInfoEntity == null){
								ChildInfo child = new ChildInfo(bInfo.id,bInfo.name,bInfo.sex,bInfo.birthday,bInfo.avatar);
								ChildInfoDbHelper.getInstance().getDao().insert(child);
							}
						}
						// When the saved id matches no baby, the first baby becomes current: its
						// id and birthday are saved, and an add-child event is posted so
						// subscribers reload for it.
						if (null == curInfo  && info.babyList.size() > 0) {
							curInfo = info.babyList.get(0);
							BabyInfoUtil.saveCurBabyId(curInfo.id);
							BabyInfoUtil.saveCurBabyBirthday(curInfo.birthday);

							Bundle bundle = new Bundle();
							BasePostEvent postEvent = new BasePostEvent(DrataViaConstants.EVENTBUS_ADD_CHILD_SUCCESS, bundle);
							EventBus.getDefault().post(postEvent);
						}
						// With no babies at all, both counts show zero.
						if(curInfo == null){
							home_page_left_menu_tag_num_tv.setText(String.valueOf(0));
							home_page_left_menu_collection_num_tv.setText(String.valueOf(0));
						} else {
							home_page_left_menu_tag_num_tv.setText(String.valueOf(curInfo.tagAlbumNums));
							home_page_left_menu_collection_num_tv.setText(String.valueOf(curInfo.choicenessAlbumNums));
						}
						
						baby_header_icon_col_view.show();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(int statuscode, String response) {
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * Child, tag and relation changes and the explicit refresh code all re-run querySideInfo; the
	 * message-flag code only redraws the dot.
	 */
	public void onEvent(BasePostEvent event) {
		switch (event.eventCode) {
		case DrataViaConstants.EVENTBUS_ADD_CHILD_SUCCESS:
		case DrataViaConstants.EVENTBUS_MODIFY_CHILD_SUCCESS:
		case DrataViaConstants.EVENTBUS_ADD_TAG_SUCCESS:
		case DrataViaConstants.EVENTBUS_RELATE_BABY_SUCCESS:
		case DrataViaConstants.EVENTBUS_REFRESH_LEFT_FRAGMENT:
			querySideInfo();
			break;
		case DrataViaConstants.EVENTBUS_UPDATE_NEW_MESSAGE_FLAG:
			// A missing key counts as false. True draws a red circle of size 30; false draws a
			// transparent one of the same size, which hides the dot.
			Boolean haveUnRead = event.bundle.getBoolean("haveUnRead", false);
			if(haveUnRead){
				new_message_flag.setImageBitmap(BitmapHelper.getCircleBitmap(Color.RED, 30));
			}else {
				new_message_flag.setImageBitmap(BitmapHelper.getCircleBitmap(Color.TRANSPARENT, 30));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public String getRelateionShip() {
		return inviteRelationShip;
	}
}
