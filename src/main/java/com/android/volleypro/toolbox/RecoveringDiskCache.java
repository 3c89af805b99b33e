package com.android.volleypro.toolbox;

import android.util.Base64;

import com.android.volley.Cache;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.DiskBasedCache;
import com.qihoo.utils.FileUtils;
import com.qihoo.utils.crash.CrashHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Disk cache that recovers from errors raised while reading corrupted or
 * oversized cache files.
 */
public class RecoveringDiskCache extends DiskBasedCache {
	/**
	 * Root directory kept here because the per-file recovery path must walk it itself.
	 */
	private File cacheDir;

	public RecoveringDiskCache(File rootDirectory, int maxCacheSizeInBytes) {
		super(rootDirectory, maxCacheSizeInBytes);
		cacheDir = rootDirectory;
	}

	/**
	 * Initializes the cache by scanning for all files currently in the root
	 * directory.
	 * 
	 * If that runs out of memory, the files are loaded again one at a time.
	 * Unreadable files are deleted, and files that overflow the entry map are
	 * reported and deleted.
	 */
	@Override
	public synchronized void initialize() {
		try {
			// A full scan can run out of memory on a corrupted or oversized file; the catch below
			// retries file by file so one bad file does not abort initialization.
			super.initialize();
		} catch (OutOfMemoryError exception) {
			// Load the files one at a time
			if (!cacheDir.exists()) {
				if (!cacheDir.mkdirs()) {
					VolleyLog.e("Unable to create cache dir %s",
					        cacheDir.getAbsolutePath());
				}
			} else {
				File[] files = cacheDir.listFiles();
				if (files != null) {
					// Each file gets its own stream and handlers, so a failure in one file leaves
					// the rest still loaded.
					for (File file : files) {
						BufferedInputStream fis = null;
						try {
							fis = new BufferedInputStream(new FileInputStream(file));
							VolleyUtils.putCacheEntry(this, fis, file.length());
						} catch (IOException e) {
							// An unreadable file is deleted so the next scan does not fail on it
							// again.
							file.delete();
						} catch (OutOfMemoryError e) {
							if (e.getMessage() != null) {
								// Only out-of-memory errors whose message mentions a HashMap entry
								// array are reported and the file deleted; any other out-of-memory
								// error leaves the file in place.
								if (e.getMessage().contains("java.util.HashMap$HashMapEntry[] of length")) {
									byte[] fileBase64 = FileUtils.readBytes(file);
									if (fileBase64 == null) {
										// Keeps the report readable when the file bytes cannot be
										// read.
										fileBase64 = "NULL VALUE".getBytes();
									}
									CrashHandler.getInstance().onError(e, "initialize.fileBase64 = " + Base64.encodeToString(fileBase64, Base64.NO_WRAP)
											+ ", fileLength = " + file.length());
									file.delete();
								}
							}
						} finally {
							try {
								if (fis != null) {
									fis.close();
								}
							} catch (IOException e) {
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Retrieve a cache entry from cache.
	 * 
	 * If reading the cache file fails with a NegativeArraySizeException, the
	 * file is reported, the entry is removed and null is returned.
	 */
	@Override
	public synchronized Cache.Entry get(String key) {
		Cache.Entry entry = null;
		try {
			entry = super.get(key);
		} catch (NegativeArraySizeException e) {
			// The reported file is the one backing this key, looked up again after the read
			// failed.
			File file = getFileForKey(key);
			byte[] fileBase64 = FileUtils.readBytes(file);
			if (fileBase64 == null) {
				fileBase64 = "NULL VALUE".getBytes();
			}
			CrashHandler.getInstance().onError(e, "get.fileBase64 = " + Base64.encodeToString(fileBase64, Base64.NO_WRAP)
					+ ", fileLength = " + file.length() + ", fileExists = " + file.exists());

			VolleyLog.d("%s: %s", getFileForKey(key), e.toString());
			// Removes the entry so later lookups miss instead of throwing again; null is then
			// returned.
			remove(key);
		}
		return entry;
	}
}
