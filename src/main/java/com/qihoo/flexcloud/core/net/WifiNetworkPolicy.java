/*
 * Derives Wi-Fi limits from TrafficMeter speed readings through a ThresholdMap of (minimum,
 * maximum) pairs. Concurrency grows with the number of queued jobs and their remaining blocks,
 * within the pair's range and a hard cap of 3. The ongoing-task and worker limits take the pair's
 * maximum, capped at 12. Timeouts, block-failure limit and retry strategy are fixed.
 */
package com.qihoo.flexcloud.core.net;

import android.util.Pair;

import com.qihoo.flexcloud.core.beans.job.TransferJob;
import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.util.TrafficMeter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Wifi网络策略
 * 
 */
public class WifiNetworkPolicy extends NetworkPolicy {

	private ThresholdMap<Pair<Integer, Integer>> levelTable;
	private TrafficMeter networkInfo;
	private RetryStrategy retryStrategy;

	public WifiNetworkPolicy(final TrafficMeter networkInfo) {
		this.networkInfo = networkInfo;
		// One cache of 100 KiB is shared by every lookup, so an upload reading can reuse the pair
		// last computed for a download reading when the two are close. Readings above 1536000 get
		// the last pair (2, 16).
		levelTable = new ThresholdMap<Pair<Integer, Integer>>(100 * 1024);
		levelTable.put(100 * 1024, new Pair<Integer, Integer>(2, 3));
		levelTable.put(400 * 1024, new Pair<Integer, Integer>(2, 6));
		levelTable.put(800 * 1024, new Pair<Integer, Integer>(2, 10));
		levelTable.put(1000 * 1024, new Pair<Integer, Integer>(2, 12));
		levelTable.put(1500 * 1024, new Pair<Integer, Integer>(2, 16));
	}

	public void setNetworkInfo(TrafficMeter networkInfo) {
		this.networkInfo = networkInfo;
	}

	@Override
	public String getName() {
		return "wifi";
	}

	/**
	 * WifiRetryStrategy compares tries against this, so in practice its delay never turns to -1.
	 */
	public int getApiLevelRetryCount() {
		return 99999999;
	}

	@Override
	public int getUploadConcurrency(ArrayList<? extends TransferJob> tasks) {
		// Upload concurrency is looked up with the meter's download speed reading.
		final int uploadThreaded = networkInfo.getDownloadSpeed();
		return Math.min(computeConcurrency(uploadThreaded, tasks), 3);
	}

	private final int computeConcurrency(final int downThreaded, final ArrayList<? extends TransferJob> tasks) {
		final Pair<Integer, Integer> levels = levelTable.get(downThreaded);
		final int minLimit = levels.first;
		// A null list, or fewer jobs than the minimum (2 in every level here), returns that
		// minimum.
		if (tasks == null || tasks.size() < minLimit)
			return minLimit;
		int size = tasks.size();
		int totalBlocksLeft = 0;
		for (TransferJob task : tasks) {
			// Any job whose block count is not yet known makes the whole list fall back to the
			// minimum.
			if (task.totalBlock <= 0)
				return minLimit;
			totalBlocksLeft += (task.totalBlock - task.progress);
		}
		final int maxLimit = levels.second;
		// For example, at speed 500000 the pair is (2, 10); three jobs with 6 blocks left give 10
		// - 6 > 0, so the result is 4, which callers cap to 3.
		if (maxLimit - totalBlocksLeft > 0)
			return size + 1;
		else
			return size;

	}

	@Override
	public int getMaxOnGoingTaskCount() {
		final int downThreaded = networkInfo.getDownloadSpeed();
		final Pair<Integer, Integer> levels = levelTable.get(downThreaded);
		final int maxLimit = levels.second;
		// Readings above 1024000 map to 16, which is cut to 12 here.
		final int limit = Math.min(maxLimit, 12);
		return limit;
	}

	@Override
	public int getDownloadConcurrency(ArrayList<? extends TransferJob> tasks) {
		// Download concurrency is looked up with the meter's upload speed reading.
		final int uploadSpeed = networkInfo.getUploadSpeed();
		return Math.min(computeConcurrency(uploadSpeed, tasks), 3);
	}

	@Override
	public int getMaxWorkerCount() {
		final int uploadSpeed = networkInfo.getUploadSpeed();
		final Pair<Integer, Integer> levels = levelTable.get(uploadSpeed);
		final int maxLimit = levels.second;
		final int limit = Math.min(maxLimit, 12);
		return limit;
	}

	@Override
	public int getMaxBlockFailures() {
		return 16;
	}

	@Override
	public RetryStrategy getRetryStrategy() {
		return getOrCreateRetryStrategy();
	}

	@Override
	public String toString() {
		// Locale.US keeps the digits ASCII; the second value shown comes from
		// getUploadConcurrency(null), which returns the level minimum.
		return String.format(Locale.US, "[WifiNetworkPolicy: apiLevelRetryCount=%d, maxOnGoingTaskCount=%d, "
				+ "maxWorkerCount=%d, " + "maxBlockFailureAllowedBeforeFailJob=%d" + "]", getApiLevelRetryCount(),
				getUploadConcurrency(null), getMaxOnGoingTaskCount(), getMaxBlockFailures());
	}

	/**
	 * 获取重试策略
	 * 
	 * @return
	 */
	private RetryStrategy getOrCreateRetryStrategy() {
		// Created on first request and then reused for every later call.
		if (retryStrategy == null) {
			retryStrategy = new WifiRetryStrategy(this);
		}
		return retryStrategy;
	}

	@Override
	public int getConnectTimeout() {
		return 10000;
	}

	@Override
	public int getReadTimeout() {
		return 30000;
	}

}
