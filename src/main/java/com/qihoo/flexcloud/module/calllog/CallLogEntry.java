package com.qihoo.flexcloud.module.calllog;

import com.qihoo.flexcloud.module.light.Message2;

/**
 * One call-log record: call type (1 in, 2 out, 3 missed), duration in seconds and new flag beside
 * the number, date, server id and SIM that Message2 holds.
 */
public class CallLogEntry extends Message2 {
	public int type;
	/**
	 * The length of the call, in seconds.
	 */
	public long duration;
	public boolean isNew;
}
