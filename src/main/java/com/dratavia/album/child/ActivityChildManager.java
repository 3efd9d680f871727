/*
 * Shows the babies returned by the server's baby-list request and lets the user open one, stop
 * following one, or move on to add or scan for a new one. doInitSubViews builds the list with an
 * add-button footer and registers for bus events. doInitData then fills mChildren through
 * startGetBabyList and doAnalyzeDataList, and the inner adapter reads mChildren directly.
 * Confirming the dialog after a long press sends a cancel request; on success the baby is removed
 * locally and an event tells listeners whether it was the last one. Events reporting that a baby
 * was added or related close this screen instead of reloading it.
 */
package com.dratavia.album.child;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.db.tables.ChildInfo;
import com.dratavia.album.dialog.ConfirmDialogBuilder;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.SharedPreferencesHelper;
import com.dratavia.album.zbar.CaptureActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChildManager extends BaseActivity{

	
	private ListView mListView;
	/**
	 * Shared backing list for the adapter: replaced by doAnalyzeDataList and shrunk by
	 * CancelConnect, each time followed by notifyDataSetChanged so the ListView matches it.
	 */
	private ArrayList<ChildInfo> mChildren=new ArrayList<ChildInfo>();
	private ActivityChildManagerAdapter mAdapter;
	
	@Override
	public int doGetContentViewId() {
		return R.layout.activity_child_manager;
	}

	@Override
	public void doInitSubViews(View contentView) {
		TextView title = (TextView) findViewById(R.id.title_tv);
		title.setText(R.string.child_manager_title);
		findViewById(R.id.right_btn).setVisibility(View.INVISIBLE);
		mListView = (ListView) findViewById(R.id.list_child);
		View add_child_btn_view=LayoutInflater.from(mContext).inflate(R.layout.activity_child_manager_add_btn, null);
		// The footer takes the position just after the last baby, which equals
		// mAdapter.getCount(), so the click handlers below can tell it apart by position. It is
		// added before setAdapter, which older Android versions require.
		mListView.addFooterView(add_child_btn_view);
		mAdapter  =new ActivityChildManagerAdapter();
		mListView.setAdapter(mAdapter);
		
		addOnClickListener(R.id.back_btn,R.id.ll_add_baby,R.id.ll_scan_qrcode);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// The add-button footer row sits past the babies and opens nothing itself.
				if (position >= mAdapter.getCount()) {
					return;
				}
				Bundle bundle = new Bundle();
				ChildInfo child = mAdapter.getItem(position);
				// The detail screen receives both the bare id and the whole Serializable
				// ChildInfo.
				bundle.putString("baby_id",child.getBabyId() );
				bundle.putSerializable("child", child);
				ActivityHelper.startActivity(mActivity, ActivityChildDetail.class,bundle);
				
			}
			
		});
	
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning false leaves a long press on the footer unconsumed.
				if (position >= mAdapter.getCount()) {
					return false;
				}
				ChildInfo child = mAdapter.getItem(position);
				showConfigCancelDialog(child);
				return true;
			}
			
		});
		
		// Paired with unregister in onDestroy; onEvent below is the handler this event bus calls
		// for posted BasePostEvent objects.
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void doInitData() {
		startGetBabyList();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.ll_add_baby:
			ActivityHelper.startActivity(mActivity, ActivityChildAdd.class);
			break;
		case R.id.ll_scan_qrcode:
			ActivityHelper.startActivity(mActivity, CaptureActivity.class);
			break;
		}
	}

	public void onEvent(BasePostEvent event){
		switch (event.eventCode) {
		// Adding or relating a baby elsewhere closes this screen, since the list is only loaded
		// once in doInitData.
		case DrataViaConstants.EVENTBUS_RELATE_BABY_SUCCESS:
		case DrataViaConstants.EVENTBUS_ADD_CHILD_SUCCESS:
			mActivity.finish();
		break;

		default:
			break;
		}
	}
	
	private void showConfigCancelDialog(final ChildInfo child){

		
		// The message names the child twice. The positive button only dismisses; the negative
		// button, labelled with btn_ok, is the one that runs CancelConnect.
		new ConfirmDialogBuilder(mContext)
		.setMessage("取消对\""+child.getName()+"\"的关注后,\n你将不能看到\""+child.getName()+"\"的照片")
		.setPositiveButton("不了", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setNegativeButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CancelConnect(child);
			}
		})
		.Create().show();
	}
	
	private void CancelConnect(final ChildInfo child)
	{
		HashMap<String,String> params =new HashMap<String, String>();
		// The request carries only the baby id; the child object is captured so the success
		// callback can remove that same instance.
		params.put("baby_id", child.getBabyId());
		
		HttpRequestUtil.doHttpPostRequest(mContext,"http://api.photo.example/baby/baby/cancelBabyRp",new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), true,new HttpRequestUtil.RequestResponseListener() {
			@Override
			public void success(int statuscode, String response) {	
				
				try {
					JSONObject json  = new JSONObject(response);
					String status = json.getString("status");
					// Only a 200 status changes the list. The msg toast below runs for any parsed
					// reply, but if "msg" is missing, getString throws and the catch skips the
					// toast after any removal already done.
					if(status.equals(HttpRequestUtil.ResponseCode.api_code_200))
					{
						// The instance came from mChildren through getItem, so remove matches it.
						mChildren.remove(child);
						mAdapter.notifyDataSetChanged();
						// Removing the last baby resets the stored current baby id to the default
						// and posts DELETE_LAST_CHILD; any other removal posts DELETE_CHILD, so
						// listeners can tell the two cases apart.
						if(mChildren.size()==0)
						{
							SharedPreferencesHelper.saveStringValue(mContext, DrataViaConstants.PREFERENCE_KEY_BABY_ID, DrataViaConstants.DEFAULT_BABY_ID);
							EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_DELETE_LAST_CHILD));
						}else {
							EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_DELETE_CHILD));
						}

					}
					String msg = json.getString("msg");
					showToast(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void failed(int statuscode, String response) {
				Loger.d("response:::"+response);
			}
		});
	
	
	
	}
	
	private void startGetBabyList() {

		HashMap<String,String> params =new HashMap<String, String>();
		
		// No query values are added; the empty map still goes through buildHttpRequestParams.
		HttpRequestUtil.doHttpGetRequest(mContext,"http://api.photo.example/baby/baby/getUserBabyList",new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), true,new HttpRequestUtil.RequestResponseListener() {
			@Override
			public void success(int statuscode, String response) {	
				
				try {
					JSONObject json  = new JSONObject(response);
					String status = json.getString("status");
					if(status.equals(HttpRequestUtil.ResponseCode.api_code_200))
					{
						doAnalyzeDataList(HttpRequestUtil.getResponseData(response));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void failed(int statuscode, String response) {
				Loger.d("response:::"+response);
			}
		});
	}
	
	 private void doAnalyzeDataList(JSONObject data) {
		 // Clearing first makes a reload replace the list rather than append to it.
		 mChildren.clear();
		 JSONArray list = data.optJSONArray("list");
		 if(list!=null)
		 {
			 for(int i=0;i<list.length();i++)
	            {
	               JSONObject o = null;
				// An entry that is not a JSON object is logged and skipped, leaving o null.
				try {
					o = list.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	               if(o!=null)
	               {
	            	   // optString yields an empty string for a missing key, so these fields are
	            	   // never null from this path.
	            	   String baby_id = o.optString("baby_id");
	            	   String name = o.optString("name");
	            	   String avatar = o.optString("avatar");
	            	   
						ChildInfo item=new ChildInfo();
						item.setBabyId(baby_id);
						item.setName(name);
						item.setAvatar(avatar);
						mChildren.add(item);
	            	
	               }
	            }
		 }
		 // Runs even when "list" is absent, so the screen then shows an empty list.
		 mAdapter.notifyDataSetChanged();
	 }
	 
	 private class ActivityChildManagerAdapter extends BaseAdapter{

			@Override
			public int getCount() {
				return mChildren!=null?mChildren.size():0;
			}

			@Override
			public ChildInfo getItem(int i) {
				return mChildren.get(i);
			}

			@Override
			public long getItemId(int i) {
				// The row id is just the position.
				return i;
			}

			@Override
			public View getView(int i, View view, ViewGroup viewGroup) {
				// On a recycled view the holder stored in its tag replaces this new one.
				ViewHolder holder = new ViewHolder();
				if (view == null) {
					view = LayoutInflater.from(mContext).inflate(
							R.layout.activity_child_manager_item, null);

					holder.icon = (ImageView) view.findViewById(R.id.icom);
					holder.name = (TextView) view.findViewById(R.id.name);
					view.setTag(holder);
				} else {
					holder = (ViewHolder) view.getTag();
				}

				String name = getItem(i).getName();
                if (name != null) {
					holder.name.setText(name);
				}
				
				String icon_path = getItem(i).getAvatar();
                if( icon_path != null)
                {
                	// RGB_565 uses two bytes per pixel instead of four; the loading drawable also
                	// serves as the failure image, and decoded bitmaps stay in the memory cache.
                	DisplayImageOptions options = new DisplayImageOptions.Builder()
                	.showImageOnLoading(BitmapHelper.getLoadingDrawable())
                	.showImageOnFail(BitmapHelper.getLoadingDrawable())
                	.cacheInMemory(true)
                	.bitmapConfig(Bitmap.Config.RGB_565)
                	.considerExifParams(true)
                	.build();
                	
                	ImageLoader.getInstance().displayImage(icon_path, holder.icon, options);
                }
			
				return view;
			}

			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
			}

			class ViewHolder {

				public ImageView icon;
				public TextView name;
			}
		}
}
