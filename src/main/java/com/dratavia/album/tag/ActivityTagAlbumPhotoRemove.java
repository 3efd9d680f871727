/*
 * Shows the photos carrying one tag in a two-column grid in delete mode, so the user can remove
 * that tag from several photos in one request. doInitSubViews reads the tag name from the
 * "tag_name" extra, wires the views and registers for EventBus events. doInitData binds the
 * adapter to mDataList and loads the first page, and each time the last item becomes visible the
 * next page is fetched. mDataList always ends with a placeholder tile that opens
 * ActivityTagAlbumPhotoAdd, and an EVENTBUS_BATCH_ADD_TAG_PHOTO event reloads the list from page
 * one. A successful removal posts EVENTBUS_BATCH_REMOVE_TAG_PHOTO and closes the screen.
 */
package com.dratavia.album.tag;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.tag.adapter.TagAlbumPhotoAdapter;
import com.dratavia.album.tag.bean.TagAlbumPhotoItem;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.UmengTouchEvent;
import com.dratavia.album.widget.pullrefresh.PullToRefreshBase;
import com.dratavia.album.widget.pullrefresh.PullToRefreshGridView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 批量删除标签相册照片列表
 */
public class ActivityTagAlbumPhotoRemove extends BaseActivity {

    private TextView title_tv;
    private PullToRefreshGridView gv_photolist;
    private List<TagAlbumPhotoItem> mDataList = new ArrayList<TagAlbumPhotoItem>();
    private TagAlbumPhotoAdapter mTagAlbumPhotoAdapter;
    private Button btn_remove;
    private String mTagName;
    /**
     * Count of selected photos, shown on the remove button by setSelectNumText. It goes up and
     * down with each tap and is reset to 0 by initData.
     */
    private int mSelectnum = 0;

    /**
     * Page to request next, kept as the string the server returns. "1" makes doAnalyzeDataList
     * rebuild the list, and "-1" means no pages remain.
     */
    private String nextPage = "1";
    /**
     * Set once the server answers with nextPage "-1". From then on updateData only stops the
     * pull-refresh indicator, until refreshData clears it.
     */
    private boolean mIsLastPage = false;
    /**
     * True while a page request is in flight, so repeated last-item-visible callbacks do not start
     * duplicate requests. It is cleared when a response is handled.
     */
    private boolean mIsRefreshing = false;
    /**
     * Numbers the page requests. Only the answer to the latest one is used.
     */
    private int mRequestId = 0;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_tag_album_photo_remove;
    }

    @Override
    public void doInitSubViews(View view) {
        this.btn_remove = queryViewById(R.id.btn_remove, true);
        // btn_remove must be looked up first, because setPageTitle calls setSelectNumText, which
        // writes its text onto that button.
        setPageTitle();
        queryViewById(R.id.back_btn, true);
        this.gv_photolist = this.queryViewById(R.id.gv_photolist);
        queryViewById(R.id.right_btn).setVisibility(View.GONE);
        gv_photolist.getRefreshableView().setOnItemClickListener(mOnItemClickListener);
        gv_photolist.getRefreshableView().setNumColumns(2);
        // Scrolling to the end asks for the next page. updateData ignores the call while a request
        // is running or after the last page.
        gv_photolist.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                updateData();
            }
        });

        // Needed for onEvent to receive posted events. onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void doInitData() {
        // The adapter is built over this same mDataList object. Later changes to the list are
        // shown after notifyDataSetChanged, without a new adapter.
        initData();
        mTagAlbumPhotoAdapter = new TagAlbumPhotoAdapter(mContext, mDataList);
        mTagAlbumPhotoAdapter.setDeleteMode(true);
        this.gv_photolist.setAdapter(mTagAlbumPhotoAdapter);
        mTagAlbumPhotoAdapter.notifyDataSetChanged();

        // First request goes out with page "1".
        updateData();
    }

    /**
     * Resets the list to only the placeholder tile, with nothing selected.
     */
    void initData() {
        mDataList.clear();
        mSelectnum = 0;
        setSelectNumText();
        TagAlbumPhotoItem item = new TagAlbumPhotoItem();
        item.Type = TagAlbumPhotoItem.DataType.ADD_TAG_PHOTO;
        mDataList.add(item);
    }

    /**
     * greenrobot EventBus delivers posted events to methods named onEvent.
     * EVENTBUS_BATCH_ADD_TAG_PHOTO reloads the photos from the first page.
     */
    public void onEvent(BasePostEvent event) {
        switch (event.eventCode) {
            case DrataViaConstants.EVENTBUS_BATCH_ADD_TAG_PHOTO:
                refreshData();
                break;
        }
    }

    /**
     * Restarting at page "1" makes doAnalyzeDataList rebuild the list instead of appending to it.
     * A page still loading is dropped, so the reload starts at once.
     */
    void refreshData() {
        nextPage = "1";
        mIsLastPage = false;
        mIsRefreshing = false;
        updateData();
    }

    /**
     * Sends page, tag and baby_id, and tags the request with a new mRequestId. On a 200 answer,
     * doAnalyzeDataList adds the photos and clears mIsRefreshing. Empty, error and failed answers
     * clear the flag and stop the indicator themselves.
     */
    protected void updateData() {
        if (!mIsLastPage && !mIsRefreshing) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("page", nextPage);
            params.put("tag", mTagName);
            params.put("baby_id", BabyInfoUtil.getCurBabyId());
            // Example: page 2 is in flight as request 2 when refreshData runs. The reload becomes
            // request 3, so the late page-2 answer sees 2 != 3 and returns without touching the
            // list or the flags.
            final int requestId = ++mRequestId;
            // Set before the request, so a cached answer given at once clears it.
            mIsRefreshing = true;
            HttpRequestUtil.doHttpGetRequest(mContext,
                    "http://api.album.example/tag/tag/delTagPhotoList",
                    new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)),
                    new HttpRequestUtil.RequestResponseListener() {

                        @Override
                        public void success(int statuscode, String response) {
                            if (requestId != mRequestId) {
                                return;
                            }
                            if (StringHelper.isEmpty(response)) {
                                mIsRefreshing = false;
                                gv_photolist.onRefreshComplete();
                                return;
                            }
                            if (HttpRequestUtil.getResponseCode(response).equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                                JSONObject data = HttpRequestUtil.getResponseData(response);
                                doAnalyzeDataList(data);
                            } else {
                                mIsRefreshing = false;
                                gv_photolist.onRefreshComplete();
                                showToast(HttpRequestUtil.getResponseErrorMsg(response));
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
            // Nothing is fetched here, but the indicator still has to be stopped, or a pull
            // gesture would leave it spinning.
            gv_photolist.onRefreshComplete();
        }
    }

    /**
     * Adds the server's photoList to mDataList and moves the paging state forward. When nextPage
     * is still "1", the list is reset first, so a reload replaces the old photos. Entries that are
     * not JSON objects are skipped. A missing photoList leaves the list alone but still updates
     * nextPage and the flags.
     */
    void doAnalyzeDataList(JSONObject data) {
        JSONArray list = data.optJSONArray("photoList");
        if (list != null) {
            if (nextPage.equals("1")) {
                initData();
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = null;
                try {
                    o = list.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (o == null) {
                    continue;
                }
                String image_id = o.optString("photo_id");
                String url = o.optString("photo");
                int is_selected = o.optInt("is_selected");
                TagAlbumPhotoItem item = new TagAlbumPhotoItem();
                item.image_id = image_id;
                item.image_url = url;
                // canRemove is true only when the server sends is_selected = 1. Any other value or
                // a missing field gives false.
                item.canRemove = (is_selected == 1);
                // Inserting at size-1 keeps the placeholder last. For example, [placeholder]
                // becomes [p1, placeholder], and the next photo goes to index 1.
                mDataList.add(mDataList.size() - 1, item);
            }
            mTagAlbumPhotoAdapter.notifyDataSetChanged();
        }
        // This is read even when photoList is missing, so the next updateData asks for whatever
        // page the server named.
        nextPage = data.optString("nextPage");
        gv_photolist.onRefreshComplete();
        mIsRefreshing = false;
        if (nextPage.equals("-1")) {
            mIsLastPage = true;
        }
    }

    /**
     * Collects image_id from every item marked selected and POSTs them with tag and baby_id. An
     * empty selection only shows a toast and sends nothing. On a 200 answer it posts the removal
     * event with the server's cover and finishes.
     */
    void doDelPhotoTagBat() {
        final JSONArray photos = new JSONArray();
        for (int i = 0; i < mDataList.size(); i++) {
            if (mDataList.get(i).selected) {
                photos.put(mDataList.get(i).image_id);
            }
        }
        if (photos.length() == 0) {
            showToast("请选择要移除标签的照片");
            return;
        } else {
            // The analytics event is recorded only when at least one photo is selected.
            MobclickAgent.onEvent(mContext, UmengTouchEvent.REMOVE_LABEL);
        }
        HashMap<String, String> params = new HashMap<String, String>();
        // The ids travel as JSON array text, for example ["a1","b2"].
        params.put("photo_ids", photos.toString());
        params.put("tag", mTagName);
        params.put("baby_id", BabyInfoUtil.getCurBabyId());
        HttpRequestUtil.doHttpPostRequest(mContext,
                "http://api.album.example/tag/tag/batchDelPhotoTag",
                new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)),
                new HttpRequestUtil.RequestResponseListener() {

                    @Override
                    public void success(int statuscode, String response) {
                        if (StringHelper.isEmpty(response)) {
                            return;
                        }
                        if (HttpRequestUtil.getResponseCode(response).equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                            showToast("移除成功");
                            JSONObject data = HttpRequestUtil.getResponseData(response);
                            // If the answer has no data object, the event still goes out, with an
                            // empty cover.
                            String cover = "";
                            if (data != null) {
                                cover = data.optString("cover");
                            }
                            // count is the number of ids sent, not a number returned by the
                            // server.
                            sendUpdateAlbumEvent(photos.length(), cover);
                            finish();
                        } else {
                            showToast(HttpRequestUtil.getResponseErrorMsg(response));
                        }
                    }


                    @Override
                    public void failed(int statuscode, String response) {
                        Loger.d("response:::" + response);
                        showToast(response);
                    }
                });
    }

    /**
     * Posts EVENTBUS_BATCH_REMOVE_TAG_PHOTO carrying tag_name, cover, type and count, where count
     * is the number of photos removed.
     */
    private void sendUpdateAlbumEvent(int photos, String cover) {
        Bundle bundle = new Bundle();
        bundle.putString("tag_name", this.mTagName);
        bundle.putString("cover", cover);
        bundle.putInt("type", 1);//0增加 1减少

        bundle.putInt("count", photos);
        EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_BATCH_REMOVE_TAG_PHOTO, bundle));
    }

    /**
     * Taps on NORMAL items toggle their selection and update the counter and the button. A tap on
     * any other type, which is the placeholder tile, opens ActivityTagAlbumPhotoAdd for this tag
     * with tag_id "-1".
     */
    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TagAlbumPhotoItem item = mDataList.get(position);
            if (item.Type == TagAlbumPhotoItem.DataType.NORMAL) {//普通类型
                boolean selected = item.selected;
                mDataList.get(position).selected = !selected;
                if (!selected) {
                    mSelectnum++;
                } else {
                    // Keeps the counter from going below zero when a photo is deselected.
                    if (mSelectnum > 0) {
                        mSelectnum--;
                    } else {
                        mSelectnum = 0;
                    }
                }
                setSelectNumText();
                mTagAlbumPhotoAdapter.notifyDataSetChanged();
            } else {//添加照片
                Bundle bundle = new Bundle();
                bundle.putString("tag_name", mTagName);
                bundle.putString("tag_id", -1 + "");
                ActivityHelper.startActivity(mActivity, ActivityTagAlbumPhotoAdd.class, bundle);
            }
        }
    };

    /**
     * For tag "Trip" with 3 selected, the button reads 移除标签"Trip"  3 followed by a space.
     */
    void setSelectNumText() {
        btn_remove.setText("移除标签\"" + mTagName + "\"  " + mSelectnum + " ");
    }

    void setPageTitle() {
        title_tv = queryViewById(R.id.title_tv);
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // A missing "tag_name" key gives an empty string rather than null.
                mTagName = bundle.getString("tag_name", "");
                setSelectNumText();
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
            case R.id.btn_remove:
                doDelPhotoTagBat();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in doInitSubViews, so events no longer reach a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }

}
