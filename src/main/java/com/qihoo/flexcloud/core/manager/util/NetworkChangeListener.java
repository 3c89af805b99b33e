/*
 * Callback given the new network type label and the policy chosen for it when connectivity
 * changes.
 */
package com.qihoo.flexcloud.core.manager.util;

import android.content.Context;

import com.qihoo.flexcloud.core.net.NetworkPolicy;

public interface NetworkChangeListener {
	void onNetworkChanged(Context context, String netType, NetworkPolicy policy);
}
