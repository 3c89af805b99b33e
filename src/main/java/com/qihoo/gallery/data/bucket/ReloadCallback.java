/*
 * Handles the content observer's messages on the main looper: message 1 forces a full reload, and
 * every message is reported as handled.
 */
package com.qihoo.gallery.data.bucket;

import android.os.Handler;
import android.os.Message;

class ReloadCallback implements Handler.Callback  {
	final DataManager dataManager;

	ReloadCallback(final DataManager dataManager) {
		this.dataManager = dataManager;
	}

	@Override
	public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
        	dataManager.loadImageData(true);
        }
        return true;
    }
}
