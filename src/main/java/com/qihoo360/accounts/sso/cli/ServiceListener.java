/*
 * Callbacks through which SsoClient reports errors, disconnects and connects.
 */
package com.qihoo360.accounts.sso.cli;

/**
 * 服务状态回调
 * 
 */
public interface ServiceListener {

	public abstract void onError(int code);
	public abstract void onDisconnected();
	public abstract void onConnected();
}
