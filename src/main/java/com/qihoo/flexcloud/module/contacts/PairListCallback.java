package com.qihoo.flexcloud.module.contacts;

import com.qihoo.flexcloud.module.ErrorCallback;

import java.util.ArrayList;

/**
 * Duplicate contacts found on the device, as merge groups.
 */
public interface PairListCallback extends ErrorCallback {
	/**
	 * Groups found by matching name and by matching phone, in two lists.
	 */
	void onPairs(ArrayList<ContactMerger> byName, ArrayList<ContactMerger> byPhone);
}
