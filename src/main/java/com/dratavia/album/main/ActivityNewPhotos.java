/*
 * Shows a flip-through viewer of new photos passed in the launching intent, where the user can
 * kiss, collect or uncollect, and share the photo on screen. doInitData reads the list. initView
 * then fills the header, hands the photo URLs to the flip view and posts the babies' ids to the
 * server once. curIndex is the shared pointer: the flip view's remove callback moves it, and every
 * action and updateUi read mPhotos at that index. Successful kiss and collection answers change
 * the item's flags, refresh the header and post an EventBus event.
 */
package com.dratavia.album.main;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.main.bean.NewPhotoItem;
import com.dratavia.album.main.view.FlipImageViewLayout;
import com.dratavia.album.popupwindow.PtThirdSharePopupWindow;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.UmengTouchEvent;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityNewPhotos extends BaseActivity {

    private Button back_btn;
    private TextView title_tv;
    private Button right_btn;

    private FlipImageViewLayout fl_view;
    /**
     * Replaced by the intent's list in doInitData; the kiss and collection callbacks change its
     * items in place, and nothing removes items from it.
     */
    private ArrayList<NewPhotoItem> mPhotos = new ArrayList<NewPhotoItem>();

    private ImageView kiss;        //吻一下
    private ImageView collection;        //收藏
    private LinearLayout kiss_layout;
    private LinearLayout collection_layout;
    private LinearLayout share_layout;        //分享
    private TextView uploader;        //上传者
    /**
     * Kept so that a second tap on share closes the open popup instead of opening another one.
     */
    private PopupWindow mPopupWindow;


    /**
     * Index into mPhotos of the photo on screen. mPhotos is never shrunk, so this is the only link
     * between the flip view and the list.
     */
    private int curIndex = 0;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_new_photos;
    }

    @Override
    public void doInitSubViews(View v) {
        // The views fetched with true here are exactly the ones onClick switches on.
        back_btn = queryViewById(R.id.back_btn, true);
        title_tv = queryViewById(R.id.title_tv);
        uploader = queryViewById(R.id.uploader);
        right_btn = queryViewById(R.id.right_btn);
        right_btn.setBackgroundResource(R.color.transparent);
        fl_view = queryViewById(R.id.fl_view);
        fl_view.setonRemoveListener(new FlipImageViewLayout.OnRemoveListener() {
            @Override
            public void onRemoveEnd(int size) {
                if (size == 0) {
                    mActivity.finish();
                } else {
                    curIndex = ((mPhotos.size()) - size);
                    Loger.d("chen++mPhotos.size()=" + mPhotos.size() + ",size=" + size);
                    updateUi();
                }
            }
        });
        kiss = queryViewById(R.id.kiss);
        collection = queryViewById(R.id.collection);
        kiss_layout = queryViewById(R.id.kiss_layout, true);
        collection_layout = queryViewById(R.id.collection_layout, true);
        share_layout = queryViewById(R.id.share_layout, true);
    }

    @Override
    public void doInitData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // With no extras at all, the list stays empty and the screen stays open without
            // content. If extras exist but lack the key, mPhotos becomes null and the screen
            // finishes.
            mPhotos = (ArrayList<NewPhotoItem>) extras.getSerializable("mDates");

            if (mPhotos != null && mPhotos.size() > 0) {
                // initView needs a non-empty list because updateUi reads mPhotos at index 0
                // straight away.
                initView();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.kiss_layout:
                kissPhoto();
                break;
            case R.id.collection_layout:
                addOrCancelCollection();
                break;
            case R.id.share_layout:
                sharePhoto();
                break;
            default:
                break;
        }

    }

    private void kissPhoto() {
        MobclickAgent.onEvent(mContext, UmengTouchEvent.KISS_PHOTO);
        // The kissed photo is kept, so a flip before the answer does not move the kiss.
        final NewPhotoItem curItem = mPhotos.get(curIndex);
        HashMap<String, String> httpParams = new HashMap<String, String>();
        httpParams.put("photo_id", curItem.getPhoto_id());
        // Only status 200 marks the item as kissed, but any parsed answer shows the server's msg
        // to the user.
        HttpRequestUtil.doHttpPostRequest(mContext, "http://api.photo.example/album/album/photoPraise", new RequestParams(HttpRequestUtil.buildHttpRequestParams(httpParams)), true, new HttpRequestUtil.RequestResponseListener() {
            @Override
            public void success(int statuscode, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    String msg = json.getString("msg");
                    if (status.equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                        //更新界面
                        curItem.setIs_praise(1);
                        updateUi();
                        EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_KISS_PHOTO));
                    }
                    showToast(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int statuscode, String response) {

            }
        });
    }

    private void addOrCancelCollection() {
        final NewPhotoItem curItem = mPhotos.get(curIndex);
        String url = null;
        HashMap<String, String> httpParams = new HashMap<String, String>();
        httpParams.put("photo_id", curItem.getPhoto_id());
        httpParams.put("baby_id", curItem.getBaby_id());
        // The current flag picks the endpoint: a photo with is_choiceness 1 goes to the delete
        // call and one with 0 goes to the add call. The analytics event follows the same choice.
        if (curItem.getIs_choiceness() > 0) {
            url = "http://api.photo.example/album/album/delChoicenessPhoto";
            MobclickAgent.onEvent(mContext, UmengTouchEvent.CANCEL_CHOICENESS);
        } else {
            url = "http://api.photo.example/album/album/addChoicenessPhoto";
            MobclickAgent.onEvent(mContext, UmengTouchEvent.CHOICENESS);
        }
        HttpRequestUtil.doHttpPostRequest(mContext, url, new RequestParams(HttpRequestUtil.buildHttpRequestParams(httpParams)), true, new HttpRequestUtil.RequestResponseListener() {
            @Override
            public void success(int statuscode, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    String msg = json.getString("msg");
                    if (status.equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                        //更新界面
                        if (curItem.getIs_choiceness() > 0) {
                            curItem.setIs_choiceness(0);
                        } else {
                            curItem.setIs_choiceness(1);
                        }
                        // The buttons follow the photo now shown, which may no longer be curItem.
                        updateUi();
                        // The bundle carries no entries; only the event type is posted.
                        Bundle bundle = new Bundle();
                        EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_ADD_OR_REMOVE_COLLECTION, bundle));
                    }
                    showToast(msg);
                } catch (JSONException e) {
                    // An answer without status or msg is reported to the user as a failed
                    // operation.
                    showToast(ActivityNewPhotos.this.getString(R.string.oprate_fail));
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int statuscode, String response) {
                showToast(ActivityNewPhotos.this.getString(R.string.oprate_fail));
            }
        });
    }

    private void sharePhoto() {
        // Works as a toggle: a tap while the popup shows closes it and drops the reference.
        // Otherwise the share text is fetched first, and the popup is built only after it arrives.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        } else {
            HashMap<String, String> httpParams = new HashMap<String, String>();
            // The baby id comes from BabyInfoUtil, not from the photo item, while the photo id
            // belongs to the photo on screen.
            httpParams.put("baby_id", BabyInfoUtil.getCurBabyId());
            httpParams.put("photo_id", mPhotos.get(curIndex).getPhoto_id());
            // URL and id are read before the request, so the popup shares the photo shown at tap
            // time even if the user flips before the answer.
            final String photo_url = mPhotos.get(curIndex).getPhoto();
            final String photo_id = mPhotos.get(curIndex).getPhoto_id();
            HttpRequestUtil.doHttpGetRequest(mActivity, "http://api.photo.example/baby/baby/getShareContent", new RequestParams(HttpRequestUtil.buildHttpRequestParams(httpParams)), true, new HttpRequestUtil.RequestResponseListener() {
                @Override
                public void success(int statuscode, String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        JSONObject data = json.getJSONObject("data");
                        String title = data.getString("title");
                        String album_url = "http://photo.example/album/album/photoView?photo_id=" + photo_id;
                        // The popup is stored here so the next share tap can find and dismiss it.
                        mPopupWindow = PtThirdSharePopupWindow.Create(mActivity, "http://www.photo-site.example/", photo_url, title, PtThirdSharePopupWindow.SHARE_PHOTO, album_url);
                        mPopupWindow.showAtLocation(
                                share_layout,
                                Gravity.BOTTOM, 0, 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failed(int statuscode, String response) {
                    Loger.d("response:::" + response);
                }
            });
        }
    }

    private void updateUi() {

        // Reads only curIndex, so callers must move the index first. The counter is 1-based: index
        // 0 of 3 photos shows 1/3.
        NewPhotoItem curItem = mPhotos.get(curIndex);
        title_tv.setText(curItem.getBabyName() + "的新靓照");
        uploader.setText("by" + curItem.getUploader());
        right_btn.setText(curIndex + 1 + "/" + mPhotos.size());
        // The selected state of each icon mirrors the item's flag; any value above 0 counts as
        // set.
        if (curItem.getIs_choiceness() > 0) {
            collection.setSelected(true);
        } else {
            collection.setSelected(false);
        }
        if (curItem.getIs_praise() > 0) {
            kiss.setSelected(true);
        } else {
            kiss.setSelected(false);
        }
    }

    /**
     * Sends every photo's baby id, duplicates included, as one string in ArrayList.toString form;
     * two photos of baby 7 give "[7, 7]".
     */
    private void clearBabyLatelyUpload() {
        HashMap<String, String> httpParams = new HashMap<String, String>();
        ArrayList<String> baby_ids = new ArrayList<String>();
        for (int i = 0; i < mPhotos.size(); i++) {
            baby_ids.add(mPhotos.get(i).getBaby_id());
        }
        httpParams.put("baby_ids", baby_ids.toString());
        HttpRequestUtil.doHttpPostRequest(mContext, "http://api.photo.example/baby/baby/clearBabyLatelyUpload", new RequestParams(HttpRequestUtil.buildHttpRequestParams(httpParams)), new HttpRequestUtil.RequestResponseListener() {
            @Override
            public void success(int statuscode, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    // A non-200 status shows the server's error text, while a transport failure is
                    // only logged.
                    if (!status.equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                        showToast(HttpRequestUtil.getResponseErrorMsg(response));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int statuscode, String response) {
                Loger.d("response:::" + response);
            }
        });
    }

    private void initView() {
        // Checks the size again before it enables the three action rows, shows the first photo's
        // header, loads the images and clears the upload marks, in that order.
        if (mPhotos.size() > 0) {
            kiss_layout.setClickable(true);
            collection_layout.setClickable(true);
            share_layout.setClickable(true);
            updateUi();
            initFImageData();
            clearBabyLatelyUpload();
        }
    }

    /**
     * URLs are passed in mPhotos order, so a position in the flip view matches the same index in
     * mPhotos.
     */
    private void initFImageData() {
        Loger.d("initFImageData");
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < mPhotos.size(); i++) {
            list.add(mPhotos.get(i).getPhoto());
        }
        // The array is sized to the list, so toArray fills it and returns it without allocating
        // another one.
        String[] imgUrls = new String[list.size()];
        list.toArray(imgUrls);
        fl_view.setImageUrls(imgUrls);
    }

}
