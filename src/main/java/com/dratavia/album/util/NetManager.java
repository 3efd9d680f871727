/*
 * Lazily created singleton around ConnectivityManager. init must be called once with a context
 * before either query, and each query reads the active network afresh.
 */
package com.dratavia.album.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态, 使用前须先 init.
 */
public class NetManager {

    private static NetManager sInstance;
    private ConnectivityManager mConnectivityManager;

    /**
     * Synchronized so concurrent first calls still create one instance.
     */
    public static synchronized NetManager instance() {
        if (sInstance == null) {
            sInstance = new NetManager();
        }
        return sInstance;
    }

    public void init(Context context) {
        // The application context keeps no activity alive in the singleton.
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isNetworkConnected() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isWifiConnected() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        // True only when the active network is connected Wi-Fi, not when Wi-Fi is merely on.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
