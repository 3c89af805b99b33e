/*
 * Implemented by ThreeGRetryStrategy and WifiRetryStrategy, each of which reads its policy's retry
 * count to decide when to return -1.
 */
package com.qihoo.flexcloud.core.net;

import java.io.IOException;

public interface RetryStrategy {

	/**
	 * 返回重试前应等待的毫秒数，返回-1表示停止重试
	 * 
	 * @return
	 */
	public int getRetryDelay(final IOException exception, final int apiLevelRetryTry, final String hostNetworkBlockMessage);
}
