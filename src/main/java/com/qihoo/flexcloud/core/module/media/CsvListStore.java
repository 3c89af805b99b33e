/*
 * Stores a list of strings as one comma-joined text held by the scheduler of the running core, and
 * reads it back by splitting on commas. Both directions give up when the core or its scheduler is
 * absent or cancelled.
 */
package com.qihoo.flexcloud.core.module.media;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.flexcloud.core.manager.FlexCloudCore;
import com.qihoo.flexcloud.core.manager.GlobalManager;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class CsvListStore {
	

	/**
	 * Returns null for a null or empty list; ["a","b"] builds "a,b," and then drops the trailing
	 * comma to give "a,b".
	 */
	private static String joinList(ArrayList<String> list) {
		String listText = null;
		if (list != null && list.size() != 0) {
			StringBuffer strBuf = new StringBuffer();
			for (String item : list) {
				strBuf.append(item);
				strBuf.append(",");
			}

			// delete last ","
			strBuf.delete(strBuf.length() - 1, strBuf.length());
			listText = strBuf.toString();
		}

		return listText;
	}

	public static final ArrayList<String> loadList(Context context) {
		FlexCloudCore flexCore = GlobalManager.getInstance().appState;
		if (flexCore == null || flexCore.scheduler == null || flexCore.isCancelled()) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>(); 
		String listText = flexCore.scheduler.getListText();
		if (!TextUtils.isEmpty(listText)) {
			// The tokenizer skips empty fields, so "a,,b" loads as [a, b], and an item that itself
			// held a comma comes back as two items.
			StringTokenizer st = new StringTokenizer(listText, ",");
			while (st.hasMoreTokens()) {
				list.add(st.nextToken());
			}
		}
		return list;
	}

	public static final boolean saveList(Context context, ArrayList<String> list) {
		boolean changed = false;
		String listText = CsvListStore.joinList(list);
		FlexCloudCore flexCore = GlobalManager.getInstance().appState;
		if (flexCore == null || flexCore.scheduler == null
				|| flexCore.isCancelled()) {
			return changed;
		}

		// An empty list is saved as null, which equalsIgnoreCase never matches, so it counts as
		// changed; the text is written even when unchanged.
		if (!flexCore.scheduler.getListText().equalsIgnoreCase(listText)) {
			changed = true;
		}
		flexCore.scheduler.setListText(listText);
		return changed;
	}
	
}
