/*
 * Lists the user's tags from the server in a PtTagListView in delete mode. right_btn opens an
 * input dialog that creates a tag, and tapping a tag opens a confirmation dialog that deletes it.
 * mTags is the one list the view shows, and each change to it is followed by refreshTagList. That
 * call passes mTags to the view and switches between the tag list and the empty view. After a tag
 * is created, the screen opens ActivityTagAlbumPhotoAdd for it. Leaving through back_btn posts
 * EVENTBUS_DELETE_OR_ADD_TAG_SUCCESS if any add or delete was started.
 */
package com.dratavia.album.tag;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.dialog.DialogBuilderFactory;
import com.dratavia.album.dialog.ImportDialogBuilder;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.widget.pttag.PtTag;
import com.dratavia.album.widget.pttag.PtTagListView;
import com.dratavia.album.widget.pttag.PtTagView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签管理首页
 */
public class ActivityTagManager extends BaseActivity {

    private TextView title_tv;
    private Button right_btn;
    private PtTagListView mTagListView;
    /**
     * Holds the tags in display order. It is given to the view in doInitData and again on every
     * refresh.
     */
    private final List<PtTag> mTags = new ArrayList<PtTag>();
    private RelativeLayout list_empty_view;
    private LinearLayout tag_list_view;
    /**
     * Set once an add or delete has been started, so that back_btn then posts
     * EVENTBUS_DELETE_OR_ADD_TAG_SUCCESS. It is set before the server answers, so a request that
     * fails still counts.
     */
    private boolean mFlagUpdateTag = false;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_tag_manager;
    }

    @Override
    public void doInitSubViews(View view) {
        setPageTitle();
        queryViewById(R.id.back_btn, true);
        this.right_btn = queryViewById(R.id.right_btn, true);
        this.tag_list_view = queryViewById(R.id.tag_list_view);
        this.list_empty_view = queryViewById(R.id.list_empty_view);
        // right_btn is shown with the add-tag image, and onClick opens the add dialog from it.
        right_btn.setBackgroundResource(R.drawable.tag_button_addtag);
        this.mTagListView = queryViewById(R.id.tagview);
        mTagListView.setTagViewBackgroundRes(R.drawable.tag_bg_tag);
    }

    /**
     * Sends a GET with no parameters and appends each {id, name} entry to mTags. Entries that fail
     * to parse are skipped. mTags is not cleared first, so a second call would add the same tags
     * again; doInitData calls it once.
     */
    void doGetUserTag() {
        HashMap<String, String> params = new HashMap<String, String>();
        HttpRequestUtil.doHttpGetRequest(mContext,
                "http://api.album.example/tag/tag/getUserTag",
                new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)),
                true,
                new HttpRequestUtil.RequestResponseListener() {

                    @Override
                    public void success(int statuscode, String response) {
                        if (StringHelper.isEmpty(response)) {
                            return;
                        }
                        if (HttpRequestUtil.getResponseCode(response).equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                            JSONArray data = HttpRequestUtil.getResponseDataArray(response);
                            if (data != null) {
                                for (int i = 0; i < data.length(); i++) {
                                    try {
                                        JSONObject o = data.getJSONObject(i);
                                        mTags.add(new PtTag(o.optInt("id"), o.optString("name")));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Runs only when the answer holds a data array. An error code just
                                // shows the message.
                                refreshTagList();
                            }
                        } else {
                            showToast(HttpRequestUtil.getResponseErrorMsg(response));
                        }
                        // Runs after both a success and an error code, so an empty account shows
                        // the empty view. Only an empty response returns earlier without it.
                        showEmptyView();
                    }


                    @Override
                    public void failed(int statuscode, String response) {
                        Loger.d("response:::" + response);
                        showToast(response);
                        showEmptyView();
                    }
                });
    }

    /**
     * POSTs the entered text as "tag". On a 200 answer, it reads the new id from tagId, for
     * example "42" gives 42. It then adds the tag locally and opens ActivityTagAlbumPhotoAdd with
     * tag_name and tag_id as strings. Errors only show a toast, and the list is left unchanged.
     */
    void doAddTag(final String tagText) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tag", tagText);
        HttpRequestUtil.doHttpPostRequest(mContext,
                "http://api.album.example/tag/tag/addUserTag",
                new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)),
                new HttpRequestUtil.RequestResponseListener() {

                    @Override
                    public void success(int statuscode, String response) {
                        if (StringHelper.isEmpty(response)) {
                            return;
                        }
                        if (HttpRequestUtil.getResponseCode(response).equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                            JSONObject data = HttpRequestUtil.getResponseData(response);
                            int tag_id = Integer.valueOf(data.optString("tagId"));
                            addTagItem(tag_id, tagText);
                            refreshTagList();
                            Bundle bundle = new Bundle();
                            bundle.putString("tag_name", tagText);
                            bundle.putString("tag_id", tag_id + "");
                            ActivityHelper.startActivity(mActivity, ActivityTagAlbumPhotoAdd.class, bundle);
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
     * POSTs tag_id. The tag leaves the list only after a 200 answer, so a failed delete keeps it
     * on screen.
     */
    void doDelTag(final PtTag tag) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tag_id", tag.getId() + "");
        HttpRequestUtil.doHttpPostRequest(mContext,
                "http://api.album.example/tag/tag/delUserTag",
                new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)),
                new HttpRequestUtil.RequestResponseListener() {

                    @Override
                    public void success(int statuscode, String response) {
                        if (StringHelper.isEmpty(response)) {
                            return;
                        }
                        if (HttpRequestUtil.getResponseCode(response).equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                            removeTagItem(tag);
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
     * Appends the new tag at the end of mTags and refreshes the view at once.
     */
    void addTagItem(int tagId, String tagtext) {
        final PtTag tag = new PtTag(tagId, tagtext);
        mTags.add(tag);
        refreshTagList();
    }

    void removeTagItem(final PtTag tag) {
        // Removes the PtTag handed to the click listener and redraws the list.
        mTags.remove(tag);
        refreshTagList();
    }

    /**
     * Every change to mTags ends here, so the view and the empty-state switch always match the
     * list.
     */
    void refreshTagList() {
        mTagListView.setTags(mTags, true);
        showEmptyView();
    }

    void setPageTitle() {
        title_tv = queryViewById(R.id.title_tv);
        title_tv.setText(R.string.page_title_tag_manager);
    }

    @Override
    public void doInitData() {
        // The view is set up with the still-empty list before the fetch, so taps work as soon as
        // tags arrive.
        mTagListView.setDeleteMode(true);
        mTagListView.setTags(mTags, false);
        mTagListView.setOnTagClickListener(new PtTagListView.OnTagClickListener() {

            @Override
            public void onTagClick(PtTagView tagView, PtTag tag) {
                showDelTipDialog(tag);
            }
        });
        // Fills mTags. refreshTagList then shows the result.
        doGetUserTag();
    }

    /**
     * Shows the empty view when mTags is empty and the tag list otherwise. Exactly one of the two
     * is ever visible.
     */
    void showEmptyView() {
        if (mTags.size() == 0) {
            list_empty_view.setVisibility(View.VISIBLE);
            tag_list_view.setVisibility(View.GONE);
        } else {
            list_empty_view.setVisibility(View.GONE);
            tag_list_view.setVisibility(View.VISIBLE);
        }
    }

    void showImportDialog() {
        // The negative button carries btn_ok and the positive one btn_cancle. So in
        // mAddTagDialogListener, negativeOnClick is the confirm path and positiveOnClick only
        // closes the dialog.
        ImportDialogBuilder builder = new DialogBuilderFactory<ImportDialogBuilder>(mContext, DialogBuilderFactory.DialogType.IMPORT).Builder();
        Dialog dialog = builder
                .setDialogButtonOnClickListener(mAddTagDialogListener)
                .setMessage("添加新标签")
                .setNegativeButton(R.string.btn_ok)
                .setPositiveButton(R.string.btn_cancle)
                .Create();
        dialog.show();
    }

    void showDelTipDialog(final PtTag tag) {
        Dialog dialog = new DialogBuilderFactory<>(mContext).Builder()
                .setMessage("如果删除该标签，则该标签会从所有打过的照片上移除")
                .setNegativeButton(R.string.btn_delete, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before the request is sent, so back_btn posts the change event even
                        // if the delete fails.
                        mFlagUpdateTag = true;
                        doDelTag(tag);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.btn_cancle, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).Create();
        dialog.show();
    }

    /**
     * The positive button only closes the dialog. The negative button creates the tag when the
     * entered text is not empty.
     */
    ImportDialogBuilder.DialogButtonOnClickListener mAddTagDialogListener = new ImportDialogBuilder.DialogButtonOnClickListener() {

        @Override
        public void positiveOnClick(Dialog dialog, String importText) {
            dialog.dismiss();
        }

        @Override
        public void negativeOnClick(Dialog dialog,
                                    String importText) {
            dialog.dismiss();
            // Empty input closes the dialog without a request and leaves mFlagUpdateTag unchanged.
            if (!StringHelper.isEmpty(importText)) {
                doAddTag(importText);
                mFlagUpdateTag = true;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                // Only the title-bar back button posts EVENTBUS_DELETE_OR_ADD_TAG_SUCCESS, and only
                // when a tag change was started.
                if (mFlagUpdateTag) {
                    // Posted without a bundle, so listeners learn only that tags may have changed,
                    // not which ones.
                    EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_DELETE_OR_ADD_TAG_SUCCESS));
                }
                finish();
                break;
            case R.id.right_btn:
                showImportDialog();
                break;
        }
    }

}
