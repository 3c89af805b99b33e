/*
 * Reports progress as a count of a total, and timeouts.
 */
package com.qihoo360.accounts.sso.cli;

public interface SsoProgressCallback {

	public void onProgress(int count, int total);

	public void onTimeout(long timeout);
}
