/*
 * Holds one record's id and hash, and formats both with the device's default locale.
 */
package com.qihoo.flexcloud.module.light;

import java.util.Locale;

public class LightNodeItem {
	public String hash;
	public String id;
	
	public String toString() {
		return String.format(Locale.getDefault(), 
				"LightNodeItem [hash=%s, id=%s]", 
				hash, id);
	}
}
