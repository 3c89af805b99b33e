/*
 * Carries one event code and result from notifyOnMainThread to the main-thread Handler, where run
 * calls notifyListeners.
 */
package com.qihoo.flexcloud.module;

class NotifyRunnable implements Runnable
{
	final ListenerRegistry owner;
	final int what;
	final boolean result;

	NotifyRunnable(ListenerRegistry owner, int what, boolean result)
	{
		this.owner = owner;
		this.what = what;
		this.result = result;
	}

	@Override
	public void run()
	{
		owner.notifyListeners(what, result);
	}

}
