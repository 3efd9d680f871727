/*
 * Syncs the current baby's album list page by page. Each GET sends the baby id and the stored
 * operate_time, and each response's operate_time is saved before the next page is requested, so
 * the next request continues from there. Pages chain through doAnalyzeAlbumListNewData calling
 * doSyncRequest again, and each page's list is queued in CacheManager as a CacheAlbumListDataTask.
 * response(true) comes only from the callback of the last page's cache task. A non-200 status, a
 * parse error or a failed request reports response(false) and ends the chain.
 */
package com.dratavia.album.main.request;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.base.IPTRequest;
import com.dratavia.album.cache.CacheManager;
import com.dratavia.album.cache.task.CacheAlbumListDataTask;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.FileOperateUtil;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RequestSyncAlbumList implements IPTRequest<Boolean>{

    Context mContext;
    public RequestSyncAlbumList(Context mContext){
        this.mContext=mContext;
    }
    @Override
    public void request() {
        doSyncRequest();
    }

    /**
     * 开始分页请求.
     */
    private void doSyncRequest(){
        final String baby_id = BabyInfoUtil.getCurBabyId();
        // With the default baby id there is nothing to sync, and the method returns without
        // calling response() at all, so the caller gets no result.
        if (DrataViaConstants.DEFAULT_BABY_ID.equals(baby_id)) {
            return;
        }
        Loger.d("doSyncRequest........");
        // Read again for every page, so a chained call sends the timestamp that the previous page
        // just stored.
        final String operate_time=FileOperateUtil.getAlbumLastUpadteTimeStamp(baby_id);
        HashMap<String, String> requestData = new HashMap<String, String>();
        requestData.put("baby_id", baby_id);
        requestData.put("operate_time",operate_time);
        HttpRequestUtil.doHttpGetRequest(mContext
                , "http://api.photo-album.example/baby/baby/albumListNew"
                , new RequestParams(HttpRequestUtil.buildHttpRequestParams(requestData))
                , false
                , false
                , new HttpRequestUtil.RequestResponseListener() {
                    @Override
                    public void success(int statuscode, String response) {
                        try {
                            JSONObject responseobj = new JSONObject(response);
                            String status=responseobj.optString("status");
                            // Any status other than the 200 code reports false before the stored
                            // timestamp is changed.
                            if(HttpRequestUtil.ResponseCode.api_code_200.equals(status)){
                                doAnalyzeAlbumListNewData(responseobj.optJSONObject("data"));
                            } else {
                                response(false);
                            }
                        } catch (Exception e) {
                            // Also catches a null data object, which throws NullPointerException
                            // inside doAnalyzeAlbumListNewData because that method runs within
                            // this try block.
                            e.printStackTrace();
                            response(false);
                        }
                    }

                    @Override
                    public void failed(int statuscode, String response) {
                        response(false);
                    }
                });
    }

    /**
     * 解析数据.
     */
    private void doAnalyzeAlbumListNewData(JSONObject data) {
        JSONArray list = data.optJSONArray("list");
        String next_page = data.optString("next_page");
        String operate_time = data.optString("operate_time");
        // Saved before the next request is sent, because doSyncRequest reads this value back as
        // the new operate_time.
        FileOperateUtil.setAlbumLastUpadteTimeStamp(BabyInfoUtil.getCurBabyId(), operate_time);
        final boolean isLastPage;
        // Only the exact text "-1" marks the last page. An empty or missing next_page counts as
        // more to fetch, so "2" requests again and "-1" stops.
        if (next_page != null && next_page.equals("-1")) {
            isLastPage = true;
        } else {
            isLastPage = false;
        }
        Loger.d("isLastPage::"+isLastPage);
        if (!isLastPage) {
            // The next page is requested before this page is queued for caching.
            doSyncRequest();
        }
        // list may be null when the page has no list array, and it is passed to the task as it is.
        CacheManager.getInstance().addCacheTask(new CacheAlbumListDataTask(list, new CacheAlbumListDataTask.CallBack() {
            @Override
            public void doCallBack() {
                // Tasks for earlier pages report nothing, and only the last page's task calls
                // response(true).
                if (isLastPage) {
                    response(true);
                }
            }
        }));
    }

}
