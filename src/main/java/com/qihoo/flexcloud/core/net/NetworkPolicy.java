/*
 * Base class for per-network tuning, such as worker and task limits, upload and download
 * concurrency, timeouts and retry delays. Subclasses supply the values. It also owns a timer and
 * an IpRank that callers can read directly.
 */
package com.qihoo.flexcloud.core.net;

import com.qihoo.flexcloud.core.beans.job.TransferJob;
import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;

import java.util.ArrayList;

/**
 * NetworkPolicy 抽象类：
 * 	其中wifi和3g的子类分别为WifiNetworkPolicy和ThreeGNetworkPolicy类
 *
 */
public abstract class NetworkPolicy {

	/**
	 * Set at construction, so getElapsedMillis counts from creation until resetTimer is first
	 * called.
	 */
	private long startTime = System.currentTimeMillis();
	/**
	 * Each policy instance has its own IpRank, so seen-address ages are not shared between
	 * policies.
	 */
	public IpRank ipRank = new IpRank();

	/**
	 * 返回自上次设定时间以来经过的毫秒数
	 *
	 * @return
	 */
	public long getElapsedMillis() {
		return System.currentTimeMillis() - startTime;
	}

	/**
	 * 重置start time
	 */
	public void resetTimer() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * 网络策略描述用于调试
	 */
	public abstract String getName();

	/**
	 * worker数量
	 * @return
	 */
	public abstract int getMaxWorkerCount();

	/**
	 * 在最终确定依赖问题前重试的次数
	 * @return
	 */
	public abstract int getMaxBlockFailures();

	/**
	 * 得到同时运行任务的最大数
	 * @return
	 */
	public abstract int getMaxOnGoingTaskCount();

	/**
	 * 得到最大的上传并发任务
	 * @return
	 */
	public abstract int getUploadConcurrency(ArrayList<? extends TransferJob> tasks);

	/**
	 * 同时得到最大的下载并发任务
	 * @return
	 */
	public abstract int getDownloadConcurrency(ArrayList<? extends TransferJob> tasks);

	/**
	 * 连接超时时间(millisec) 根据网络策略
	 * @return
	 */
	public abstract int getConnectTimeout();

	/**
	 * 读时间(millisec)
	 * @return
	 */
	public abstract int getReadTimeout();

	/**
	 * 得到retry strategy
	 * @return
	 */
	abstract RetryStrategy getRetryStrategy();
}
