/*
 * Lets the user pick a relationship to the current baby in one of two modes set by intent extras.
 * Without "isInvited" it lists ten default relations plus the relation passed in; picking one
 * posts it on the event bus and closes the screen. With "isInvited" it loads the baby's relation
 * list from the server, and picking one not yet joined logs an analytics event and opens the
 * invite-pattern screen. A custom-entry footer opens a free-text relation screen, whose finish
 * event also closes this one. When opened with "connectbaby", destroying the screen posts a close
 * event.
 */
package com.dratavia.album.child;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.child.bean.RelationItem;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.main.ActivityInviteFamilySelectPattern;
import com.dratavia.album.popupwindow.PtInvitePopupWindow;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.DisplayHelper;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.SharedPreferencesHelper;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.UmengTouchEvent;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChildSelectRelation extends BaseActivity implements PtInvitePopupWindow.PopupClickListener {
	
	private TextView title_tv;
	private Button right_btn;
	private ListView list_view;
	
	/**
	 * Filled by initChildAddDefaultDataList in select mode or by doAnalyzeDataList in invite mode,
	 * then handed to the adapter in initListView.
	 */
	private ArrayList<RelationItem> mDatalist=new ArrayList<RelationItem>();
	private ActivityChildSelectRelationAdapter mAdapter;
	/**
	 * Set on each item click and reset to an empty string when the custom footer is built; read by
	 * doUmengEvent, goToInviteFamilySelectPattern and getRelateionShip.
	 */
	private String mInviteRelationShip;
	/**
	 * Defaults to an empty string so addCustomRelationItem adds nothing when no relation extra is
	 * passed.
	 */
	private String bundleRelation = "";

	private boolean isInvited = false;
	private boolean mConnectbaby = false;
	private PopupWindow popupwindow;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		
		default:
			break;
		}
	};

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_child_select_relation;
	}

	@Override
	public void doInitSubViews(View contentView) {
		
		title_tv = (TextView) findViewById(R.id.title_tv);
		right_btn = (Button) findViewById(R.id.right_btn);
		right_btn.setVisibility(View.INVISIBLE);
		
		list_view=(ListView) findViewById(R.id.list_view);
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i,	long l) {
				// The ListView wraps mAdapter with headers and footers, so the wrapping adapter's
				// getItem is used to map position i, which counts the header, to the right item.
				RelationItem item = (RelationItem) adapterView.getAdapter().getItem(i);
				mInviteRelationShip = item.getName();
				Loger.d( "invite relation :" + mInviteRelationShip);
				if (isInvited) {
					// In invite mode an rp_status of "1" means this relative has already joined,
					// so only a toast is shown.
					if ("1".equals(item.getRp_status())) {
						showToast("这位亲属已经加入宝宝亲属大军");
					} else {
						doUmengEvent();
						goToInviteFamilySelectPattern();
					}
				} else {
					// The caller gets the choice through the EVENTBUS_FINISH_RELATION_SELECT
					// event, which is posted before the screen closes.
					PostRelation(mInviteRelationShip);
					mActivity.finish();
				}
			
			}
		});

		addOnClickListener(R.id.back_btn);
		
		initTransparentView();
		EventBus.getDefault().register(this);
	}

	@Override
	public void doInitData() {
		Bundle receiveBundle = getIntent().getExtras();
		if(receiveBundle != null ){
			// Missing extras keep the defaults: no relation and select mode.
			bundleRelation = receiveBundle.getString("relation", "");
            isInvited = receiveBundle.getBoolean("isInvited", false);
            mConnectbaby = receiveBundle.getBoolean("connectbaby", false);

        }
		if(isInvited){
			title_tv.setText("邀请家人");
			init_invitation_tip();
			// In invite mode the list and its header and footers are built only after the server
			// replies.
			getInvitationShipData();
		}else {
			title_tv.setText(R.string.child_reation_select_title);
			// Defaults must be in mDatalist before initListView, so that addCustomRelationItem can
			// match the passed relation against them.
			initChildAddDefaultDataList();
			initListView();
			queryViewById(R.id.invitation_tip).setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	private void init_invitation_tip(){
		// The tip shows until its close button is tapped once, which stores false under the same
		// key.
		if(SharedPreferencesHelper.readBooleanValue(mContext, "invitation_tip", true)){
			queryViewById(R.id.invitation_tip).setVisibility(View.VISIBLE);
			((TextView)queryViewById(R.id.invitation_tip_msg)).setText("邀请家人一起见证"+BabyInfoUtil.getCurBabyName()+"的成长吧");
			queryViewById(R.id.invitation_tip_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					queryViewById(R.id.invitation_tip).setVisibility(View.GONE);
					SharedPreferencesHelper.saveBooleanValue(mContext,"invitation_tip",false);
				}
			});
		}else{
			queryViewById(R.id.invitation_tip).setVisibility(View.GONE);
		}
	}

	private void PostRelation(String relation){
		
		Bundle bundle=new Bundle();
		bundle.putString("relation",relation);
		EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_FINISH_RELATION_SELECT,bundle));
	}

	public void onEvent(BasePostEvent event){
		switch (event.eventCode) {
		case DrataViaConstants.EVENTBUS_RELATE_BABY_SUCCESS:
		case DrataViaConstants.EVENTBUS_FINISH_CUSTOM_RELATION_INPUT:
			finish();
			break;
		default:
			break;
		}
	}
	
	private void initChildAddDefaultDataList()
	{
		// Each tag maps to a string resource through getNameIdByTag, so the row names follow the
		// app's locale while the tag stays fixed.
		String[] defaultRelationTag = {RelationItem.Tag.MATHER,RelationItem.Tag.FATHER,
				RelationItem.Tag.YEYE,RelationItem.Tag.NAINAI,RelationItem.Tag.WAIGONG,RelationItem.Tag.WAIPO,RelationItem.Tag.AYI,
		        RelationItem.Tag.SHUSHU,RelationItem.Tag.GUGU,RelationItem.Tag.JIUJIU};
	     for(int i=0;i<defaultRelationTag.length;i++)
	     {
	        RelationItem item=new RelationItem();
	        String tag=defaultRelationTag[i];
	        item.setName(getString(RelationItem.Tag.getNameIdByTag(tag)));
	        item.setTag(tag);
			mDatalist.add(item);
	     }
	}
	
	 private void initListView()
	 {
		// From top to bottom the rows are a spacer header, the items, a spacer footer, the
		// custom-entry footer and a closing spacer footer.
		list_view.addHeaderView(initTransparentView());
		if( !isInvited){
			addCustomRelationItem();
		}
		list_view.addFooterView(initTransparentView());
		addCustomRelationFooterView();
		list_view.addFooterView(initTransparentView());
		mAdapter = new ActivityChildSelectRelationAdapter(mContext,mDatalist,isInvited);	 
		list_view.setAdapter(mAdapter);
	 }

	 void doUmengEvent(){
		 String uMengKey = UmengTouchEvent.INVITE_FRIEND;
         // The mother and father labels get their own keys, both grandmother labels share one key,
         // both grandfather labels share another, and any other label, including a custom one,
         // keeps INVITE_FRIEND.
         if(mInviteRelationShip.equals("妈妈")){
			 uMengKey = UmengTouchEvent.INVITE_MOTHER;
		 }else if(mInviteRelationShip.equals("爸爸")){
			 uMengKey = UmengTouchEvent.INVITE_FATHER;
		 }else if(mInviteRelationShip.equals("外婆")||mInviteRelationShip.equals("奶奶")){
			 uMengKey = UmengTouchEvent.INVITE_GRANDMOTHER;
		 }else if(mInviteRelationShip.equals("外公")||mInviteRelationShip.equals("爷爷")){
			 uMengKey = UmengTouchEvent.INVITE_GRANDFATHER;
		 }
		 MobclickAgent.onEvent(mContext,uMengKey);
	 }

	 /**
	  * 显示邀请方式
	  */
	 private void showPopupView(View v,String name){
		 // Works as a toggle: a visible popup is dismissed and dropped, otherwise a new one is
		 // shown at the bottom of v's window with this activity as its listener.
		 if (popupwindow != null && popupwindow.isShowing()) {
			 popupwindow.dismiss();
			 popupwindow = null;
		 } else {
			 popupwindow = PtInvitePopupWindow.Create(mActivity,name,this);
			 popupwindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		 }
	 }

	 void getInvitationShipData(){
		 HashMap<String,String> param = new HashMap<String, String>();
		 param.put("baby_id",BabyInfoUtil.getCurBabyId());
		 HttpRequestUtil.doHttpGetRequest(mContext, "http://api.photo.example/baby/baby/getInvitationRpList", new RequestParams(HttpRequestUtil.buildHttpRequestParams(param)), true, new HttpRequestUtil.RequestResponseListener() {
			 @Override
			 public void success(int statuscode, String response) {
				 // An empty reply is ignored silently; a non-200 reply shows the server's error
				 // message.
				 if (!StringHelper.isEmpty(response)) {
					 if(HttpRequestUtil.getResponseCode(response).equals(HttpRequestUtil.ResponseCode.api_code_200)){
						 doAnalyzeDataList(HttpRequestUtil.getResponseData(response));
					 }else{
						 showToast(HttpRequestUtil.getResponseErrorMsg(response));
					 }
				 }
			 }
			 @Override
			 public void failed(int statuscode, String response) {
				 Loger.d("response:::"+response);
				 showToast(response);
             }
		 });
	 }

	 void doAnalyzeDataList(JSONObject data){
		 // Entries are appended with their id, tag and rp_status. initListView runs only when
		 // "rp_list" is present, so without it no adapter is set.
		 JSONArray list = data.optJSONArray("rp_list");
		 if(list!=null)
		 {
			 for(int i=0;i<list.length();i++)
			 {
				 JSONObject o = null;
				 try {
					 o = list.getJSONObject(i);
				 } catch (JSONException e) {
					 e.printStackTrace();
				 }
				 if(o!=null)
				 {
					 String id = o.optString("id");
					 String name = o.optString("name");
					 String tag = o.optString("tag");
					 String rp_status = o.optString("rp_status");

					 RelationItem item=new RelationItem();
					 item.setId(id);
					 item.setName(name);
					 item.setTag(tag);
					 item.setRp_status(rp_status);
					 mDatalist.add(item);
				 }
			 }
			 initListView();
		 }
	 }

	 private void addCustomRelationItem(){
		 // If the passed relation equals a listed name, that row is marked "1". Otherwise, for
		 // example with a custom label, a new row marked "1" is appended after the ten defaults.
		 if( ! StringHelper.isEmpty(bundleRelation)){

			 boolean isCustom  = true;
			 
			 for(int i = 0 ; i < mDatalist.size();i++){

				 RelationItem item =  mDatalist.get(i);
                 if(bundleRelation.equals(item.getName())){
					 //已在列表中的关系，标记为选中
					 item.setRp_status("1");
					 isCustom = false;
					 break;
				 }
			 }
			 
			 if(isCustom){
				 //自定义
				 RelationItem item=new RelationItem();
				 item.setName(bundleRelation);
				 item.setRp_status("1");
				 mDatalist.add(item);
			 }
		 }
	 }

	 private ImageView initTransparentView(){
		 ImageView transparentView  = new ImageView(mContext);
         // A 20dp full-width spacer, converted to pixels for the list's layout params.
         AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,  DisplayHelper.dipTopx(20));
         transparentView.setLayoutParams(lp);
		 transparentView.setBackgroundColor(getResources().getColor(R.color.background));
		 // The empty listener makes the spacer consume taps, so they never reach the item click
		 // handler.
		 transparentView.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View view) {

			 }
		 });
		 return transparentView;
	 }

	 private void addCustomRelationFooterView(){
		 View convertView= LayoutInflater.from(mContext).inflate(R.layout.activity_child_select_relation_custom, null);
		 list_view.addFooterView(convertView);

		 ImageView icon= (ImageView) convertView.findViewById(R.id.icom);
		 EditText name= (EditText) convertView.findViewById(R.id.name);
		 Button btn = (Button) convertView.findViewById(R.id.done);
		 // Only ACTION_UP opens the custom relation screen, passing the current mode. Returning
		 // true for every event consumes the touch, so the row's item click never fires.
		 View.OnTouchListener listener = new View.OnTouchListener() {
			 @Override
			 public boolean onTouch(View v, MotionEvent event) {
				 if(event.getAction() == MotionEvent.ACTION_UP)
				 {
					 Bundle bundle=new Bundle();
					 bundle.putBoolean("isInvited",isInvited);
					 ActivityHelper.startActivity(mActivity, ActivityInputCustomRelationShip.class,bundle);
				 }
				 return true;
			 }
		 };

		 // The footer is built during initListView, so any earlier choice is cleared here.
		 mInviteRelationShip ="";
		 btn.setVisibility(View.INVISIBLE);
		 name.setText("自定义...");
		 name.setTextColor(getResources().getColor(R.color.text_color_dark_c8c8c8));
		 // The EditText acts only as a label: it cannot take focus from touch, so no keyboard
		 // opens.
		 name.setFocusableInTouchMode(false);
		 name.setOnTouchListener(listener);
		 convertView.setOnTouchListener(listener);
	 }

	 @Override
	 public String getRelateionShip() {
		 // Called by the invite popup to read the relation picked last.
		 return mInviteRelationShip;
	 }

	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
		 EventBus.getDefault().unregister(this);
		 // 关联宝宝时关系选择页已关闭, 未选关系的关联任务就此结束
		 if (mConnectbaby) {
			 EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_CLOSE_RELATION_SELECT));
		 }
	 }

	 private void goToInviteFamilySelectPattern(){
		 Bundle bundle=new Bundle();
		 // The invite-pattern screen receives the picked relation name.
		 bundle.putString("relation",mInviteRelationShip);
		 ActivityHelper.startActivity(mActivity, ActivityInviteFamilySelectPattern.class,bundle);
	 }
}
