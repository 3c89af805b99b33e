/*
 * Listens for connectivity broadcasts, classifies the active network into a short label, and on
 * each change of label picks the Wi-Fi or mobile policy as the active one, resets its timer and
 * notifies registered listeners. register must run first: it subscribes to broadcasts, performs
 * the first refresh and stores the context that onStart later uses to unsubscribe. The listener
 * set is shared across threads and guarded by its own lock. As a TaskListener, onStart tears the
 * monitor down and isCancelled then reports true.
 */
package com.qihoo.flexcloud.core.manager.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.net.IpRank;
import com.qihoo.flexcloud.core.net.NetworkPolicy;
import com.qihoo.flexcloud.core.net.ThreeGNetworkPolicy;
import com.qihoo.flexcloud.core.net.WifiNetworkPolicy;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.core.util.TaskListener;
import com.qihoo.flexcloud.core.util.TrafficMeter;
import com.qihoo.flexcloud.module.sync.AutoSyncService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

/**
 * Monitors connectivity changes, switches the active network policy and notifies listeners
 */
public class NetworkMonitor extends BroadcastReceiver implements TaskListener {
	private Context appContext;
	/**
	 * Last seen label; empty until the first refresh, so the first real label always counts as a
	 * change.
	 */
	private String networkType = "";
	private WifiNetworkPolicy wifiConnection;
	private ThreeGNetworkPolicy mobileConnection;
	/**
	 * Set only by refreshNetworkState, so it is null until register has run.
	 */
	private NetworkPolicy activeConnection;

	public NetworkMonitor(TrafficMeter stat) {
		if (wifiConnection == null)
			wifiConnection = new WifiNetworkPolicy(stat);
		if (mobileConnection == null)
			mobileConnection = new ThreeGNetworkPolicy();
	}

	public void register(Context context) {
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// The first refresh runs before appContext is stored.
		this.refreshNetworkState(context);
		appContext = context;
	}

	public void unregister(Context context) {
		MiscUtils.unregisterQuietly(context, this);
	}

	public void updateConfig(TrafficMeter stat) {
		if (wifiConnection != null)
			wifiConnection.setNetworkInfo(stat);
	}

	public NetworkPolicy getActiveConnection() {
		return activeConnection;
	}
	
	public IpRank getIpRank() {
		// Fails with a null pointer if called before any refresh has chosen a policy.
		return activeConnection.ipRank;
	}

	private boolean stopped = false;
	private void refreshNetworkState(Context context) {
		String netType = detectNetworkType(context);
		boolean sameType = this.networkType.equals(netType);

		// Repeated broadcasts with an unchanged label notify nobody.
		if (sameType || TextUtils.isEmpty(netType))
			return;

		String przNetType = this.networkType == null ? "null" : this.networkType;
		przNetType="网络状态变化为: " + netType + ",  之前的状态是: " + przNetType;
		AppLog.logToFile("networkf", przNetType);

		// Records whether a previous label existed, before it is overwritten, to tell the first
		// refresh from a real transition.
		boolean hasPrzType = !TextUtils.isEmpty(this.networkType);
		this.networkType = netType;

		if ("wifi".equals(netType))
			activeConnection = wifiConnection;
		else {
			// A disconnected network still maps to the Wi-Fi policy, so activeConnection is never
			// the mobile policy while offline.
			if ("not-connected".equals(netType))
				activeConnection = wifiConnection;
			else
				activeConnection = mobileConnection;
		}

		activeConnection.resetTimer();

		HashSet<NetworkChangeListener> ls;
        synchronized (listeners) {
        	// Listeners run on a copy, so a callback can add or remove listeners without breaking
        	// the loop and without holding the lock.
        	ls = new HashSet<NetworkChangeListener>(listeners);
    	}
        
        Iterator<NetworkChangeListener> it = ls.iterator();

        while(it.hasNext()) {
    		try {
    			NetworkChangeListener listener = it.next();
                listener.onNetworkChanged(context, netType, activeConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        // Sync starts only on a transition into Wi-Fi, for example 4g to wifi; the first refresh
        // from an empty label to wifi does not trigger it.
        if (hasPrzType && "wifi".equals(netType)) {
        	AutoSyncService.startSync(context, true);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (!ConnectivityManager.CONNECTIVITY_ACTION
				.equals(action)) {
			return;
		}

		this.refreshNetworkState(context);
	}

	private final HashSet<NetworkChangeListener> listeners = new HashSet<NetworkChangeListener>();
	public void addListener(NetworkChangeListener listener) {
		synchronized (listeners) {
			// Adding a listener that is already present leaves the set unchanged.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
        }
	}

	public void removeListener(NetworkChangeListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
        }
	}

	public static boolean isNetworkConnected(Context context) {
		// Queries the system live, unlike isCurrentlyConnected, which reads the cached label.
		return !detectNetworkType(context).equals("not-connected");
	}
	
	public boolean isCurrentlyConnected() {
		// Before the first refresh the label is empty, so this reports connected.
		return !networkType.equals("not-connected");
	}
	
	public String getNetworkType() {
		return this.networkType;
	}

	public static boolean isMobile(Context context) {
		String netType = detectNetworkType(context);
		// Given the labels detectNetworkType returns, this is true only for 2g, 3g, 4g and
		// other_mobile.
		return !netType.equals("unknown") && !netType.equals("wifi") && !netType.equals("not-connected");
	}
	
	/**
	 * Returns the connection type and subtype
	 */
	@SuppressWarnings("deprecation")
	public static String detectNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();

		// A missing, unavailable or not yet connected network all count as not-connected.
		if (info == null || !info.isAvailable() || !info.isConnected()) {
			return "not-connected";
		}

		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return "wifi";
		else {
			// Subtype names are lowercased before prefix matching, so "HSPA+" becomes "hspa+" and
			// maps to 3g, while "LTE" maps to 4g.
			String sub = info.getSubtypeName().toLowerCase(Locale.US);

			if (sub.startsWith("gsm") || sub.startsWith("gprs")
					|| sub.startsWith("edge"))
				return "2g";
			else if (sub.startsWith("cdma") || sub.startsWith("umts")
					|| sub.startsWith("hsdpa") || sub.startsWith("hspa+")
					|| sub.startsWith("hspa"))
				return "3g";
			else if (sub.startsWith("lte") || sub.startsWith("umb"))
				return "4g";
			else
				return "other_mobile";
		}
	}

	public static boolean isWifi(Context context) {
		return "wifi".equals(detectNetworkType(context));
	}
	
	@Override
	public void onStart() {
		// Marks the monitor stopped, which isCancelled reports, then drops every listener and
		// unsubscribes.
		stopped = true;

    	synchronized (listeners) {
    		listeners.clear();
    	}

		// Uses the context saved by register, so register must have been called first.
		unregister(appContext);
	}

	@Override
	public boolean isCancelled() {
		return stopped;
	}

	@Override
	public void onFinish() {
		// Releases the stored context; a later onStart would then unregister with a null context.
		appContext = null;
	}
}
