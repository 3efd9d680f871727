/*
 * Reports connectivity from the platform services: the type of the active network, or -1 when none
 * is usable, and whether the Wi-Fi radio is switched on.
 */
package com.dratavia.album.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * 网络工具类
 */
public class NetUtil {
	/**
	 * 返回当前的网络类型
	 *  1:wifi, 0:2g/3g, -1:无网络
     * @param context
     */
    public static int getNetworkType(Context context) {
    	int retnetworktype = -1;
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = connectMgr.getActiveNetworkInfo();
        if (mobNetInfo != null && mobNetInfo.isAvailable()) {
        	// The platform's type constant, 1 for Wi-Fi and 0 for mobile; other types such as
        	// Ethernet pass through unchanged.
        	retnetworktype = mobNetInfo.getType();
        }

        return retnetworktype;
    }
    
    /**
     * 检测wifi网络是否可用
     * @param context
     * @return
     */
    public static boolean isWifiEnable(Context context){
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    
            if (wm == null) return false;
            int state = wm.getWifiState();
    
            // Checks only that Wi-Fi is enabled, not that it is connected; any exception reads as
            // false.
            return (WifiManager.WIFI_STATE_ENABLED == state);
        }
        catch (Exception e) {
        }
    
        return false;
    }

}
