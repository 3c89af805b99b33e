/*
 * Answers connectivity questions for the app, mostly by reading the NetworkInfo cached in
 * NetworkMonitor2 and sometimes by querying ConnectivityManager directly. The Wi-Fi check also
 * counts a connected Ethernet link as Wi-Fi, and getNetworkInfo falls back to the mobile network's
 * info when the system reports no active network.
 */
package com.qihoo.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;

public class NetUtils {
    /**
     * Debug-only override pair: isWifiNetwork returns cachedWifiState instead of the live check
     * when hasCachedWifi is set, Logger is in debug mode and the cached network is connected.
     */
    private static boolean hasCachedWifi = false;
    private static boolean cachedWifiState = false;

    public static NetworkInfo getNetworkInfo(Context app) {
        NetworkInfo info = getCurrentNetworkInfo(true);
        if (info != null) {
            return info;
        }
        return getNetworkInfoByType(ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isNetworkConnected() {
        NetworkInfo info = NetworkMonitor2.getCurrentNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiNetwork(NetworkInfo curNetInfo) {
        // do check
        boolean isNetworkInWiFI = false;
        // The passed-in info is replaced by NetworkMonitor2's cached info, so the result follows
        // that cache, not the argument.
        curNetInfo = NetworkMonitor2.getCurrentNetworkInfo();
        if (curNetInfo != null
                && curNetInfo.getType() == ConnectivityManager.TYPE_WIFI
                && curNetInfo.isConnected()) {
            isNetworkInWiFI = true;
        }
        if (!isNetworkInWiFI) {
            isNetworkInWiFI = isEthernetConnected();
        }

        // use cached result
        if (curNetInfo != null && curNetInfo.isConnected() && hasCachedWifi && Logger.isDebug()) {
            return cachedWifiState;
        }

        Logger.log("NetUtils", "isNetworkInWiFI " + isNetworkInWiFI);
        return isNetworkInWiFI;
    }

    public static boolean isWifiConnected() {
        NetworkInfo curNetInfo = NetworkMonitor2.getCurrentNetworkInfo();
        return isWifiNetwork(curNetInfo);
    }

    public static boolean isEthernetConnected() {
        NetworkInfo curNetInfo = NetworkMonitor2.getCurrentNetworkInfo();
        return curNetInfo != null && curNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET && curNetInfo.isConnected();
    }

    /**
     * With clone true the system is asked for the live active network, bypassing NetworkMonitor2's
     * cache; with false the cached object itself is returned.
     */
    public static NetworkInfo getCurrentNetworkInfo(boolean clone) {
        return clone
                ? ((ConnectivityManager) AppContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                  .getActiveNetworkInfo()
                : NetworkMonitor2.getCurrentNetworkInfo();

    }

    public static NetworkInfo getNetworkInfoByType(int networkType) {
        return ((ConnectivityManager) AppContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(networkType);
    }
}
