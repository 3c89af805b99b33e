package com.qihoo.flexcloud.core.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-account sync settings, kept in the SharedPreferences file "flexcloud_&lt;account&gt;":
 * photo auto backup, wifi-only and charging-only flags, the backed-up album list, contact sync
 * version and times, per-table light backup flags and app backup flags.
 */
public class Scheduler {
	/**
	 * One preferences file per name given to the constructor.
	 */
	private final SharedPreferences prefs;

	public Scheduler(Application app, String name) {
		this.prefs = app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * The runtime type picks the editor method. Any other type is cast to String, so a non-String
	 * value throws ClassCastException.
	 */
	private void put(String key, Object value) {
		SharedPreferences.Editor editor = prefs.edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else {
			editor.putString(key, (String) value);
		}
		// apply writes to disk in the background; reads through prefs see the new value at once.
		editor.apply();
	}

	// photos
	public boolean isUploading() {
		// isSyncEnabled reads this same key, so photos and contacts share one switch.
		return prefs.getBoolean("photo_backup_enabled", false);
	}

	public void setBackupEnabled(boolean enabled) {
		put("photo_backup_enabled", enabled);
	}

	/** The wifi-only flag (photos and contacts). */
	public boolean canSync() {
		// Defaults to true: wifi-only until set otherwise.
		return prefs.getBoolean("wifi_only", true);
	}

	public boolean isWifiOnly() {
		return canSync();
	}

	public void setWifiOnly(boolean wifiOnly) {
		put("wifi_only", wifiOnly);
	}

	/** The charging-only flag. */
	public boolean isPowerOk() {
		// Defaults to false: backups run whether or not the device is charging.
		return prefs.getBoolean("charging_only", false);
	}

	public void setCharging(boolean chargingOnly) {
		put("charging_only", chargingOnly);
	}

	public boolean isLocalSyncing() {
		return prefs.getBoolean("local_syncing", false);
	}

	public boolean isRoaming() {
		return prefs.getBoolean("roaming", false);
	}

	public boolean isDataAllowed() {
		return prefs.getBoolean("data_allowed", false);
	}

	public void setPaused(boolean paused) {
		put("paused", paused);
	}

	public void setServerPhotoCount(int count) {
		put("server_photo_count", count);
	}

	/** Comma separated bucket ids of the albums to back up. */
	public String getListText() {
		// Empty until a list is saved, meaning no album is selected.
		return prefs.getString("backup_list", "");
	}

	public void setListText(String text) {
		put("backup_list", text);
	}

	// contacts
	public String getVersion() {
		// Defaults to "0" until a contact version has been stored.
		return prefs.getString("contact_version", "0");
	}

	public void setVersion(String version) {
		put("contact_version", version);
	}

	/** The auto-sync flag that setBackupEnabled sets (photos and contacts). */
	public boolean isSyncEnabled() {
		return isUploading();
	}

	public long getLastSyncTime() {
		return prefs.getLong("last_sync_time", 0L);
	}

	public void setLastSyncTime(long time) {
		put("last_sync_time", time);
	}

	// sms / call log tables
	public boolean isBackupEnabled(String table) {
		// Per-table flags default to on when never written.
		return prefs.getBoolean("backup_enabled_" + table, true);
	}

	public boolean isRecoverEnabled(String table) {
		// Defaults to on, like the backup flag.
		return prefs.getBoolean("recover_enabled_" + table, true);
	}

	public void saveBackupTime(String table, long time) {
		put("backup_time_" + table, time);
	}

	// apps
	public void setEnabled(boolean enabled) {
		put("app_backup_enabled", enabled);
	}

	public boolean isServerReady() {
		// This is the same key setEnabled writes.
		return prefs.getBoolean("app_backup_enabled", false);
	}

	/** Apps back up on wifi only while this is set. */
	public boolean hasPendingUploads() {
		// Defaults to true, so apps back up on wifi only until the flag is cleared.
		return prefs.getBoolean("app_wifi_only", true);
	}

	public void setServerCount(int count) {
		put("app_server_count", count);
	}

	public void setLastBackupTime(long time) {
		put("app_last_backup_time", time);
	}
}
