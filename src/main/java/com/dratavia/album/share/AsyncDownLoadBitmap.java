package com.dratavia.album.share;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class AsyncDownLoadBitmap extends AsyncTask<Void, Void, Bitmap> {
    private String url;

    public AsyncDownLoadBitmap(String url) {
        this.url = url;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // Request the 360x360 variant when the url has no size suffix yet
        int index = url.lastIndexOf(".");
        if (!url.contains("_") && index > url.lastIndexOf("/")) {
            // Inserts the size before the last dot of the file name, so a/p.jpg becomes
            // a/p_360x360.jpg; a url containing an underscore, or whose file name has no dot, is
            // left as is.
            url = url.substring(0, index) + "_360x360" + url.substring(index, url.length());
        }
        return ImageLoader.getInstance().loadImageSync(url);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Runs on the UI thread after the background load finishes.
        callback(bitmap);
    }
    abstract void callback(Bitmap bitmap);
}
