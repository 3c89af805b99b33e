/*
 * Reports start and end events with an integer count, plus onError.
 */
package com.qihoo.flexcloud.module;

public interface StateCallback extends ErrorCallback {
	public void onStart(int startedCount);
	public void onEnd(int startedCount);
}
