/*
 * Adds nothing to Message2 beyond an explicit no-argument constructor; SmsRecord builds on it.
 */
package com.qihoo.flexcloud.module.sms;

import com.qihoo.flexcloud.module.light.Message2;

public class SmsMessageItem extends Message2 {
	public SmsMessageItem() {
	}
}
