package com.qihoo.flexcloud.core.contact.accessor;

/**
 * 设置是否使用VCard相关功能
 */

public class VCardSettings {
	/**
     * 是否使用VCard。
     */
	public static boolean enabled = true;
}
