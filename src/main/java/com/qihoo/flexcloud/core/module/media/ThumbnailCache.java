/*
 * Keeps thumbnail URLs in one static map keyed by source, node id, width and height, with every
 * access synchronized on that map. Entries expire 50 minutes after being put. Expiry is checked
 * lazily in get, which drops a stale entry; otherwise only clear removes anything.
 */
package com.qihoo.flexcloud.core.module.media;

import java.util.HashMap;

public class ThumbnailCache {
	private static HashMap<CacheKey, CacheValue> cache = new HashMap<CacheKey, CacheValue>();
	public static String get(int source, String nid, int width, int height) {
		synchronized (cache) {
			String thumbUrl = null;
			CacheKey key = new CacheKey(source, nid, width, height);
			CacheValue old = cache.get(key);
			if (old != null) {
				// 50 * 60 * 1000 is 3,000,000 ms. An entry put at time t is returned until t +
				// 2,999,999 ms; the first read after that removes it and returns null.
				if (System.currentTimeMillis() - old.timestamp < 50 * 60 * 1000)
					thumbUrl = old.thumbUrl;
				else
					cache.remove(key);
			}
			return thumbUrl;
		}
	}
	
	/**
	 * Putting an existing key replaces the value and restarts its 50 minute lifetime.
	 */
	public static void put(int source, String nid, int width, int height, String url) {
		synchronized (cache) {
			CacheKey key = new CacheKey(source, nid, width, height);
			CacheValue val = new CacheValue(url);
			cache.put(key, val);
		}
	}
	
	public static void clear() {
		synchronized (cache) {
			cache.clear();
		}
	}
	
	private static class CacheValue {
		public long timestamp;
		public String thumbUrl;
		public CacheValue(String thumbUrl) {
			this.timestamp = System.currentTimeMillis();
			this.thumbUrl = thumbUrl;
		}

		@Override
		public boolean equals(Object obj) {
			return this.toString().equals(obj.toString());
		}

		@Override
		public int hashCode() {
			return this.toString().hashCode();
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("Value [").append("timestamp=").append(timestamp).append(", ")
					.append("thumbUrl=").append(thumbUrl).append("]");
			return sb.toString();
		}
	}
	
	private static class CacheKey {
		public int type;
		public String nid;
		public int width;
		public int height;
		public CacheKey(int type, String nid, int width, int height) {
			this.type = type;
			this.nid = nid;
			this.width = width;
			this.height = height;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality and hashing go through toString, so two keys match only when all four
			// fields print the same, e.g. Key [type=1, nid=a, width=100, height=100]. A null nid
			// prints as null and matches another null nid.
			return this.toString().equals(obj.toString());
		}

		@Override
		public int hashCode() {
			return this.toString().hashCode();
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("Key [").append("type=").append(type).append(", ").append("nid=")
					.append(nid).append(", ").append("width=").append(width).append(", ").append("height=")
					.append(height).append("]");
			return sb.toString();
		}
	}
}
