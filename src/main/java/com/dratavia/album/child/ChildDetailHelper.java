/*
 * Fetches one baby's details for a listener, answering first from the local ChildInfo cache when
 * it has an entry and then again from the server. get reports the cached row right away and then
 * requests the details. A 200 response is parsed, written back to the database and reported. The
 * listener can therefore be called twice for one get, and it receives null when the request fails
 * or its body cannot be parsed, even after a cached result.
 */
package com.dratavia.album.child;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.db.ChildInfoDbHelper;
import com.dratavia.album.db.tables.ChildInfo;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildDetailHelper {
    private Context mContext;
    private DetailResultListener listener;
    private String baby_id;
    private ChildInfoDbHelper mDBHelper;

    public ChildDetailHelper(Context mContext, String baby_id, DetailResultListener listener) {
        this.mContext = mContext;
        this.baby_id = baby_id;
        this.listener = listener;
        mDBHelper = ChildInfoDbHelper.getInstance();
    }

    /**
     * The cache lookup runs synchronously before the request, so a cached row reaches the listener
     * before any network answer.
     */
    public void get() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("baby_id", baby_id);

        ChildInfo cache = mDBHelper.getChildInfoFromDatabase(baby_id);
        if (cache != null) {
            showResult(cache);
        }

        HttpRequestUtil.doHttpGetRequest(mContext, "https://api.photo.example/baby/baby/getBabyDetailInfo", new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), false, true, new HttpRequestUtil.RequestResponseListener() {
            @Override
            public void success(int statuscode, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    // A non-200 status ends here without calling the listener, so a caller with no
                    // cache entry hears nothing.
                    if (status.equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                        doAnalyzeDataList(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showResult(null);
                }
            }

            @Override
            public void failed(int statuscode, String response) {
                Loger.d("response:::" + response);
                showResult(null);
            }
        });
    }

    /**
     * Uses only the first entry of the data array that is a JSON object: it is saved, reported,
     * and the method returns. An absent or empty array reports nothing.
     */
    private void doAnalyzeDataList(JSONObject data) {
        JSONArray list = data.optJSONArray("data");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = null;
                try {
                    o = list.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (o != null) {
                    String id = o.optString("id");
                    String name = o.optString("name");
                    String birthday = o.optString("birthday");
                    String sex = o.optString("sex");
                    String avatar = o.optString("avatar");
                    String relationship = o.optString("relationship");
                    String create_uid = o.optString("create_uid");
                    String is_admin = o.optString("is_admin");


                    ChildInfo child = new ChildInfo();
                    child.setBabyId(id);
                    child.setName(name);
                    child.setAvatar(avatar);
                    child.setSex(sex);
                    child.setRelation(relationship);
                    child.setBirthday(birthday);
                    child.setCreateUid(create_uid);
                    child.setIs_admin(is_admin);
                    // Stored before reporting, so the next get finds this fresh row in the cache.
                    mDBHelper.updateChildInfoToDatabase(child);
                    showResult(child);
                    return;
                }
            }
        }
    }

    private void showResult(ChildInfo child) {
        // A null listener is allowed. The fetch then still refreshes the database.
        if (listener != null) listener.result(child);
    }

    public interface DetailResultListener {
        void result(ChildInfo child);
    }

}
