package com.qihoo.flexcloud.core.config;

/**
 * Request ticks ("rtick"): the device clock in ms plus the offset to the server's clock (none
 * known until a server time is given), never repeated when unique is true.
 */
public class NetConfig {
	public long serverOffset;
	private long lastTick;

	public synchronized long getServerTime(boolean unique) {
		long now = System.currentTimeMillis() + serverOffset;
		// Two unique calls in the same millisecond at 1000 give 1000 and 1001.
		if (unique && now <= lastTick) {
			now = lastTick + 1;
		}
		// max keeps lastTick from moving back when the clock or the offset goes back.
		lastTick = Math.max(lastTick, now);
		return now;
	}

	public long getRequestTick(boolean unique) {
		return getServerTime(unique);
	}
}
