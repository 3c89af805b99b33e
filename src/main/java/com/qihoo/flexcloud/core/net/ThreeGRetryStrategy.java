/*
 * Retry delays for 3G: 100 ms for tries below 2, then doubling from 2 s up to a 5-minute cap, and
 * -1 after 20 tries.
 */
package com.qihoo.flexcloud.core.net;

import java.io.IOException;

/**
 * 3g网络重试策略
 * 
 */
class ThreeGRetryStrategy implements RetryStrategy {

	final ThreeGNetworkPolicy policy;

	ThreeGRetryStrategy(ThreeGNetworkPolicy policy) {
		this.policy = policy;
	}

	@Override
	public int getRetryDelay(IOException exception, int apiLevelRetryTry, String hostNetworkBlockMessage) {
		int retryDelay = 5 * 60 * 1000;
		if (apiLevelRetryTry > policy.getApiLevelRetryCount())
			retryDelay = -1;
		else if (apiLevelRetryTry >= 2) {
			// Try 2 gives 2000 ms, try 9 gives 256000 ms, and try 10 gives 512000 ms, which is
			// capped to 300000 ms.
			if ((retryDelay = (int) (2000 * Math.pow(2, apiLevelRetryTry - 2))) > (5 * 60 * 1000)) {
				return (5 * 60 * 1000);
			}
		} else
			retryDelay = 100;
		return retryDelay;
	}
}
