package com.qihoo.flexcloud.module.app;

import com.qihoo.flexcloud.module.ErrorCallback;

import java.util.ArrayList;

/**
 * A list of apps (server list, installed list, running restores, not backed up).
 */
public interface AppCallback extends ErrorCallback {
	/**
	 * apps holds the whole result; failures arrive through ErrorCallback.
	 */
	void onApps(ArrayList<AppNode> apps);
}
