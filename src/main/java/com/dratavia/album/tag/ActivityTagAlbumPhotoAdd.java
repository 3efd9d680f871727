/*
 * Shows the current baby's photos in a grid grouped under sticky section headers, lets the user
 * pick photos, and tags the picked ones with the tag passed in the intent. setPageTitle reads the
 * tag name and id before doInitData fetches the first page. Later pages are fetched when the grid
 * comes to rest at its end and are appended to mDataList, which the adapter reads directly. Taps
 * on cells and on section headers flip the selected flags on items and keep mSelectnum in step
 * with them. The add button sends the selected ids in one request and, on success, posts an event
 * and closes the screen.
 */
package com.dratavia.album.tag;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.tag.adapter.TagAlbumPhotoAddAdapter;
import com.dratavia.album.tag.bean.TagAlbumPhotoItem;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.UmengTouchEvent;
import com.dratavia.album.widget.stickygridheaders.StickyGridHeadersGridView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTagAlbumPhotoAdd extends BaseActivity {
    private Button back_btn;
    private Button btn_add;
    private StickyGridHeadersGridView mGridView;
    private TagAlbumPhotoAddAdapter mTagAlbumPhotoAddAdapter;
    private String mTagName;
    private String mTagId;
    private String mBabyID;
    /**
     * Shared with the adapter; items are only ever appended, one per photo, in response order.
     */
    private List<TagAlbumPhotoItem> mDataList = new ArrayList<>();

    /**
     * Count shown on the add button; kept in step by cell taps and header toggles, and a single
     * tap never takes it below zero.
     */
    private int mSelectnum = 0;
    /**
     * Page to request next: it starts at 1 and is replaced by the response's nextPage, and "-1"
     * from the server sets mIsLastPage.
     */
    private String nextPage = "1";
    private TextView title_tv;
    private boolean mIsLastPage = false;
    private boolean mIsRefreshing = false;

    /**
     * Fetches the next page once a scroll comes to rest with the last item visible; updateData
     * ignores the call while a load is running or after the last page.
     */
    AbsListView.OnScrollListener mGridViewScrollListener = new AbsListView.OnScrollListener() {

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                // 当不滚动的时候
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // 判断滚动到底部
                    if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                        updateData();
                    }

                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };
    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Toggles selection on any tapped item, whether or not canAddTag is set. Example: with
            // mSelectnum at 2, selecting raises it to 3; deselecting when it is already 0 leaves
            // it at 0.
            boolean wasSelected = mDataList.get(position).selected;
            mDataList.get(position).selected = !wasSelected;
            if (!wasSelected) {
                mSelectnum++;
            } else {
                if (mSelectnum > 0) {
                    mSelectnum--;
                } else {
                    mSelectnum = 0;
                }
            }
            setSelectNumText();
            mTagAlbumPhotoAddAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_tag_album_photo_add;
    }

    @Override
    public void doInitSubViews(View view) {
        // btn_add is looked up before setPageTitle runs, because setPageTitle calls
        // setSelectNumText, which writes to btn_add.
        btn_add = queryViewById(R.id.btn_add, true);
        back_btn = queryViewById(R.id.back_btn, true);
        back_btn.setBackgroundResource(R.drawable.all_button_close);
        queryViewById(R.id.right_btn).setVisibility(View.GONE);
        setPageTitle();
        mGridView = queryViewById(R.id.asset_grid);
        mGridView.setOnItemClickListener(mOnItemClickListener);
        mGridView.setHeadersIgnorePadding(true);
        mGridView.setOnScrollListener(mGridViewScrollListener);
    }

    @Override
    public void doInitData() {
        // mBabyID must be set before setUpData, since the first page request sends it as baby_id.
        mBabyID = BabyInfoUtil.getCurBabyId();
        setUpData();
        // The adapter receives mDataList itself, so items appended by doAnalyzeDataList appear
        // once notifyDataSetChanged is called.
        mTagAlbumPhotoAddAdapter = new TagAlbumPhotoAddAdapter(mContext, mDataList, mGridView);
        mTagAlbumPhotoAddAdapter.setOnHeaderSelectButtonClickedListener(new TagAlbumPhotoAddAdapter.OnHeaderSelectButtonClickedListener() {
            @Override
            public void onClick(View v) {
                // The header view's tag holds the section number as a string; a header with no tag
                // is ignored.
                String section = (String) v.getTag();
                if (section != null) {
                    updateDataList(section);
                }
            }
        });
        mGridView.setAdapter(mTagAlbumPhotoAddAdapter);
    }

    /**
     * Toggles every item of one section, and each item's own section_selected flag decides the
     * direction. If the flag is set, selected items that allow tagging are deselected and the
     * count drops. If it is clear, unselected items that allow tagging are selected and the count
     * rises. Items with canAddTag false only have section_selected flipped. Example: section "3"
     * holding two taggable, unselected items with the flag clear raises mSelectnum by 2. A section
     * string that is not a number makes Integer.valueOf throw NumberFormatException.
     */
    void updateDataList(String section) {
        for (int i = 0; i < mDataList.size(); i++) {
            if (mDataList.get(i).section == Integer.valueOf(section)) {
                TagAlbumPhotoItem item = mDataList.get(i);
                if (item.section_selected) {

                    if (item.selected && item.canAddTag) {
                        mSelectnum--;
                        mDataList.get(i).selected = false;
                    }
                    mDataList.get(i).section_selected = false;
                } else {
                    if (!item.selected && item.canAddTag) {
                        mSelectnum++;
                        mDataList.get(i).selected = true;
                    }
                    mDataList.get(i).section_selected = true;
                }
            }
        }
        setSelectNumText();
        mTagAlbumPhotoAddAdapter.notifyDataSetChanged();
    }

    void setUpData() {
        updateData();
    }

    /**
     * Requests the page in nextPage for the current baby and tag. mIsRefreshing is set before the
     * request is issued and cleared when a response is handled or an error arrives. This keeps a
     * single page load in flight.
     */
    protected void updateData() {
        if (!mIsLastPage && !mIsRefreshing) {

            HashMap<String, String> params = new HashMap<>();
            params.put("page", nextPage);
            params.put("baby_id", mBabyID);
            params.put("tag_id", mTagId);
            params.put("tag", mTagName);

            mIsRefreshing = true;
            HttpRequestUtil.doHttpGetRequest(mContext, "http://api.photo.example/album/album/getBabyPhotoList", new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), new HttpRequestUtil.RequestResponseListener() {
                @Override
                public void success(int statuscode, String response) {
                    // An empty body or a non-200 code clears mIsRefreshing without touching
                    // nextPage, so the same page is requested again on the next scroll to the end.
                    if (!StringHelper.isEmpty(response)) {
                        Loger.d(response);
                        if (HttpRequestUtil.getResponseCode(response).equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                            // On a 200 code mIsRefreshing stays set here and is cleared by
                            // doAnalyzeDataList.
                            doAnalyzeDataList(HttpRequestUtil.getResponseData(response));
                        } else {
                            mIsRefreshing = false;
                            showToast(HttpRequestUtil.getResponseErrorMsg(response));
                        }
                    } else {
                        mIsRefreshing = false;
                    }
                }

                @Override
                public void failed(int statuscode, String response) {
                    Loger.d("response:::" + response);
                    mIsRefreshing = false;
                    showToast(response);
                }
            });
        }
    }

    /**
     * Appends each entry of the list array. Every group contributes its photos as items, with
     * section set to the group number and photo_datetime set to the group's albumName. Entries
     * that fail to parse are logged and skipped. Paging state is updated even when list is absent.
     * If nextPage is missing, optString yields an empty string, which is sent as the next page
     * value and does not end paging.
     */
    void doAnalyzeDataList(JSONObject data) {

        JSONArray list = data.optJSONArray("list");
        if (list != null) {

            for (int i = 0; i < list.length(); i++) {
                JSONObject o = null;
                try {
                    o = list.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (o != null) {
                    int group = o.optInt("group");
                    String albumName = o.optString("albumName");
                    JSONArray photoarray = null;
                    try {
                        photoarray = o.getJSONArray("albunPicItem");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    doBabyPhotoListWrapper(group, albumName, photoarray);
                }
            }
            mTagAlbumPhotoAddAdapter.notifyDataSetChanged();
        }
        nextPage = data.optString("nextPage");
        mIsRefreshing = false;
        // Example: nextPage "4" leaves paging open, while "-1" stops all further loads from
        // updateData.
        if (nextPage.equals("-1")) {
            mIsLastPage = true;
        }
    }

    /**
     * Builds one item per photo object, and a null array adds nothing. is_selected equal to "1"
     * sets canAddTag, which header toggling requires before selecting an item. Any other value,
     * including a missing one, leaves canAddTag false.
     */
    private void doBabyPhotoListWrapper(int group, String albumName, JSONArray photoarray) {
        if (photoarray != null) {
            for (int j = 0; j < photoarray.length(); j++) {
                JSONObject obj = null;
                try {
                    obj = photoarray.getJSONObject(j);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (obj != null) {
                    String id = obj.optString("id");
                    String picUrl = obj.optString("picUrl");
                    String is_selected = obj.optString("is_selected");

                    TagAlbumPhotoItem item = new TagAlbumPhotoItem();
                    item.image_id = id;
                    item.image_url = picUrl;
                    item.photo_datetime = albumName;
                    item.section = group;
                    item.canAddTag = is_selected.equals("1");
                    mDataList.add(item);
                }
            }
        }
    }


    /**
     * Sends the ids of every selected item as one JSON array string, e.g. ["12","15"], together
     * with tag_id, tag and baby_id. With nothing selected it shows a toast and returns before the
     * analytics event or any request.
     */
    void doAddPhotoTagBat() {
        final JSONArray photos = new JSONArray();
        for (int i = 0; i < mDataList.size(); i++) {
            if (mDataList.get(i).selected) {
                photos.put(mDataList.get(i).image_id);
            }
        }
        if (photos.length() == 0) {
            showToast("您还没有选择照片哦");
            return;
        }
        MobclickAgent.onEvent(mContext, UmengTouchEvent.ADD_LABELPHOTO);
        HashMap<String, String> params = new HashMap<>();
        params.put("photo_ids", photos.toString());
        params.put("tag_id", mTagId);
        params.put("tag", mTagName);
        params.put("baby_id", mBabyID);

        HttpRequestUtil.doHttpPostRequest(mContext, "http://api.photo.example/tag/tag/batchAddPhotoTag", new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), true, new HttpRequestUtil.RequestResponseListener() {
            @Override
            public void success(int statuscode, String response) {
                if (!StringHelper.isEmpty(response)) {
                    if (HttpRequestUtil.getResponseCode(response).equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                        showToast("添加成功");
                        JSONObject data = HttpRequestUtil.getResponseData(response);
                        // cover stays empty when the response has no data object.
                        String cover = "";
                        if (data != null) {
                            cover = data.optString("cover");
                        }
                        // The count sent is the number of ids posted, not mSelectnum.
                        sendUpdateAlbumEvent(photos.length(), cover);
                        finish();
                    } else {
                        // On a non-200 code the screen stays open with the selection intact; an
                        // empty body does nothing at all.
                        mIsRefreshing = false;
                        showToast(HttpRequestUtil.getResponseErrorMsg(response));
                    }
                }
            }

            @Override
            public void failed(int statuscode, String response) {
                Loger.d("response:::" + response);
                mIsRefreshing = false;
                showToast(response);
            }
        });
        // Set after the request is issued. While it is set, updateData starts no page loads; a
        // failure or a non-200 code clears it.
        mIsRefreshing = true;
    }

    /**
     * EVENTBUS_BATCH_ADD_TAG_PHOTO carries the tag name, type 0, count and cover.
     * ActivityTagAlbumPhotoList reloads when it receives this event.
     */
    private void sendUpdateAlbumEvent(int photos, String cover) {
        Bundle bundle = new Bundle();
        bundle.putString("tag_name", mTagName);
        bundle.putInt("type", 0);
        bundle.putInt("count", photos);
        bundle.putString("cover", cover);
        EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_BATCH_ADD_TAG_PHOTO, bundle));
    }

    /**
     * The label is the fixed prefix, the tag name in quotes, two spaces and the count, e.g. a tag
     * named park with 3 selected ends in "park"  3.
     */
    void setSelectNumText() {
        btn_add.setText("添加标签\"" + mTagName + "\"  " + mSelectnum + " ");
    }

    /**
     * Reads tag_name (empty if absent) and tag_id from the intent extras; with no extras both stay
     * null. The button label is refreshed here so it shows the tag before any selection is made.
     */
    void setPageTitle() {
        title_tv = queryViewById(R.id.title_tv);
        if (null != getIntent()) {
            Bundle bundle = getIntent().getExtras();
            if (null != bundle) {
                mTagName = bundle.getString("tag_name", "");
                mTagId = bundle.getString("tag_id");
                setSelectNumText();
            }
        }
        title_tv.setText(R.string.page_title_tag_add_bat);
    }

    /**
     * back_btn closes the screen without tagging; btn_add starts the batch request.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.btn_add:
                doAddPhotoTagBat();
                break;
        }
    }
}
