/*
 * Fetches every page of one album's photo list for the current baby, starting at page "0" and
 * following each reply's next_page until it reads "-1". Each page's JSON list goes to a cache task
 * queued on CacheManager, and the next page is requested at once without waiting for that task.
 * response(true) comes only from the last page's task callback, while a non-200 status, a parse
 * error or a network failure reports response(false).
 */
package com.dratavia.album.tinyalbum.request;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.base.IPTRequest;
import com.dratavia.album.cache.CacheManager;
import com.dratavia.album.cache.task.CacheAlbumListDataTask;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 同步相册
 * 
 * 
 */
public abstract class RequestSyncAlbumPhotoList implements IPTRequest<Boolean> {

	Context mContext;
	/**
	 * Reflects only the most recently parsed page.
	 */
	boolean isLastPage = false;
	String album_id;

	public RequestSyncAlbumPhotoList(Context context, String album_id) {
		mContext = context;
		this.album_id = album_id;
	}

	@Override
	public void request() {

		// Paging starts at "0"; later page numbers are taken verbatim from the server's next_page.
		getAlbumPhotosNew("0");

	}

	private void getAlbumPhotosNew(String page) {
		Loger.d("getAlbumPhotosNew---->album_id--->"+album_id);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("baby_id", BabyInfoUtil.getCurBabyId());
		params.put("album_id",album_id);
		params.put("page", page);

		HttpRequestUtil.doHttpGetRequest(mContext, "http://api.photo.example/baby/baby/getAlbumPhotosNew",
				new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), new HttpRequestUtil.RequestResponseListener() {

			@Override
			public void success(int statuscode, String response) {

				try {
					JSONObject responseobj = new JSONObject(response);
					String status = responseobj.optString("status");

					if (HttpRequestUtil.ResponseCode.api_code_200.equals(status)) {
						JSONObject data = responseobj.optJSONObject("data");

						JSONArray list = data.optJSONArray("list");
						// getString throws if next_page is missing, and a missing data object
						// throws on the line above; both fall into the catch and report failure.
						String page = data.getString("next_page");
						isLastPage = "-1".equals(page);
						// Each page's task reports with its own flag, so only the last page's task ends the sync.
						final boolean lastPage = isLastPage;

						CacheManager.getInstance().addCacheTask(new CacheAlbumListDataTask(list, new CacheAlbumListDataTask.CallBack() {
							@Override
							public void doCallBack() {
								if (lastPage)
									RequestSyncAlbumPhotoList.this.response(true);
							}
						}));

						if (!isLastPage) {
							getAlbumPhotosNew(page);
						}

					} else {
						RequestSyncAlbumPhotoList.this.response(false);
					}
				} catch (Exception e) {
					RequestSyncAlbumPhotoList.this.response(false);
					e.printStackTrace();
				}
			}

			@Override
			public void failed(int statuscode, String response) {
				RequestSyncAlbumPhotoList.this.response(false);
			}
		});

	}

}
