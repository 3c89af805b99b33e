/*
 * Callers set running byte totals and call recordSample periodically; each sample turns the growth
 * since the previous one into speeds, and reset drops that previous sample.
 */
package com.qihoo.flexcloud.core.util;

import android.os.SystemClock;

/**
 * Speed sampler: the byte totals given since the last sample over the time passed give
 * speeds[0] (download) and speeds[1] (upload) in bytes per second.
 */
public class TrafficMeter {
	public int[] speeds = new int[2];
	private long downloadBytes = -1;
	private long uploadBytes = -1;
	private long lastDownload = -1;
	private long lastUpload = -1;
	private long lastTime = -1;

	public synchronized void setDownloadBytes(long total) {
		this.downloadBytes = total;
	}

	public synchronized void setUploadBytes(long total) {
		this.uploadBytes = total;
	}

	public synchronized void recordSample() {
		long now = SystemClock.elapsedRealtime();
		// The first sample after construction or reset only sets a baseline; an unadvanced clock
		// keeps old speeds and avoids dividing by zero.
		if (lastTime >= 0 && now > lastTime) {
			long ms = now - lastTime;
			speeds[0] = speed(lastDownload, downloadBytes, ms);
			speeds[1] = speed(lastUpload, uploadBytes, ms);
		}
		lastTime = now;
		lastDownload = downloadBytes;
		lastUpload = uploadBytes;
	}

	private static int speed(long before, long after, long ms) {
		// An unset (-1) or shrinking total gives 0; 5000 more bytes over 2000 ms gives 2500.
		if (before < 0 || after < before) {
			return 0;
		}
		return (int) ((after - before) * 1000L / ms);
	}

	public synchronized void reset() {
		speeds = new int[2];
		lastTime = lastDownload = lastUpload = -1;
	}

	public int getDownloadSpeed() {
		return speeds[0];
	}

	public int getUploadSpeed() {
		return speeds[1];
	}
}
