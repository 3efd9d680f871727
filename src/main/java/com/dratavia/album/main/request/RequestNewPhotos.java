/*
 * Fetches recent photos with a GET request built from an empty parameter map, so it carries only
 * what HttpRequestUtil.buildHttpRequestParams adds. A success response is checked for the 200
 * status, its data object is flattened by doAnalyzeDataList into a list of NewPhotoItem, and that
 * list goes to the Callback given to the constructor. The server groups photos under an uploader
 * and baby, and the parser copies each group's uploader, baby_id and babyName onto every photo in
 * that group.
 */
package com.dratavia.album.main.request;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.main.bean.NewPhotoItem;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestNewPhotos {

    private Context mContext;
    /**
     * May be null, in which case a successful response is still parsed but the result is dropped.
     */
    private Callback mCallback;

    public RequestNewPhotos(Context mContext, Callback mCallback) {
        this.mContext = mContext;
        this.mCallback = mCallback;
    }

    public void start() {
        HashMap<String, String> requestData = new HashMap<String, String>();
        HttpRequestUtil.doHttpGetRequest(mContext
                , "http://api.photo-album.example/baby/baby/getBabyLatelyPhoto"
                , new RequestParams(HttpRequestUtil.buildHttpRequestParams(requestData))
                , new HttpRequestUtil.RequestResponseListener() {
                    @Override
                    public void success(int statuscode, String response) {
                        try {
                            // The body is parsed once for the status and again for data. getString
                            // returns the data object as text, which is then parsed a third time.
                            // A missing status or data key throws JSONException, which is caught
                            // below, so the callback is not called.
                            String statusCode = new JSONObject(response).getString("status");
                            // Any other status ends here without a callback and without a log
                            // line.
                            if (statusCode.equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                                String str = new JSONObject(response).getString("data");
                                ArrayList<NewPhotoItem> newPhotos = doAnalyzeDataList(new JSONObject(str));
                                if (mCallback != null) {
                                    mCallback.callback(newPhotos);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(int statuscode, String response) {
                        // A failed request is only logged, and the callback is never told.
                        Loger.d("response:::" + response);
                    }
                });
    }

    /**
     * 解析 list 列表数据.
     */
    private ArrayList<NewPhotoItem> doAnalyzeDataList(JSONObject data) {
        // Always returns a list, which is empty when data has no list array or no valid photos.
        ArrayList<NewPhotoItem> newPhotos = new ArrayList<NewPhotoItem>();
        JSONArray list = data.optJSONArray("list");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                // An element that is not an object leaves o null and is skipped instead of ending
                // the loop, so one bad group does not drop the others.
                JSONObject o = null;
                try {
                    o = list.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (o != null) {
                    // optString returns an empty string for a missing key, so these group fields
                    // are never null on the items.
                    String uploader = o.optString("uploader");
                    String baby_id = o.optString("baby_id");
                    String babyName = o.optString("babyName");
                    JSONArray photo_list = o.optJSONArray("photo_list");
                    if (photo_list != null) {
                        // Flattens groups in server order; for example, groups of 3 and 2 photos
                        // give 5 items, with the first 3 carrying the first group's uploader and
                        // baby.
                        for (int j = 0; j < photo_list.length(); j++) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = photo_list.getJSONObject(j);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (jsonObject != null) {
                                String photo_id = jsonObject.optString("photo_id");
                                String photo = jsonObject.optString("photo");
                                // optInt gives 0 for a missing key, so absent praise or choiceness
                                // flags read as 0.
                                int is_praise = jsonObject.optInt("is_praise");
                                int is_choiceness = jsonObject.optInt("is_choiceness");
                                NewPhotoItem item = new NewPhotoItem();
                                item.setUploader(uploader);
                                item.setBaby_id(baby_id);
                                item.setBabyName(babyName);
                                item.setPhoto_id(photo_id);
                                item.setPhoto(photo);
                                item.setIs_praise(is_praise);
                                item.setIs_choiceness(is_choiceness);
                                newPhotos.add(item);
                            }
                        }
                    }
                }
            }
        }
        return newPhotos;
    }

    /**
     * Receives the flattened list only after a 200 status response has been parsed without an
     * exception.
     */
    public interface Callback {
        void callback(ArrayList<NewPhotoItem> newPhotos);
    }
}
