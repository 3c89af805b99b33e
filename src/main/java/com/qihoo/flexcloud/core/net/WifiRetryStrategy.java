package com.qihoo.flexcloud.core.net;

import java.io.IOException;

/**
 * Wifi网络重试策略
 * 
 */
class WifiRetryStrategy implements RetryStrategy {

	final WifiNetworkPolicy policy;

	WifiRetryStrategy(WifiNetworkPolicy policy) {
		this.policy = policy;
	}

	@Override
	public int getRetryDelay(IOException exception, int apiLevelRetryTry, String hostNetworkBlockMessage) {
		// The 1 minute default only survives when the computed delay exceeds the cap, which
		// returns the cap directly.
		int retryDelay = 1 * 60 * 1000;
		if (apiLevelRetryTry > policy.getApiLevelRetryCount())
			retryDelay = -1;
		else if (apiLevelRetryTry >= 2) {
			// multiply in double before casting so large retry counts are capped instead of overflowing
			if ((retryDelay = (int) (2000 * Math.pow(2, apiLevelRetryTry - 2))) > (1 * 60 * 1000)) {
				return (1 * 60 * 1000);
			}
		} else
			retryDelay = 100;
		return retryDelay;
	}
}
