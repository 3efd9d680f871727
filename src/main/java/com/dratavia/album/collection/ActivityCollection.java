/*
 * Lists the current baby's collected photos in a pull-to-refresh grid, loading them one server
 * page at a time. doGetData requests nextPage, and doAnalyzeDataList appends the returned items,
 * stores the next page marker and clears the busy flag. The last-item listener calls doGetData
 * again to load further pages. A pull-down, a photo deletion event or a collection change event
 * each go through forceUpdate, which resets paging to page 1. mIsLastPage, mIsRefreshing and
 * mRequestId together decide whether a new request may start and which response is applied.
 */
package com.dratavia.album.collection;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.collection.bean.CollectionItem;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.photodetail.ActivityPhotoDetail;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.widget.pullrefresh.PullToRefreshBase;
import com.dratavia.album.widget.pullrefresh.PullToRefreshGridView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCollection extends BaseActivity{

	private Button right_btn;
	private TextView title_tv;
	private LinearLayout none_view;
	private PullToRefreshGridView grid_view;
	
	/**
	 * The adapter is given this same list, so changes to it appear in the grid once
	 * notifyDataSetChanged is called.
	 */
	private List<CollectionItem> mDatalist = new ArrayList<CollectionItem>();
	private CollectionAdapter mCollectionAdapter;
	/**
	 * This is the page value sent with the next request, and the server's nextPage value replaces
	 * it after each page.
	 */
	private String nextPage = "1";// 第一次默认为1
	private boolean mIsLastPage = false;
	/**
	 * True while a page request is outstanding. doGetData will not start another request until
	 * this is cleared.
	 */
	private boolean mIsRefreshing = false;
	/**
	 * Numbers the page requests. Only the answer to the latest one is used.
	 */
	private int mRequestId = 0;
	
	@Override
	public int doGetContentViewId() {
		return R.layout.activity_collection;
	}

	@Override
	public void doInitSubViews(View view) {
		title_tv = (TextView)findViewById(R.id.title_tv);
		title_tv.setText(R.string.collection_title);
		
		right_btn = (Button)findViewById(R.id.right_btn);
		right_btn.setVisibility(View.INVISIBLE);
		
		none_view = (LinearLayout)findViewById(R.id.none_view);
		grid_view = (PullToRefreshGridView)findViewById(R.id.grid_view);
		
		this.addOnClickListener(R.id.back_btn);
	}

	@Override
	public void doInitData() {
		mCollectionAdapter = new CollectionAdapter(mContext,mDatalist);
		grid_view.setAdapter(mCollectionAdapter);
		grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Passes the ids of all items loaded so far, not just the tapped one, along with
				// the tapped position and the current nextPage.
				ArrayList<String> ids = new ArrayList<String>();
				for (int i = 0; i < mDatalist.size(); i++) {
					ids.add(mDatalist.get(i).getId());
				}
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("ids", ids);
				bundle.putInt("position", position);
				bundle.putString("nextPage", nextPage);
				bundle.putString("typeAlbum",
						ActivityPhotoDetail.TYPE_COLLECTION_ALBUM);
				ActivityHelper.startActivity(mActivity,
						ActivityPhotoDetail.class, bundle);
			}
		});
		grid_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				forceUpdate();
			}

			// Pull-up does nothing here, because further pages load through the last-item-visible
			// listener.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			}
		});
		grid_view.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
			@Override
			public void onLastItemVisible() {
				doGetData();
			}
		});
		
		// Pairs with the unregister in onDestroy. Without that unregister, the bus would keep
		// delivering onEvent to a finished activity.
		EventBus.getDefault().register(this);
		doGetData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		}
	}
	
	/**
	 * Called by EventBus through its onEvent naming convention. EVENTBUS_PHOTO_DELETED and
	 * EVENTBUS_ADD_OR_REMOVE_COLLECTION both trigger a full reload.
	 */
	public void onEvent(BasePostEvent event){
		switch (event.eventCode) {
		case DrataViaConstants.EVENTBUS_PHOTO_DELETED:
			event.bundle.getBoolean("deleteAll", false);
			forceUpdate();
			break;
		case DrataViaConstants.EVENTBUS_ADD_OR_REMOVE_COLLECTION:
			forceUpdate();
			break;
		}
	}
	
	/**
	 * Restarts paging from page 1 and drops the loaded items before fetching again. A page still
	 * loading is dropped too, so the reload starts at once.
	 */
	private void forceUpdate() {
		nextPage = "1";
		mIsLastPage = false;
		mIsRefreshing = false;
		// Clearing the list and notifying the adapter empties the grid immediately, before the
		// reload answers.
		mDatalist.clear();
		mCollectionAdapter.notifyDataSetChanged();
		doGetData();
	}
	
	void doGetData(){
		// Either flag only ends the refresh animation without sending a request. For example,
		// scrolling to the end after nextPage came back as "-1" just stops the spinner.
		if(mIsLastPage || mIsRefreshing){
			grid_view.onRefreshComplete();
			return;
		}
		HashMap<String,String> params = new HashMap<String, String>();
		params.put("page", ""+nextPage);
		params.put("baby_id", BabyInfoUtil.getCurBabyId());
		// Each call takes a new id, and both callbacks ignore a response whose captured id no
		// longer equals mRequestId. For example, request 3 answering after forceUpdate has started
		// request 4 is dropped.
		final int requestId = ++mRequestId;
		// Marks a request as running, before a cached answer can arrive. It is cleared when a
		// response is handled.
		mIsRefreshing = true;
		HttpRequestUtil.doHttpGetRequest(mContext, "http://api.album.example/album/album/choicenessPhotoList",
				new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), new HttpRequestUtil.RequestResponseListener() {
					@Override
					public void success(int statuscode, String response) {
						if (requestId != mRequestId) {
							return;
						}
						if(!StringHelper.isEmpty(response)){
							// Only a 200 code in the body counts as success, and doAnalyzeDataList
							// then also clears mIsRefreshing.
							if(HttpRequestUtil.getResponseCode(response).equals(HttpRequestUtil.ResponseCode.api_code_200)){
								JSONObject data = HttpRequestUtil.getResponseData(response);
								doAnalyzeDataList(data);
							}
							else{
								showToast(HttpRequestUtil.getResponseErrorMsg(response));
								mIsRefreshing = false;
								grid_view.onRefreshComplete();
							}
						} else {
							// An empty body adds no items but still frees the flag, so the next
							// scroll to the end can try again.
							mIsRefreshing = false;
							grid_view.onRefreshComplete();
						}
					}

					@Override
					public void failed(int statuscode, String response) {
						if (requestId != mRequestId) {
							return;
						}
						Loger.d("response:::"+response);
						showToast(response);
						mIsRefreshing = false;
						grid_view.onRefreshComplete();
					}
				});
	}
	
	void doAnalyzeDataList(JSONObject data){
		// If the list array is missing, the items and empty view are left as they are, but
		// nextPage is still updated below.
		JSONArray list = data.optJSONArray("list");
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = null;
					try {
						// An entry that is not a JSON object is logged and skipped, so a page can
						// add fewer items than its array holds.
						o = list.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				if(o != null){
					String id = o.optString("id");
					String photo = o.optString("photo");
					String is_praise = o.optString("is_praise");
					CollectionItem item = new CollectionItem();
					item.setId(id);
					item.setPhoto(photo);
					item.setIs_praise(is_praise);
					mDatalist.add(item);
				}
			}
			if(mDatalist.size() > 0){//刷新不出数据再显示空白试图
				none_view.setVisibility(View.GONE);
			}else{
				none_view.setVisibility(View.VISIBLE);
			}
			mCollectionAdapter.notifyDataSetChanged();
		}
		// The response's nextPage becomes the next request's page, for example "2" after page 1,
		// while "-1" or "0" marks the end below.
		nextPage = data.optString("nextPage");
		grid_view.onRefreshComplete();
		mIsRefreshing = false;
		if (nextPage.equals("-1") || nextPage.equals("0")) {
			//说明已经加载全部
			mIsLastPage = true;
		}
	}
}
