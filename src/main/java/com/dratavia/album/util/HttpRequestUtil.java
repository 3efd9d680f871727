/*
 * Sends GET, POST and multipart upload requests with the loopj async client and hands the UTF-8
 * decoded body to a listener. GET and POST key a disk cache on the url plus the params string:
 * successful bodies are written on a background thread, and the cache is read back when the device
 * is offline and, for GET, when a request fails. A body whose JSON status is "-2" is posted to the
 * event bus instead of reaching the listener. Optional per-request loading dialogs are shown
 * before sending and dismissed in the callbacks, and static helpers pull status, msg and data out
 * of the JSON envelope.
 */
package com.dratavia.album.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.application.GlobalApplication;
import com.dratavia.album.dialog.DialogBuilderFactory;
import com.dratavia.album.dialog.LoadingDialogBuilder;
import com.dratavia.album.eventbus.BasePostEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description 简化的Http请求Util
 * 
 */
public class HttpRequestUtil {

    /**
     * Milliseconds, so 15 seconds, applied as the client timeout by the GET and POST methods; the
     * upload client keeps its default.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 15 * 1000;
    /**
     * Application context captured when the class loads; the overload without a Context and
     * getResponseStateMessage use it, so GlobalApplication must already exist by then.
     */
    private static Context context = GlobalApplication.getInstance();

    /**
     * The field names follow the same api_code_ prefix that getResponseStateMessage uses to look
     * up string resources.
     */
    public static class ResponseCode {
        public static String api_code_200 = "200";
        public static String api_code_10001 = "10001";
        public static String api_code_10002 = "10002";
        public static String api_code_10003 = "10003";
        public static String api_code_10004 = "10004";
        public static String api_code_10005 = "10005";
        public static String api_code_10006 = "10006";
        public static String api_code_11001 = "11001";
        public static String api_code_11002 = "11002";
        public static String api_code_11003 = "11003";
        public static String api_code_11004 = "11004";
        public static String api_code_11005 = "11005";
        public static String api_code_50001 = "50001";
        public static String api_code_50002 = "50002";
        public static String api_code_50003 = "50003";
        public static String api_code_50004 = "50004";
    }

    /**
     * 为请求参数添加公共字段
     */
    public static HashMap buildHttpRequestParams(HashMap params) {
        // Adds the shared fields to the caller's map in place and returns that same map,
        // overwriting any keys of the same names; a null map is returned as null.
        if (params != null) {
            params.put("version", AppHelper.getVersionCode() + "");
            params.put("platform_id", DrataViaConstants.PLATFORM_ID);
            params.put("appid", DrataViaConstants.APP_ID);
            params.put("client_type", DrataViaConstants.CLIENT_TYPE);
            params.put("token", UserUtil.getUserToken());
            params.put("device_id", AppHelper.getDeviceId());
            params.put("uid", UserUtil.getUserId());
        }
        return params;
    }

    /**
     * success receives the HTTP status and decoded body, or a cached body with status 200; failed
     * receives the error body or the network_error string.
     */
    public interface RequestResponseListener {
        void success(int responseStatusCode, String success);

        void failed(int responseStatusCode, String failed);
    }

    /**
     * doFileUploadRequest feeds onprogress with bytes written and total size, both narrowed to
     * int.
     */
    public interface FileUploadRequestResponseListener extends RequestResponseListener {
        void onprogress(int progress, int total);
    }

    /**
     * Defaults isCache to true, so the response is cached and an offline device is answered from
     * the cache.
     */
    public static void doHttpGetRequest(Context ctx, String url, RequestParams params, boolean showLoading,
            final RequestResponseListener listener) {
        doHttpGetRequest(ctx, url, params, showLoading, true, listener);
    }

    /**
     * Four-argument GET: no loading dialog, caching on.
     */
    public static void doHttpGetRequest(Context ctx, String url, RequestParams params,
            final RequestResponseListener listener) {
        doHttpGetRequest(ctx, url, params, false, true, listener);
    }

    public static void doHttpGetRequest(Context ctx, String url, RequestParams params, boolean showLoading,
            final boolean isCache, final RequestResponseListener listener) {
        Loger.d("get url:" + url + "?" + params);
        // 使用完整的链接和参数作为key存储
        String fileName = url;
        if (params != null) {
            fileName += params.toString();
        }
        // With caching on, an offline device that has a cached body is answered at once and no
        // request is sent; offline with no cache shows a toast and still sends the request.
        if (isCache && checkNetwork(ctx, url, listener, fileName)) {
            return;
        }

        // Copied into a final local so the anonymous handler can read it.
        final String finalFileName = fileName;
        // Each request keeps its own dialog, so one request cannot dismiss or strand another's.
        final Dialog loadingDialog = showLoadingDialog(ctx, showLoading);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(DEFAULT_SOCKET_TIMEOUT);
        client.get(ctx, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (listener != null) {
                    String response;
                    try {
                        // Decodes as UTF-8 whatever charset the server declares.
                        response = new String(responseBody, "Utf-8");
                        Loger.d("get url:" + url + ", response----> " + response);
                        if (isCache) {
                            // The write runs on its own thread, so the listener is not held up by
                            // disk I/O.
                            doCacheResponse(finalFileName, response);
                        }
                        // Status "-2" goes to the event bus as EVENTBUS_USER_LOGIN_OTHER instead of
                        // the listener. A body that is not JSON yields "" and reaches success.
                        if (HttpRequestUtil.getResponseCode(response).equals("-2")) {
                            EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_USER_LOGIN_OTHER));
                        } else {
                            listener.success(statusCode, response);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Runs even when listener is null; hideLoadingDialog does nothing when no dialog
                // was requested.
                hideLoadingDialog(loadingDialog);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (listener != null) {
                    // Rebuilds the same url-plus-params key used for caching; the cached body is
                    // tried on any failure, even when isCache was false for this call.
                    String cacheName = url;
                    if (params != null) {
                        cacheName += params.toString();
                    }
                    String localCache = getCacheResponse(cacheName);
                    if (!StringHelper.isEmpty(localCache)) {
                        // A cached body is reported as success with a synthetic 200 status, and
                        // the early return means failed is not called.
                        listener.success(200, localCache);
                        hideLoadingDialog(loadingDialog);
                        Loger.d("url:" + url + " ,getCacheResponse---->" + localCache);
                        return;
                    }

                    String response;
                    try {
                        if (responseBody != null) {
                            response = new String(responseBody, "Utf-8");
                            Loger.d("response----------->" + response);
                            listener.failed(statusCode, response);
                        } else {
                            // There is no body to report, so the listener gets the network_error
                            // string instead.
                            listener.failed(statusCode, ctx.getResources().getString(R.string.network_error));
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                hideLoadingDialog(loadingDialog);
            }
        });
    }

    /**
     * Variant without a caller Context or dialog: the application context serves the request, the
     * offline check and the error string, and the caller chooses whether to cache.
     */
    public static void doHttpGetRequest(String url, RequestParams params, final boolean isCache,
            final RequestResponseListener listener) {
        Loger.d("get url:" + url + "?" + params);

        // 使用完整的链接和参数作为key存储
        String fileName = url;
        if (params != null) {
            fileName += params.toString();
        }
        if (isCache && checkNetwork(context, url, listener, fileName)) {
            return;
        }

        final String finalFileName = fileName;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(DEFAULT_SOCKET_TIMEOUT);
        client.get(context, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (listener != null) {
                    String response;
                    try {
                        response = new String(responseBody, "Utf-8");
                        Loger.d("get url:" + url + ", response----> " + response);
                        if (isCache) {
                            doCacheResponse(finalFileName, response);
                        }
                        // Same "-2" routing as the dialog variant: that status never reaches
                        // success.
                        if (HttpRequestUtil.getResponseCode(response).equals("-2")) {
                            EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_USER_LOGIN_OTHER));
                        } else {
                            listener.success(statusCode, response);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (listener != null) {
                    String cacheName = url;
                    if (params != null) {
                        cacheName += params.toString();
                    }
                    String localCache = getCacheResponse(cacheName);
                    if (!StringHelper.isEmpty(localCache)) {
                        // The else here plays the part of the early return in the dialog variant:
                        // a cached body replaces failed.
                        listener.success(200, localCache);
                    } else {
                        String response;
                        try {
                            if (responseBody != null) {
                                response = new String(responseBody, "Utf-8");
                                Loger.d("response----------->" + response);
                                listener.failed(statusCode, response);
                            } else {
                                listener.failed(statusCode, context.getResources().getString(R.string.network_error));
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        });
    }

    /**
     * Returns true only when the device has no usable network, a listener is given and a non-empty
     * cache exists; the caller then skips the request. Every other case returns false, and offline
     * without a cache also shows a network_error toast.
     */
    private static boolean checkNetwork(Context ctx, String url, RequestResponseListener listener, String fileName) {
        // -1 is what getNetworkType returns when no active network is available.
        if (NetUtil.getNetworkType(ctx) == -1) {
            if (listener != null) {
                String localCache = getCacheResponse(fileName);
                if (!StringHelper.isEmpty(localCache)) {
                    listener.success(200, localCache);
                    Loger.d("url:" + url + " ,getCacheResponse---->" + localCache);
                    return true;
                } else {
                    Toast.makeText(ctx, ctx.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
        return false;
    }

    /**
     * Each call starts a new thread and nothing waits for it, so a read right afterwards may not
     * yet see the new body; writes to the same key overwrite each other, and the last thread to
     * finish wins.
     */
    static void doCacheResponse(final String fileName, final String response) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Hashes the url-plus-params string into the cache file key; getCacheResponse must
                // derive the key the same way or reads will miss.
                String key = StringHelper.getMD5Str(fileName);
                File cacheFile = CommonUtils.getExternalCacheFile(key);
                FileOperateUtil.writeStringToFile(cacheFile, response);
            }
        }).start();
    }

    /**
     * Returns the cached body, or an empty string when no cache file exists or it cannot be read,
     * which callers test with StringHelper.isEmpty.
     */
    static String getCacheResponse(String fileName) {

        String encodeName = StringHelper.getMD5Str(fileName);
        File cacheFile = CommonUtils.getExternalCacheFile(encodeName);
        String localCache = FileOperateUtil.readFileToString(cacheFile);
        return localCache;
    }

	/**
	 * Defaults isCache to true.
	 */
	public static void doHttpPostRequest(Context ctx, String url, RequestParams params, boolean showLoading,
			final RequestResponseListener listener) {
        doHttpPostRequest(ctx, url, params, showLoading, true, listener);
    }

    /**
     * Four-argument POST: no loading dialog, caching on.
     */
    public static void doHttpPostRequest(Context ctx, String url, RequestParams params, final RequestResponseListener listener) {
        doHttpPostRequest(ctx, url, params, false, true, listener);
    }

    /**
     * Unlike GET, the offline check runs whatever isCache is, so a cached body can answer an
     * offline call even when this call would not write one.
     */
    public static void doHttpPostRequest(Context ctx, String url, RequestParams params, boolean showLoading, final boolean isCache,
            final RequestResponseListener listener) {
        Loger.d("post url:" + url + "?" + params);
        // 使用完整的链接和参数作为key存储
        String fileName = url;
        if (params != null) {
            fileName += params.toString();
        }
        if (checkNetwork(ctx, url, listener, fileName)) {
            return;
        }

        final String finalFileName = fileName;
        // Each request keeps its own dialog, so one request cannot dismiss or strand another's.
        final Dialog loadingDialog = showLoadingDialog(ctx, showLoading);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(DEFAULT_SOCKET_TIMEOUT);
        client.post(ctx, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Dismissed before the listener runs here, the reverse of the GET order.
                hideLoadingDialog(loadingDialog);
                if (listener != null) {
                    String response;
                    try {
                        response = new String(responseBody, "Utf-8");
                        Loger.d("post url:" + url + ", response---->" + response);
                        if (isCache) {
                            doCacheResponse(finalFileName, response);
                        }
                        if (HttpRequestUtil.getResponseCode(response).equals("-2")) {
                            EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_USER_LOGIN_OTHER));
                        } else {
                            listener.success(statusCode, response);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // POST failures never fall back to the cache; only the offline check in
                // checkNetwork reads it.
                if (listener != null) {
                    String response;
                    try {
                        if (responseBody != null) {
                            response = new String(responseBody, "Utf-8");
                            listener.failed(statusCode, response);
                        } else {
                            listener.failed(statusCode, ctx.getResources().getString(R.string.network_error));
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                hideLoadingDialog(loadingDialog);
            }
        });
    }

    /**
     * No timeout, cache, dialog, offline check or "-2" routing: the body goes straight to success
     * or failed.
     */
    public static void doFileUploadRequest(final Context ctx, String url, RequestParams params, FileUploadRequestResponseListener listener) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(ctx, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (listener != null) {
                    String response;
                    try {
                        response = new String(responseBody, "Utf-8");
                        Loger.d("response----------->" + response);
                        listener.success(statusCode, response);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (listener != null) {
                    String response;
                    try {
                        if (responseBody != null) {
                            response = new String(responseBody, "Utf-8");
                            Loger.d("response----------->" + response);
                            listener.failed(statusCode, response);
                        } else {
                            listener.failed(statusCode, ctx.getResources().getString(R.string.network_error));

                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);

                if (listener != null) {
                    listener.onprogress((int) bytesWritten, (int) totalSize);
                }

            }

        });

    }

    static Dialog showLoadingDialog(Context ctx, boolean showLoading) {
        // Shows nothing and returns null unless the request asked for a dialog.
        if (showLoading) {
            // Built from the factory's LOADING type and shown at once, so this must run on the UI
            // thread with a Context that can host a dialog.
            Dialog loadingDialog = new DialogBuilderFactory<LoadingDialogBuilder>(ctx,
                    DialogBuilderFactory.DialogType.LOADING).Builder().Create();
            loadingDialog.show();
            return loadingDialog;
        }
        return null;
    }

    static void hideLoadingDialog(Dialog loadingDialog) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Returns the top-level status as a string, e.g. {"status":-2} gives "-2" because getString
     * converts numbers; text that does not parse or lacks the key yields "", which never matches
     * "-2".
     */
    public static String getResponseCode(String jsonData) {
        String code = "";
        try {
            JSONObject json = new JSONObject(jsonData);
            code = json.getString("status");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Prefers data.msg and falls back to the top-level msg only when data is absent or not an
     * object; if data exists without msg, the outer catch returns "". Example:
     * {"msg":"x","data":{}} gives "".
     */
    public static String getResponseErrorMsg(String jsonData) {
        String errormsg = "";
        try {
            JSONObject json = new JSONObject(jsonData);
            JSONObject data = null;
            try {
                data = json.getJSONObject("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (data != null) {
                errormsg = data.getString("msg");
            } else {
                errormsg = json.getString("msg");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errormsg;
    }

    /**
     * Returns the data object, or null when the text does not parse or data is missing or not an
     * object.
     */
    public static JSONObject getResponseData(String jsonData) {
        try {
            JSONObject json = new JSONObject(jsonData);
            JSONObject dataObject = json.getJSONObject("data");
            return dataObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * optJSONArray returns null instead of throwing when data is absent or not an array, so only
     * text that does not parse reaches the catch; both cases return null.
     */
    public static JSONArray getResponseDataArray(String jsonData) {
        JSONArray optJSONArray = null;
        try {
            JSONObject json = new JSONObject(jsonData);
            optJSONArray = json.optJSONArray("data");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return optJSONArray;
    }

    /**
     * Resolves the string resource named api_code_ plus code, e.g. "10001" looks up
     * api_code_10001; getIdentifier returns 0 when no such resource exists, which gives null.
     */
    public static String getResponseStateMessage(String code) {
        int id = context.getResources().getIdentifier("api_code_" + code, "string", context.getPackageName());
        return id > 0 ? context.getString(id) : null;
    }

}
