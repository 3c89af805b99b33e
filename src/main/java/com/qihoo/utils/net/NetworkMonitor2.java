/*
 * Keeps one process-wide copy of the latest NetworkInfo and tells registered listeners when
 * connectivity changes. The static field is filled from the system at class load, replaced by
 * handleNetworkChange whenever that receives non-null info, and read by NetUtils through
 * getCurrentNetworkInfo. A single lazily built instance holds the listener set and the last
 * connected flag and type, which decide whether a change is reported.
 */
package com.qihoo.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ProcessUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 监测网络变化并通知监听者
 */
public class NetworkMonitor2 {
    private String tag = "NetworkMonitor";
    private int lastType;

    private static NetworkInfo currentNetworkInfo = NetUtils.getNetworkInfo(AppContext.getAppContext());

    private boolean lastConnected = false;

    /**
     * Used as a concurrent set: adding a listener twice keeps one entry, a null listener throws
     * NullPointerException, and listeners can be added or removed while a notification loop
     * iterates.
     */
    private final Map<NetworkListener, String> listeners = new ConcurrentHashMap<>();

    private static class SingletonHolder {
        static NetworkMonitor2 INSTANCE = new NetworkMonitor2();
    }

    public static NetworkMonitor2 getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private NetworkMonitor2() {
    }

    public void addListener(NetworkListener listener) {
        listeners.put(listener, "");
    }

    public void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }


    public void handleNetworkChange(NetworkInfo newNetworkInfo) {
        // 这是当前的网络状态吧
        if (currentNetworkInfo != null) {
            Logger.log(tag, "onReceive netchange " + ProcessUtils.getProcessName() +
                    " curNetworkInfo: " + currentNetworkInfo.hashCode() + " " + currentNetworkInfo.getTypeName() + " " + currentNetworkInfo.isConnected());
        } else {
            Logger.log(tag, "onReceive netchange " + ProcessUtils.getProcessName() + " null");
        }

        if (newNetworkInfo != null) {
            Logger.log(tag, "onReceive netchange " + ProcessUtils.getProcessName() +
                    " newNetworkInfo: " + newNetworkInfo.hashCode() + " " + newNetworkInfo.getTypeName() + " " + newNetworkInfo.isConnected());
        } else {
            Logger.log(tag, "onReceive netchange " + ProcessUtils.getProcessName() + " null");
        }

        if (newNetworkInfo != null) {
            currentNetworkInfo = newNetworkInfo;
            boolean connected = newNetworkInfo.isConnected();
            int type = newNetworkInfo.getType();
            // lastType starts at 0, which is TYPE_MOBILE, so a first disconnected mobile update
            // notifies nobody, while a first connected one notifies with true.
            if (lastConnected != connected || type != lastType) {
                for (NetworkListener listener : listeners.keySet()) {
                    listener.onConnectionChanged(connected);
                }
            }
            lastConnected = connected;
            lastType = type;
        }
    }

    public static NetworkInfo getCurrentNetworkInfo() {
        // A null result is not remembered as such, so the next call asks the system again.
        if (currentNetworkInfo != null) {
            return currentNetworkInfo;
        } else {
            Logger.setDebug(false);
            currentNetworkInfo = ((ConnectivityManager) AppContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return currentNetworkInfo;
        }
    }

    public interface NetworkListener {
        void onConnectionChanged(boolean connected);
    }
}
