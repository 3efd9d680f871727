/*
 * Shows the photos that carry one tag in a two-column pull-to-refresh grid, loading pages from the
 * tag photo list endpoint as the last item comes into view. updateData is guarded by mIsLastPage
 * and mIsRefreshing and stamps each request with mRequestId, so responses to older requests are
 * dropped. doAnalyzeDataList replaces the list for page 1 and appends for later pages. Pull-down
 * and the batch add and remove events all go through refreshData to restart at page 1. Tapping a
 * photo opens the detail screen with the loaded ids, and the right button opens the remove screen
 * for the tag.
 */
package com.dratavia.album.tag;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.photodetail.ActivityPhotoDetail;
import com.dratavia.album.tag.adapter.TagAlbumPhotoAdapter;
import com.dratavia.album.tag.bean.TagAlbumPhotoItem;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTagAlbumPhotoList extends BaseActivity {

    private PullToRefreshGridView gv_photolist;
    private Button right_btn;
    private TagAlbumPhotoAdapter mTagAlbumPhotoAdapter;
    /**
     * Handed to the adapter as is; cleared only when a page-1 response arrives.
     */
    private ArrayList<TagAlbumPhotoItem> mDataList = new ArrayList<>();
    /**
     * Page to request next. "1" makes the next successful response replace mDataList, and "-1"
     * marks the end.
     */
    private String nextPage = "1";
    private String mTagName;
    private RelativeLayout list_empty_view;
    private TextView title_tv;
    private boolean mIsLastPage = false;
    private boolean mIsRefreshing = false;
    /**
     * Numbers the page requests. Only the answer to the latest one is used.
     */
    private int mRequestId = 0;
    AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            Bundle bundle = new Bundle();
            bundle.putString("tag_name", mTagName);
            ActivityHelper.startActivity(mActivity, ActivityTagAlbumPhotoRemove.class, bundle);
            return false;
        }
    };
    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Passes the ids of all loaded photos, the tapped position, the current nextPage and
            // the tag name to the detail screen.
            ArrayList<String> ids = new ArrayList<>();
            for (int i = 0; i < mDataList.size(); i++) {
                ids.add(mDataList.get(i).image_id);
            }
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("ids", ids);
            bundle.putInt("position", position);
            bundle.putString("nextPage", nextPage);
            bundle.putString("tagName", mTagName);
            bundle.putString("typeAlbum", ActivityPhotoDetail.TYPE_TAG_ALBUM);
            ActivityHelper.startActivity(mActivity, ActivityPhotoDetail.class, bundle);
        }
    };

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_tag_album_photo_list;
    }

    @Override
    public void doInitSubViews(View view) {
        setPageTitle();
        queryViewById(R.id.back_btn, true);
        gv_photolist = queryViewById(R.id.gv_photolist);
        right_btn = queryViewById(R.id.right_btn, true);
        right_btn.setBackgroundResource(R.drawable.album_button_edit);
        list_empty_view = queryViewById(R.id.list_empty_view);
        list_empty_view.setVisibility(View.GONE);
        // Registered here and unregistered in onDestroy. EVENTBUS_BATCH_REMOVE_TAG_PHOTO and
        // EVENTBUS_BATCH_ADD_TAG_PHOTO trigger a reload from the first page.
        EventBus.getDefault().register(this);
    }

    @Override
    public void doInitData() {
        mTagAlbumPhotoAdapter = new TagAlbumPhotoAdapter(mContext, mDataList);
        gv_photolist.setAdapter(mTagAlbumPhotoAdapter);
        mTagAlbumPhotoAdapter.notifyDataSetChanged();
        gv_photolist.setLongClickable(false);
        gv_photolist.getRefreshableView().setOnItemClickListener(mOnItemClickListener);
        gv_photolist.getRefreshableView().setNumColumns(2);
        // Pull-down restarts paging from page 1. Pull-up does nothing; later pages come from
        // onLastItemVisible instead.
        gv_photolist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                refreshData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {

            }
        });
        gv_photolist.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                updateData();
            }
        });
        // First load; mTagName was already set by setPageTitle in doInitSubViews.
        updateData();
    }

    /**
     * ActivityTagAlbumPhotoAdd posts EVENTBUS_BATCH_ADD_TAG_PHOTO after a batch tag. Both codes
     * reset paging and reload.
     */
    public void onEvent(BasePostEvent event) {
        // Any other event code is ignored.
        switch (event.eventCode) {
            case DrataViaConstants.EVENTBUS_BATCH_REMOVE_TAG_PHOTO:
            case DrataViaConstants.EVENTBUS_BATCH_ADD_TAG_PHOTO:
                refreshData();
                break;
        }
    }

    /**
     * Resets paging so the next response replaces the list instead of appending to it. A load
     * already in flight is dropped, so the reload starts at once.
     */
    void refreshData() {
        nextPage = "1";
        mIsLastPage = false;
        mIsRefreshing = false;
        updateData();
    }

    protected void updateData() {
        if (!mIsLastPage && !mIsRefreshing) {

            HashMap<String, String> params = new HashMap<>();
            params.put("page", nextPage);
            params.put("tag", mTagName);
            params.put("baby_id", BabyInfoUtil.getCurBabyId());
            // Each request gets a new number. refreshData clears mIsRefreshing and starts another
            // request, which makes every older callback return early on the checks below.
            final int requestId = ++mRequestId;
            // Set before the request, so a cached answer given at once clears it.
            mIsRefreshing = true;
            HttpRequestUtil.doHttpGetRequest(mContext, "http://api.photo.example/tag/tag/tagPhotoList", new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), new HttpRequestUtil.RequestResponseListener() {
                @Override
                public void success(int statuscode, String response) {
                    if (requestId != mRequestId) {
                        return;
                    }
                    // On an empty body or a non-200 code the refresh state ends and nextPage is
                    // kept, so reaching the last item retries the same page.
                    if (!StringHelper.isEmpty(response)) {
                        if (HttpRequestUtil.getResponseCode(response).equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                            doAnalyzeDataList(HttpRequestUtil.getResponseData(response));
                        } else {
                            mIsRefreshing = false;
                            gv_photolist.onRefreshComplete();
                            showToast(HttpRequestUtil.getResponseErrorMsg(response));
                        }
                    } else {
                        mIsRefreshing = false;
                        gv_photolist.onRefreshComplete();
                    }
                }

                @Override
                public void failed(int statuscode, String response) {
                    if (requestId != mRequestId) {
                        return;
                    }
                    Loger.d("response:::" + response);
                    mIsRefreshing = false;
                    gv_photolist.onRefreshComplete();
                    showToast(response);
                }
            });
        } else {
            // No request is made while loading or after the last page, but onRefreshComplete is
            // still called so the refresh state ends.
            gv_photolist.onRefreshComplete();
        }

    }

    /**
     * nextPage still holds the page that was requested, so checking it for "1" tells a first page
     * from a later one. Example: after refreshData, the answer to page 1 clears mDataList before
     * adding, while the answer to page 2 is appended. If photoList is absent, the list, empty view
     * and adapter are left as they were, but paging still advances.
     */
    void doAnalyzeDataList(JSONObject data) {

        JSONArray list = data.optJSONArray("photoList");
        if (list != null) {
            if (nextPage.equals("1")) {
                mDataList.clear();
            }

            for (int i = 0; i < list.length(); i++) {
                JSONObject o = null;
                try {
                    o = list.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (o != null) {
                    String id = o.optString("photo_id");
                    String url = o.optString("photo");
                    String is_praise = o.optString("is_praise");
                    TagAlbumPhotoItem item = new TagAlbumPhotoItem();
                    item.image_id = id;
                    item.image_url = url;
                    // is_praise is true only for the string "1".
                    item.is_praise = is_praise.equals("1");
                    mDataList.add(item);
                }
            }
            // The empty view shows only when no photos are loaded at all, e.g. a page-1 response
            // with an empty array.
            if (mDataList.size() > 0) {
                list_empty_view.setVisibility(View.GONE);
            } else {
                list_empty_view.setVisibility(View.VISIBLE);
            }
            mTagAlbumPhotoAdapter.notifyDataSetChanged();
        }
        // A missing nextPage gives an empty string, which neither equals "-1" nor counts as page
        // 1.
        nextPage = data.optString("nextPage");
        gv_photolist.onRefreshComplete();
        mIsRefreshing = false;
        if (nextPage.equals("-1")) {
            mIsLastPage = true;
        }
    }

    /**
     * The title is the tag name from the intent, and the same name is sent as tag in each request;
     * without extras it stays null.
     */
    void setPageTitle() {
        title_tv = queryViewById(R.id.title_tv);
        if (null != getIntent()) {
            Bundle bundle = getIntent().getExtras();
            if (null != bundle) {
                mTagName = bundle.getString("tag_name", "");
            }
        }
        title_tv.setText(mTagName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            // Opens the remove screen with this tag name.
            case R.id.right_btn:
                Bundle bundle = new Bundle();
                bundle.putString("tag_name", mTagName);
                ActivityHelper.startActivity(mActivity, ActivityTagAlbumPhotoRemove.class, bundle);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the subscription made in doInitSubViews, so events stop reaching this screen
        // once it is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
