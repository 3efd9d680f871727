/*
 * Uploads one file through a chain of Volley requests. The chain fetches an upload token, which is
 * reused until resetToken clears it. It then posts the file's SHA-1 to ask whether the server
 * already has the content, and finally sends the upload form, attaching the file bytes only when
 * that check returns no hash. The single shared instance keeps the file, callback, token, SHA-1
 * and extra params in fields, so each step reads what an earlier step stored, and a new uploadFile
 * call overwrites them. Progress goes to Callback.onProgress, and the outcome goes to
 * Callback.onResult.
 */
package com.dratavia.album.fileupload;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.MultipartRequest;
import com.android.volley.toolbox.StringRequest;
import com.dratavia.album.application.GlobalApplication;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.CommonUtils;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.StringHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadApi {


    final String TAG = FileUploadApi.class.getSimpleName();
    private File file = null;
    /**
     * Kept across uploads, so every later file skips the token request until resetToken sets this
     * back to null.
     */
    private String uploadToken = null;
    private Callback callback = null;
    /**
     * Computed from the file content in queryFileIsExistOnServer and sent in both the existence
     * check and the upload form.
     */
    private String sha1 = null;
    /**
     * Extra form fields from the caller. They are merged after the fixed fields, so a key such as
     * "sha1" here would replace the computed one.
     */
    private HashMap<String, String> params = null;

    private static FileUploadApi instance = null;

    /**
     * Creates the instance on the first call and returns the same object afterwards, so all
     * callers share one set of upload fields.
     */
    public static FileUploadApi getInstance() {

        if (instance == null) {
            instance = new FileUploadApi();
        }

        return instance;
    }

    /**
     * A null file or callback returns without any callback at all. Params may be null, which means
     * no extra form fields.
     */
    public void uploadFile(File srcFile, HashMap<String, String> params, Callback callback) {

        if (srcFile == null || callback == null) {
            return;
        }

        this.file = srcFile;
        this.callback = callback;

        this.params = params;

        queryUploadToken();
    }

    /**
     * This overload sends no extra params.
     */
    public void uploadFile(File srcFile, Callback callback) {

        if (srcFile == null || callback == null) {
            return;
        }

        this.file = srcFile;
        this.callback = callback;
        // Clears params so that extra fields from an earlier upload do not leak into this one.
        this.params = null;

        queryUploadToken();
    }

    /**
     * 重置上传所需数据
     */
    public void resetToken() {
        uploadToken = null;
    }

    /**
     * Reports 0 progress first. With a cached token it goes straight to the existence check;
     * otherwise it fetches a token and continues from the response listener.
     */
    private void queryUploadToken() {

        callback.onProgress(0);

        if (TextUtils.isEmpty(uploadToken)) {
            // The baby id is read when the request is built, so the token is tied to whichever
            // baby is current at that moment.
            String url_getUploadToken = String.format("https://api.photo.example/policy/policy/getUploadToken?type=uploadPhotos&baby_id=%s",
                    BabyInfoUtil.getCurBabyId());
            GlobalApplication.sQueue.add(new StringRequest(url_getUploadToken, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // An empty body, a status other than api_code_200 or a JSON error ends the
                    // chain with a failed result.
                    if (StringHelper.isEmpty(response)) {
                        callback.onResult(false, "get token error");
                        return;
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String code = jsonObject.getString("status");
                        if (code.equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                            // Stored before the next step runs, because uploadFileToServerByVolley
                            // reads it from the field.
                            uploadToken = jsonObject.getString("uploadToken");
                            queryFileIsExistOnServer();
                        } else {
                            callback.onResult(false, "get token error");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onResult(false, "get token error");
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    callback.onResult(false, "get token error");
                }
            }));
        } else {
            queryFileIsExistOnServer();
        }
    }


    private void queryFileIsExistOnServer() {

        // A file deleted since it was queued ends the chain here with a failed result.
        if (!file.exists()) {                       //文件路径已不存在
            if (callback != null) {
                callback.onResult(false, "file not exists");
            }
        } else {
            // The hash covers the whole file. fileMap stays empty, so this request sends only the
            // "sha1" field and no file part.
            sha1 = CommonUtils.getSHA1ByFile(file);
            Map<String, File> fileMap = new HashMap<String, File>();
            Map<String, String> stringMap = new HashMap<String, String>();
            stringMap.put("sha1", sha1);

            GlobalApplication.sQueue.add(new MultipartRequest("https://upload.cloud.example/fileinfo", fileMap, stringMap, null, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    callback.onResult(false, "check sha1 error");
                }
            }, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        // getString throws JSONException when "hash" is absent or the body is not
                        // JSON. That catch path is the one that uploads the file bytes. A present
                        // hash means the server already holds the content, so only the form is
                        // sent.
                        String string = jsonObject.getString("hash");

                        if (string != null) {
                            uploadFileToServerByVolley(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        uploadFileToServerByVolley(true);

                    }
                }
            }, null));
        }
    }


    /**
     * With hasFile false the form carries no "file" part and no progress listener, so the caller
     * sees no progress between 0 and the result.
     */
    private void uploadFileToServerByVolley(boolean hasFile) {

        MultipartRequest.MultipartProgressListener listener = null;
        if (hasFile) {
            listener = new MultipartRequest.MultipartProgressListener() {
                @Override
                public void transferred(long l, final int progress) {
                    callback.onProgress(progress);
                }
            };
        }

        Map<String, File> files = new HashMap<String, File>();
        if (hasFile) {
            files.put("file", file);
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", DrataViaConstants.UPLOAD_APP_ID);
        params.put("uploadToken", uploadToken);
        // Only the upload name derived from the path is sent. The single-argument encode uses the
        // platform default charset.
        params.put("filename", java.net.URLEncoder.encode(CommonUtils.getUploadFileName(file.getPath())));
        params.put("sha1", sha1);

        //额外参数
        if (this.params != null) {
            params.putAll(this.params);
        }

        MultipartRequest multipartRequest = new MultipartRequest("https://upload.cloud.example/upload", files, params, null, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callback.onResult(false, "upload file error");
            }
        }, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Transport success only: the raw body is handed over unchanged, and the caller
                // must check the status code inside it.
                callback.onResult(true, s);
            }
        }, listener);
        // 5000 ms timeout, 0 retries, backoff multiplier 1.0. One attempt is made, and a timeout
        // reaches the error listener as "upload file error".
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
        GlobalApplication.sQueue.add(multipartRequest);
    }


    /**
     * 上传照片Api调用需要实现的回调接口
     */
    public static interface Callback {
        /**
         * isSucess is true only from the final upload response, with result holding the server
         * body. Every other outcome passes false with a short error text.
         */
        public void onResult(boolean isSucess, String result);

        public void onProgress(int progress);

    }
}
