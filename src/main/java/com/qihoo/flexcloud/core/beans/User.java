/*
 * Per-account session data that fills in its app id and login channel at construction and can
 * cross process boundaries as a Parcelable. The constructor prefers values already set in CoreEnv
 * and falls back to the app manifest's meta-data, so CoreEnv.appContext must be set before a User
 * is built whenever appKey or appVersion is empty. Only the six string identity fields travel
 * through a Parcel, while host, network and cloud settings are rebuilt fresh on the receiving
 * side.
 */
package com.qihoo.flexcloud.core.beans;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.qihoo.flexcloud.core.config.NetConfig;
import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.core.net.ServerHost;

public class User implements Parcelable {
	public String accountName;

	public String uid;

	public String appId;

	public String channel; // 当前登录渠道

	public String qid;

	public String token;

	public ServerHost serverHost = new ServerHost();

	public NetConfig netConfig = new NetConfig();

	public CloudConfig cloudConfig = new CloudConfig();
	
	/**
	 * Storage quota snapshot holding total and used sizes with the owner uid, which toString
	 * prints one per line.
	 */
	public static class CloudConfig {

		public long totalSize;

		public long usedSize;

		public String uid;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("CloudServiceConfig:").append('\n');
			sb.append("uid=").append(uid).append("\n");
			sb.append("totalSize=").append(totalSize).append("\n");
			sb.append("usedSize=").append(usedSize).append("\n");
			return sb.toString();
		}
	}

	public User() {
		if (!TextUtils.isEmpty(CoreEnv.appKey)) {
			appId = CoreEnv.appKey;
		} else {
			try {
				PackageManager pm = CoreEnv.appContext
						.getPackageManager();
				ApplicationInfo appInfo = pm
						.getApplicationInfo(CoreEnv.appContext
								.getPackageName(),
								PackageManager.GET_META_DATA);
				if (appInfo.metaData != null) {
					appId = appInfo.metaData.getString("FLEXCLOUD_APPID");
					// Meta-data may hold the id as a number rather than a string, and
					// Bundle.getInt then reads it. A missing key gives 0, so appId becomes "0".
					if (TextUtils.isEmpty(appId)) {
						appId = String.valueOf(appInfo.metaData
								.getInt("FLEXCLOUD_APPID"));
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		// 默认使用home渠道
		if (!TextUtils.isEmpty(CoreEnv.appVersion)) {
			channel = CoreEnv.appVersion;
		} else {
			try {
				PackageManager pm = CoreEnv.appContext
						.getPackageManager();
				ApplicationInfo appInfo = pm
						.getApplicationInfo(CoreEnv.appContext
								.getPackageName(),
								PackageManager.GET_META_DATA);
				if (appInfo.metaData != null) {
					channel = appInfo.metaData.getString("FLEXCLOUD_CHANNEL");
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Whichever source was used, an empty or missing channel ends up as "home".
		if (TextUtils.isEmpty(channel)) {
			channel = "home";
		}
		
		
		// The storage api host (host or host:port); the system property points it elsewhere.
		serverHost.host = System.getProperty("flexcloud.server.host", "storage-gateway.example");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the read order in CREATOR exactly, because Parcel strings are
		// read back by position.
		dest.writeString(accountName);
		dest.writeString(uid);
		dest.writeString(appId);
		dest.writeString(channel);
		dest.writeString(qid);
		dest.writeString(token);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel source) {
			// new User() runs the full constructor lookup first. The parcelled appId and channel
			// then overwrite its results, while serverHost, netConfig and cloudConfig keep the
			// defaults the constructor gave.
			User user = new User();
			user.accountName = source.readString();
			user.uid = source.readString();
			user.appId = source.readString();
			user.channel = source.readString();
			user.qid = source.readString();
			user.token = source.readString();
			return user;
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

}
