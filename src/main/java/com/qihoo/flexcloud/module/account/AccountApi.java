package com.qihoo.flexcloud.module.account;

/**
 * Types the SDK uses to talk to the app about the signed-in account.
 */
public class AccountApi {

	/** The account the app hands back when the SDK asks for a fresh login. */
	public static class AccountInfo {
		/**
		 * The uid of the new login; it is returned to the error handler.
		 */
		public String uid;
	}

	/**
	 * Told by the error handler when the server wants a new login (errno 1103: getAccountInfo,
	 * 1102: onRetry) or stops the service (9999: onStopped).
	 */
	public interface BackupChangeListener {
		/**
		 * AccountBridge returns null when the app gives no account.
		 */
		AccountInfo getAccountInfo();

		void onRetry();

		void onStopped();
	}
}
