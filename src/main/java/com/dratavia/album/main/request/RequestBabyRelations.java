/*
 * Fetches a baby's relationship list with a GET request that uses the caller's RequestParams,
 * turns each JSON entry into a FamilyItem, and passes the list to response(). The class is
 * abstract and depends on IPTRequest, so a concrete subclass must be created before request() can
 * run. Results are appended to the familyItems field, and nothing in the shown code clears that
 * field. Because of this, a second request() on the same instance passes on entries from both
 * calls.
 */
package com.dratavia.album.main.request;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.base.IPTRequest;
import com.dratavia.album.child.bean.FamilyItem;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.StringHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RequestBabyRelations implements IPTRequest<ArrayList<FamilyItem>> {

    Context mContext;
    RequestParams requestParams;
    /**
     * Shared by every call on this instance: each parsed entry is appended here, and this same
     * list object is the one passed to response().
     */
    ArrayList<FamilyItem> familyItems = new ArrayList<FamilyItem>();
    public RequestBabyRelations(Context mContext, RequestParams requestParams) {
        this.mContext = mContext;
        this.requestParams = requestParams;
    }

    @Override
    public void request() {
        HttpRequestUtil.doHttpGetRequest(mContext, "http://api.photo-album.example/baby/baby/getRelationshipList", requestParams, new HttpRequestUtil.RequestResponseListener() {

            @Override
            public void success(int statuscode, String response) {

                // response() is not called for an empty body, a null result from getResponseData
                // or a missing list array. The failed callback below is empty, so in all of these
                // cases the caller hears nothing.
                if (!StringHelper.isEmpty(response)) {
                    JSONObject responseObj = HttpRequestUtil.getResponseData(response);
                    if (responseObj != null) {

                        JSONArray array = responseObj.optJSONArray("list");
                        if (array != null) {
                            String[] relationships = new String[array.length()];
                            for (int i = 0; i < array.length(); i++) {
                                try {
                                    // An element that is not a JSON object throws here and is
                                    // skipped, so the result can hold fewer items than the array.
                                    JSONObject obj = array.getJSONObject(i);
                                    String id = obj.optString("id");
                                    String name = obj.optString("name");
                                    String tag = obj.optString("tag");
                                    int is_admin = obj.optInt("is_admin");
                                    int is_new = obj.optInt("is_new");
                                    String avatar = obj.optString("avatar");

                                    FamilyItem familyItem = new FamilyItem();
                                    familyItem.setId(id);
                                    familyItem.setTag(tag);
                                    // An is_admin above zero sets the admin flag and adds the
                                    // admin suffix to the display name; for example, "A" with
                                    // is_admin 1 becomes "A(管理员)". A missing is_admin reads as 0
                                    // from optInt, so the entry is treated as a non-admin.
                                    if (is_admin > 0) {
                                        name += "(管理员)";
                                        familyItem.setAdmin(true);
                                    } else {
                                        familyItem.setAdmin(false);
                                    }

                                    familyItem.setName(name);
                                    familyItem.setNew(is_new > 0);
                                    familyItem.setAvatar(avatar);

                                    familyItems.add(familyItem);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Called once after the loop, even if every element was skipped, in
                            // which case the list is empty or holds only earlier entries.
                            response(familyItems);
                        }
                    }
                }
            }

            @Override
            public void failed(int statuscode, String response) {

            }
        });
    }
}
