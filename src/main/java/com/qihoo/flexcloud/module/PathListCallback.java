/*
 * Receives ArrayList batches of path strings via onPaths, plus onDone.
 */
package com.qihoo.flexcloud.module;

import java.util.ArrayList;

public interface PathListCallback {
	public void onPaths(ArrayList<String> paths);
	public void onDone();
}
