/*
 * Shows one photo of the detail pager and keeps a PhotoViewItem for it that the hosting
 * ActivityPhotoDetail reads by position. onCreateView displays the URL from the arguments at once,
 * builds a first item from the local upload table, then starts two GET requests: one for the users
 * who praised the photo and one for the full photo detail. Their callbacks can finish in either
 * order, and both share the item field. getKissed adds users to the object it was handed, and
 * getPhotoItemDetail swaps the field for the server copy. Each callback then reports whatever the
 * field holds at that moment.
 */
package com.dratavia.album.photodetail;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseFragment;
import com.dratavia.album.db.FileUploadDBHelper;
import com.dratavia.album.db.tables.FileInfo;
import com.dratavia.album.photodetail.bean.PhotoViewItem;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.widget.rounder.RoundProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoViewFragment extends BaseFragment {
    /**
     * Position of this page in the pager, sent back with every UI update so the activity knows
     * which page changed.
     */
    private int index;
    private ImageView imageView;
    private PhotoViewItem item;
    private RoundProgressBar round_progress_bar;
    private boolean useLocal = false;//是否使用本地数据

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_view, container, false);
        imageView = (ImageView) view.findViewById(R.id.photo);
        round_progress_bar = (RoundProgressBar) view.findViewById(R.id.round_progress_bar);
        Bundle bundle = getArguments();
        if (bundle != null) {
            index = bundle.getInt("index");
            String photoId = bundle.getString("photoId");
            String photoUrl = bundle.getString("photoUrl");
            useLocal = bundle.getBoolean("useLocal", false);
            // Displays the URL from the arguments right away. The detail callback later displays
            // the server's photo URL into the same view with progress tracking.
            ImageLoader.getInstance().displayImage(photoUrl, imageView, BitmapHelper.getImageLoaderOptions(true, null));
            // Built before either request starts, so both callbacks always have a non-null item to
            // work with.
            item = getLocalItem(photoId, photoUrl);
            // The item is passed in explicitly, so praise users go onto this local object even if
            // the detail response has already replaced the field.
            getKissed(photoId, item);
            getPhotoItemDetail(photoId);
        }
        return view;
    }

    /**
     * Looks up upload rows by photoId and copies the first one's choiceness flag, praise count and
     * labels. If no row matches, the item carries only the id and URL, with tag and praise-user
     * lists left null.
     */
    private PhotoViewItem getLocalItem(final String photoId, String photoUrl) {
        PhotoViewItem localItem = new PhotoViewItem(photoId, photoUrl);
        // The filter map is filled in an anonymous subclass's initializer, which is why photoId
        // must be final.
        List<FileInfo> list = FileUploadDBHelper.getInstance().queryList(new HashMap<String, String>() {
            {
                put("photoId", photoId);
            }
        });
        // Extra rows for the same photoId are ignored. Only index 0 is used.
        if (list != null && list.size() > 0) {
            FileInfo item = list.get(0);
            localItem.setIs_choiceness(item.getIs_choiceness());
            localItem.setPraiseNums(item.getPraise_nums());
            localItem.setTaglist(getLocalLabelList(item.getPicLabel()));
            localItem.setPraiseUserList(new ArrayList<PhotoViewItem.PraiseUserItem>());//本地相片无点赞用户
        }

        return localItem;
    }

    /**
     * Turns a stored JSON array text such as ["a","b"] into a list of two strings. Empty input
     * gives an empty list.
     */
    private static ArrayList<String> getLocalLabelList(String str) {
        ArrayList<String> labelList = new ArrayList<String>();
        if (!StringHelper.isEmpty(str)) {
            try {
                JSONArray jsonArray = new JSONArray(str);
                for (int i = 0; i < jsonArray.length(); i++) {
                    labelList.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return labelList;
    }

    /**
     * Fetches the praise users with photo_id as the only parameter. A failed request is ignored
     * and the item is left as it was.
     */
    void getKissed(String photo_id, final PhotoViewItem item) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("photo_id", photo_id);
        HttpRequestUtil.doHttpGetRequest(mActivity, "https://api.photo-album.example/album/album/getPhotoPraiseUser",
                new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)),
                new HttpRequestUtil.RequestResponseListener() {
                    @Override
                    public void failed(int statuscode, String response) {
                    }

                    @Override
                    public void success(int statuscode, String response) {
                        try {
                            // Expects a body shaped like {"data":{"user_list":[...]}}. Any other
                            // shape throws and is caught below.
                            JSONObject jsonObject = new JSONObject(response).getJSONObject("data");
                            JSONArray jsArray = jsonObject.getJSONArray("user_list");
                            // A photo with no local row starts without a list.
                            if (item.getPraiseUserList() == null) {
                                item.setPraiseUserList(new ArrayList<PhotoViewItem.PraiseUserItem>());
                            }
                            for (int i = 0; i < jsArray.length(); i++) {
                                // getString on an object element yields its JSON text, which Gson
                                // then maps onto PraiseUserItem.
                                String itemstring = jsArray.getString(i);
                                PhotoViewItem.PraiseUserItem praiseUserItem = new Gson().fromJson(itemstring, PhotoViewItem.PraiseUserItem.class);
                                item.getPraiseUserList().add(praiseUserItem);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs even after a parse error, and sends the current field rather than
                        // the parameter, so it may report the server copy.
                        updateCurViewUI(PhotoViewFragment.this.item);
                    }
                });
    }

    /**
     * Loads the full photo record. Only a status equal to api_code_200 replaces the item; any
     * other status shows the server's msg as a toast.
     */
    public void getPhotoItemDetail(String photo_id) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("photo_id", photo_id);
        Loger.d("dev+++getPhotoItemDetail()++photo_id=" + photo_id);
        HttpRequestUtil.doHttpGetRequest(mActivity, "https://api.photo-album.example/album/album/photoDetail",
                new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)),
                new HttpRequestUtil.RequestResponseListener() {
                    @Override
                    public void failed(int statuscode, String response) {
                    }

                    @Override
                    public void success(int statuscode, String response) {
                        try {
                            JSONObject jo = new JSONObject(response);
                            String status = jo.getString("status");
                            if (status.equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                                String dataString = jo.getString("data");
                                // Replaces the whole item with the server copy. Local table values
                                // are not carried over; users added by getKissed are kept when the
                                // copy lists none.
                                PhotoViewItem kissedItem = item;
                                item = new Gson().fromJson(dataString, PhotoViewItem.class);
                                if (item.getPraiseUserList() == null) {
                                    item.setPraiseUserList(kissedItem.getPraiseUserList());
                                }
                                updateCurViewUI(item);

                                // These options replace the helper options used in onCreateView
                                // for this second load of the full photo.
                                DisplayImageOptions options = new DisplayImageOptions.Builder()
                                        .considerExifParams(true)
                                                // 设置下载的图片是否缓存在内存中
                                        .cacheInMemory(true)
                                                // 设置下载的图片是否缓存在SD卡中
                                        .cacheOnDisk(true)
                                        .bitmapConfig(Bitmap.Config.RGB_565)
                                        .build();
                                ImageLoader.getInstance().displayImage(item.getPhoto(), imageView, options,
                                        new ImageLoadingListener() {
                                            @Override
                                            public void onLoadingStarted(String s, View view) {
                                            }

                                            // The progress bar is hidden on failure, completion
                                            // and cancellation alike, so it never stays on screen
                                            // after loading ends.
                                            @Override
                                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                                round_progress_bar.setVisibility(View.INVISIBLE);
                                            }

                                            @Override
                                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                                round_progress_bar.setVisibility(View.INVISIBLE);
                                            }

                                            @Override
                                            public void onLoadingCancelled(String s, View view) {
                                                round_progress_bar.setVisibility(View.INVISIBLE);
                                            }
                                        }, new ImageLoadingProgressListener() {
                                            @Override
                                            public void onProgressUpdate(String s, View view, int current, int total) {
                                                // Integer percent. For example, 512 of 2048 bytes
                                                // gives 51200 / 2048 = 25.
                                                int progress = current * 100 / total;
                                                round_progress_bar.setProgress(progress);

                                            }
                                        }
                                );
                            } else {
                                String msg = jo.getString("msg");
                                mActivity.showToast(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }


    /**
     * 通知界面更新
     */
    private void updateCurViewUI(PhotoViewItem item) {
        // getActivity returns null once the fragment is detached, so late responses are dropped.
        // The cast requires the host to be ActivityPhotoDetail.
        ActivityPhotoDetail detailActivity = (ActivityPhotoDetail) getActivity();
        if (detailActivity != null) {
            detailActivity.updateCurViewUiByPositon(index, item);
        }
    }

    /**
     * Before the detail response arrives, this is the local item built in onCreateView.
     */
    public PhotoViewItem getItem() {
        return item;
    }

}
