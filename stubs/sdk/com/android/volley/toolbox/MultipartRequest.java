// Stand-in for a multipart upload request that Volley 1.0.19 lacks: a multipart/form-data POST.
package com.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class MultipartRequest extends Request<String> {

    public interface MultipartProgressListener {
        void transferred(long transferredBytes, int progressPercent);
    }

    private final String boundary = "----MultipartBoundary" + UUID.randomUUID().toString().replace("-", "");
    private final Map<String, File> files;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    private final Response.Listener<String> listener;
    private final MultipartProgressListener progressListener;

    public MultipartRequest(String url, Map<String, File> files, Map<String, String> params, Map<String, String> headers,
                            Response.ErrorListener errorListener, Response.Listener<String> listener,
                            MultipartProgressListener progressListener) {
        super(Method.POST, url, errorListener);
        this.files = files;
        this.params = params;
        this.headers = headers;
        this.listener = listener;
        this.progressListener = progressListener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    /** Text parts from params, then one part per file; progress is the share of file bytes written. */
    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                        + e.getValue() + "\r\n");
            }
            long total = 0;
            for (File f : files.values()) {
                total += f.length();
            }
            long done = 0;
            byte[] buf = new byte[8192];
            for (Map.Entry<String, File> e : files.entrySet()) {
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"; filename=\"" + e.getValue().getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                InputStream in = new FileInputStream(e.getValue());
                try {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        done += n;
                        if (progressListener != null) {
                            progressListener.transferred(done, total > 0 ? (int) (done * 100 / total) : 100);
                        }
                    }
                } finally {
                    in.close();
                }
                write(out, "\r\n");
            }
            write(out, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return Response.success(new String(response.data, StandardCharsets.UTF_8),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
