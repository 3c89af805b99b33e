/*
 * Receives one boolean result; ListenerRegistry delivers these per event code.
 */
package com.qihoo.flexcloud.module;

public interface BooleanCallback {
	public void onResult(boolean result);
}
