/*
 * Contract for routing an integer command and its arguments to a result.
 */
package com.qihoo.flexcloud.core.manager.util;

public interface Dispatcher {
	Object dispatch(int command, Object... args);
}
