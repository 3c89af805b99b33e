/*
 * Holds shared state for core components: user, database holder, cache, download and upload
 * directories, content resolver, preferences, resources, a scheduler and a Services bundle with
 * the error handler and network monitor. As a TaskListener it keeps one flag that onStart sets,
 * resetRunning clears and isCancelled reports. onFinish nulls most of these references, leaving
 * preferences and the services object itself, and finishes the error handler, so readers must
 * expect null afterwards.
 */
package com.qihoo.flexcloud.core.manager;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.qihoo.flexcloud.core.beans.User;
import com.qihoo.flexcloud.core.db.ManagedDatabaseHolder;
import com.qihoo.flexcloud.core.manager.util.NetworkMonitor;
import com.qihoo.flexcloud.core.util.Scheduler;
import com.qihoo.flexcloud.core.util.TaskListener;

import java.io.File;

public class FlexCloudCore implements TaskListener {

	private boolean req = false;

	public User user;

	public ManagedDatabaseHolder dbHelper;

	public File cacheDir;
	public File downloadDir;
	public File uploadDir;

	public ContentResolver contentResolver;
	public SharedPreferences preferences;
	public Resources resources;

	public Services services = new Services();
	public Scheduler scheduler;

	public boolean resetRunning() {
		// An assignment expression: the flag is cleared and the method always returns false.
		return req = false;
	}

	@Override
	public void onFinish() {

		this.user = null;
		this.dbHelper = null;
		this.cacheDir = null;
		this.downloadDir = null;
		this.uploadDir = null;
		this.scheduler = null;
		this.resources = null;
		this.contentResolver = null;

		// Must run before the field is nulled. A second onFinish call would throw here, because
		// errorHandler is already null.
		this.services.errorHandler.onFinish();
		this.services.errorHandler = null;
		this.services.networkMonitor = null;
	}

	@Override
	public void onStart() {
		req = true;
	}

	@Override
	public boolean isCancelled() {
		return req;
	}

	public class Services {
		public ErrorHandler errorHandler;
		public NetworkMonitor networkMonitor;
	}
}
