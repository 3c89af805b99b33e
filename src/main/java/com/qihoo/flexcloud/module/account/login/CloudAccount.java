package com.qihoo.flexcloud.module.account.login;

/**
 * A cloud account: the token from the app's own login, and the uid the cloud gives it.
 */
public class CloudAccount {
	public String uid;
	public String token;
	/**
	 * Copied into the User next to the token at login.
	 */
	public String qid;
}
