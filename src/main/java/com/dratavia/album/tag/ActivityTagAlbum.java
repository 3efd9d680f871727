/*
 * Shows the user's tag albums in a two-column pull-to-refresh grid, loaded page by page from the
 * server, with an ADD_TAG entry kept as the last item. doInitData creates the adapter and loads
 * the first page; seeing the last item loads the next page, and a pull-down restarts from page 1;
 * these paths share nextPage, mIsLastPage, mIsRefreshing and mRequestId. Tapping a normal album
 * opens its photo list, or the add-photo screen when its count is 0; tapping the add entry or the
 * empty view opens a dialog that sends a new tag to the server. EventBus events either reload
 * everything or change one album's count and cover in place.
 */
package com.dratavia.album.tag;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.dialog.DialogBuilderFactory;
import com.dratavia.album.dialog.ImportDialogBuilder;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.tag.adapter.TagAblumAdapter;
import com.dratavia.album.tag.bean.TagAlbumItem;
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

public class ActivityTagAlbum extends BaseActivity {
    private PullToRefreshGridView gv_album;
    private View list_empty_view;

    private TextView title_tv;
    private Button right_btn;

    /**
     * Backs the adapter; after a page-1 load its last element is the ADD_TAG entry, and every
     * album is inserted just before it.
     */
    private List<TagAlbumItem> mDatalist = new ArrayList<TagAlbumItem>();
    private TagAblumAdapter mTagAblumAdapter;

    /**
     * Page to ask for next, as given by the server: "1" makes the next answer replace the list,
     * and "-1" marks the end.
     */
    private String nextPage = "1";
    /**
     * Once true, doGetData sends nothing and only ends the refresh indicator, until refreshData
     * clears it.
     */
    private boolean mIsLastPage = false;
    /**
     * Set once a request is sent and cleared when its answer is handled, so repeated last-item
     * callbacks start no second load meanwhile.
     */
    private boolean mIsRefreshing = false;
    /**
     * Numbers the page requests. Only the answer to the latest one is used.
     */
    private int mRequestId = 0;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_tag_album;
    }

    @Override
    public void doInitSubViews(View view) {
        setPageTitle();
        queryViewById(R.id.back_btn, true);
        gv_album = this.queryViewById(R.id.gv_album);
        list_empty_view = queryViewById(R.id.list_empty_view);

        gv_album.setOnItemClickListener(onItemClickListener);
        gv_album.getRefreshableView().setOnItemClickListener(onItemClickListener);
        gv_album.getRefreshableView().setNumColumns(2);
        gv_album.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                refreshData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
            }
        });
        gv_album.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                Loger.d("lastitemvisible");
                doGetData();
            }
        });
        // Runs on every layout pass, but acts only while the adapter's item width is still 0: it
        // takes the width of the first laid-out cell and redraws, so the width is measured from
        // the real two-column layout.
        gv_album.getRefreshableView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {//计算 item宽
                if (gv_album.getRefreshableView().getChildAt(0) != null && mTagAblumAdapter.getItemWidth() == 0) {
                    int tmpWidth = gv_album.getRefreshableView().getChildAt(0).getWidth();
                    mTagAblumAdapter.setItemWidth(tmpWidth);
                    mTagAblumAdapter.notifyDataSetChanged();
                }
            }
        });

        list_empty_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImportDialog();
            }
        });

        EventBus.getDefault().register(this);
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // The tapped position indexes mDatalist directly, so the last cell is the ADD_TAG
            // entry and goes to the dialog.
            TagAlbumItem itemdata = mDatalist.get(position);
            if (itemdata.Type == TagAlbumItem.DataType.NORMAL) {
                Bundle bundle = new Bundle();
                bundle.putString("tag_name", mDatalist.get(position).album_name);
                bundle.putString("tag_id", mDatalist.get(position).tag_id);
                // The count string is parsed as an integer: "3" opens the photo list, while "0",
                // as set on a freshly added tag, opens the add-photo screen.
                ActivityHelper.startActivity(mActivity, Integer.valueOf(itemdata.count)>0 ? ActivityTagAlbumPhotoList.class : ActivityTagAlbumPhotoAdd.class, bundle);
            } else {
                showImportDialog();
            }
        }
    };

    void showImportDialog() {
        ImportDialogBuilder alert = new DialogBuilderFactory<ImportDialogBuilder>(mContext, DialogBuilderFactory.DialogType.IMPORT).Builder();
        // The btn_ok label is placed on the negative button and btn_cancle on the positive one, so
        // negativeOnClick in mAddTagDialogListener is the path that adds a tag.
        alert.setDialogButtonOnClickListener(mAddTagDialogListener).setMessage("添加新标签").setNegativeButton(R.string.btn_ok).setPositiveButton(R.string.btn_cancle).Create().show();
    }

    /**
     * On code 200 it opens the add-photo screen for the new tag, shows a local item at once and
     * posts the event that reloads the list. Any other code shows the server's error message, and
     * an empty response does nothing.
     */
    void doAddTag(final String tagText) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tag", tagText);
        HttpRequestUtil.doHttpPostRequest(mContext, "http://api.album.example/tag/tag/addUserTag", new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)),
                new HttpRequestUtil.RequestResponseListener() {
                    @Override
                    public void success(int statuscode, String response) {
                        if (!StringHelper.isEmpty(response)) {
                            if (HttpRequestUtil.getResponseCode(response).equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("tag_name", tagText);
                                ActivityHelper.startActivity(mActivity, ActivityTagAlbumPhotoAdd.class, bundle);
                                // The local item gets no tag_id. It stands in until the reload
                                // started by EVENTBUS_DELETE_OR_ADD_TAG_SUCCESS rebuilds the list.
                                TagAlbumItem item = new TagAlbumItem();
                                item.album_name = tagText;
                                item.count = "0";
                                item.Type = TagAlbumItem.DataType.NORMAL;
                                // Inserted before the last element, which after any page-1 load is
                                // the ADD_TAG entry, so the add cell stays at the end.
                                mDatalist.add(mDatalist.size() - 1, item);
                                mTagAblumAdapter.notifyDataSetChanged();
                                // This activity is itself subscribed, and its onEvent answers it
                                // with refreshData, reloading from page 1.
                                EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_DELETE_OR_ADD_TAG_SUCCESS));
                            } else {
                                showToast(HttpRequestUtil.getResponseErrorMsg(response));
                            }
                        }
                    }

                    @Override
                    public void failed(int statuscode, String response) {
                        Loger.d("response:::" + response);
                        showToast(response);
                    }
                });
    }

    ImportDialogBuilder.DialogButtonOnClickListener mAddTagDialogListener = new ImportDialogBuilder.DialogButtonOnClickListener() {
        @Override
        public void positiveOnClick(Dialog dialog, String text) {
            dialog.dismiss();
        }

        @Override
        public void negativeOnClick(Dialog dialog, String text) {
            dialog.dismiss();
            // Empty text is ignored, so no request is sent.
            if (!StringHelper.isEmpty(text)) {
                doAddTag(text);
            }
        }
    };

    void setPageTitle() {
        title_tv = this.queryViewById(R.id.title_tv);
        title_tv.setText(R.string.page_title_tag_album);

        right_btn = this.queryViewById(R.id.right_btn, true);
        right_btn.setBackgroundResource(R.drawable.tag_button_tag);
    }

    @Override
    public void doInitData() {
        // The adapter wraps mDatalist itself, so each later change to the list shows after
        // notifyDataSetChanged.
        mTagAblumAdapter = new TagAblumAdapter(mContext, mDatalist);
        gv_album.setAdapter(mTagAblumAdapter);
        doGetData();
    }

    /**
     * Resets the list to just the ADD_TAG entry; doAnalyzeDataList calls it only when a page-1
     * answer carries a list.
     */
    void initData() {
        mDatalist.clear();
        TagAlbumItem item = new TagAlbumItem();
        item.Type = TagAlbumItem.DataType.ADD_TAG;
        mDatalist.add(item);
    }

    /**
     * Resetting mIsLastPage lets a pull-down reload after the last page was reached. A page still
     * loading is dropped, so the reload starts at once.
     */
    void refreshData() {
        nextPage = "1";
        mIsLastPage = false;
        mIsRefreshing = false;
        doGetData();
    }

    void doGetData() {
        // Blocks a second load while one is in flight, and any load after the last page.
        if (!mIsLastPage && !mIsRefreshing) {
            Loger.d("next page:" + nextPage);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("page", nextPage);
            params.put("baby_id", BabyInfoUtil.getCurBabyId());
            // Each request captures its own number. Example: page 2 goes out as request 3, then a
            // pull-down sends request 4; when request 3's answer arrives it returns early and
            // changes nothing.
            final int requestId = ++mRequestId;
            // Set before the request, so a cached answer given at once clears it.
            mIsRefreshing = true;
            HttpRequestUtil.doHttpGetRequest(mContext, "http://api.album.example/tag/tag/tagAlbumList", new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)),
                    new HttpRequestUtil.RequestResponseListener() {
                        @Override
                        public void success(int statuscode, String response) {
                            // A stale answer leaves the flags alone, because the newer request
                            // owns them.
                            if (requestId != mRequestId) {
                                return;
                            }
                            if (!StringHelper.isEmpty(response)) {
                                if (HttpRequestUtil.getResponseCode(response).equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                                    JSONObject data = HttpRequestUtil.getResponseData(response);
                                    doAnalyzeDataList(data);
                                    // Returns here because doAnalyzeDataList clears mIsRefreshing
                                    // and ends the indicator itself.
                                    return;
                                } else {
                                    showToast(HttpRequestUtil.getResponseErrorMsg(response));
                                }
                            }
                            // Reached on an empty response or a non-200 code, so the next scroll
                            // or pull can try again.
                            mIsRefreshing = false;
                            gv_album.onRefreshComplete();
                        }

                        @Override
                        public void failed(int statuscode, String response) {
                            if (requestId != mRequestId) {
                                return;
                            }
                            Loger.d("response:::" + response);
                            showToast(response);
                            mIsRefreshing = false;
                            gv_album.onRefreshComplete();
                        }
                    });
        } else {
            // Nothing is sent, but the indicator is still ended so it does not keep spinning.
            gv_album.onRefreshComplete();
        }

    }

    /**
     * A page-1 answer with a list replaces the items; later pages append. An answer without a list
     * keeps the items but still updates nextPage.
     */
    void doAnalyzeDataList(JSONObject data) {
        JSONArray list = data.optJSONArray("list");
        if (list != null) {
            if (nextPage.equals("1")) {
                initData();
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = null;
                try {
                    obj = list.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (obj != null) {
                    addDataItem(obj);
                }
            }

            // More than one element means at least one album besides the ADD_TAG entry; otherwise
            // the empty view replaces the grid.
            if (mDatalist.size() > 1) {
                list_empty_view.setVisibility(View.INVISIBLE);
                gv_album.setVisibility(View.VISIBLE);
            } else {
                list_empty_view.setVisibility(View.VISIBLE);
                gv_album.setVisibility(View.GONE);
            }
            mTagAblumAdapter.notifyDataSetChanged();
        }
        // org.json's optString gives "" when nextPage is missing, so the page is not taken as the
        // last one and the next request sends an empty page value.
        nextPage = data.optString("nextPage");
        gv_album.onRefreshComplete();
        mIsRefreshing = false;
        if (nextPage.equals("-1")) {
            mIsLastPage = true;
        }
    }

    /**
     * Maps one server object to a NORMAL item: tagPhotos is kept as the count string, and the
     * photoList strings become cover_urls, which stays an empty array when the list is missing or
     * empty.
     */
    private void addDataItem(JSONObject o) {
        String tag = o.optString("tag");
        String tagPhotos = o.optString("tagPhotos");
        String photo = o.optString("photo");
        String tag_id = o.optString("tag_id");
        JSONArray tagPhotosList = o.optJSONArray("photoList");
        String[] cover_urls = new String[0];
        if (tagPhotosList != null && tagPhotosList.length() > 0) {
            cover_urls = new String[tagPhotosList.length()];
            for (int j = 0; j < cover_urls.length; j++) {
                cover_urls[j] = tagPhotosList.optString(j);
            }
        }
        TagAlbumItem item = new TagAlbumItem();
        item.album_name = tag;
        item.count = tagPhotos;
        item.cover_url = photo;
        item.tag_id = tag_id;
        item.cover_urls = cover_urls;
        item.Type = TagAlbumItem.DataType.NORMAL;
        // Keeps server order with the add entry last: [ADD] becomes [A, ADD], then [A, B, ADD].
        mDatalist.add(mDatalist.size() - 1, item);
    }

    @SuppressWarnings("unused")
    public void onEvent(BasePostEvent event) {
        switch(event.eventCode){
            case DrataViaConstants.EVENTBUS_DELETE_OR_ADD_TAG_SUCCESS:
                refreshData();
                break;
            case DrataViaConstants.EVENTBUS_BATCH_REMOVE_TAG_PHOTO:
            case DrataViaConstants.EVENTBUS_BATCH_ADD_TAG_PHOTO:
                Bundle bundle = event.bundle;
                if(bundle!=null){
                    String tag_name = bundle.getString("tag_name");
                    // Defaults when the bundle lacks a key: type 1 (subtract), count 0, cover "".
                    int operate_type = bundle.getInt("type", 1);
                    int count = bundle.getInt("count", 0);
                    String cover_url = bundle.getString("cover", "");
                    updateTagAlbumPhotoCounts(tag_name, operate_type, count, cover_url);
                }
                break;
        }
    }

    /**
     * Changes only the first album whose name matches: type 0 adds, any other type subtracts.
     * Example: count "5", type 1, updatecount 2 gives "3". The cover is replaced even by the ""
     * default, and with no match the adapter is only redrawn.
     */
    void updateTagAlbumPhotoCounts(String tag_name, int type, int updatecount, String cover_url) {
        for (int i = 0; i < mDatalist.size(); i++) {
            if (mDatalist.get(i).album_name.equals(tag_name)) {
                int count = Integer.valueOf(mDatalist.get(i).count);
                if (type == 0) {
                    count += updatecount;
                } else {
                    count -= updatecount;
                }
                mDatalist.get(i).cover_url=cover_url;
                mDatalist.get(i).count = "" + count;
                break;
            }
        }
        mTagAblumAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.right_btn:
                ActivityHelper.startActivity(mActivity, ActivityTagManager.class);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in doInitSubViews, so events stop reaching this activity
        // once it is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
