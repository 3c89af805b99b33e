/*
 * Picks which address to use for a ServerHost. It splits the host's iplist into typed candidates
 * and ranks each by how long ago markSeen first recorded it. An entry expires after 5 minutes for
 * direct candidates and 30 minutes for all other types. The candidate with the largest age wins,
 * so unseen or expired ones beat recently seen ones. If there are no candidates, or the feature is
 * off, it falls back to host.host.
 */
package com.qihoo.flexcloud.core.net;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class IpRank {

	private static boolean enabled = true;
	/**
	 * Maps an address to the time markSeen first recorded it; getAge removes expired entries.
	 */
	private HashMap<String, Long> lastSeen = new HashMap<String, Long>();
	private final long hostTtlMs = 1000 * 60 * 30;
	private final long directTtlMs = 1000 * 60 * 5;

	public static class IpCandidate {
		public String address;
		public IpType type;

		@Override
		public String toString() {
			return "[value=" + address + ", type=" + type.toString() + "]";
		}
	}

	public enum IpType {

		TYPE_HOST,
		TYPE_DIRECT, // 知道IP
		TYPE_PROXY, // 知道Proxy，代理IP
		TYPE_BACKUP; // 备份
	}

	public synchronized void markSeen(String value) {
		// Only the first sighting is stored, so repeat calls do not push the age back to zero.
		if (!TextUtils.isEmpty(value) && !lastSeen.containsKey(value)) {
			lastSeen.put(value, System.currentTimeMillis());
		}
	}

	private synchronized long getAge(String value, IpType type) {
		if (TextUtils.isEmpty(value))
			return -1;
		// Proxy and backup candidates share the 30-minute host TTL (1,800,000 ms); only direct
		// ones use 300,000 ms.
		final long ttl = (type == IpType.TYPE_DIRECT) ? directTtlMs : hostTtlMs;
		final Long seen = lastSeen.get(value);
		if (seen != null) {
			final long now = System.currentTimeMillis();
			final long age = now - seen;
			if (age <= ttl)
				return age;
			lastSeen.remove(value);
		}
		// Unseen or expired addresses get this huge age, so pickBest prefers them over any address
		// seen within its TTL.
		return 9999999999999l;
	}

	public IpCandidate selectIp(final ServerHost host, final int apiLevelTry) {
		IpCandidate final_ip;
		if (!enabled) {
			final_ip = new IpCandidate();
			final_ip.address = host.host;
			final_ip.type = IpType.TYPE_HOST;
		}

		else {
			final ArrayList<IpCandidate> options = parseCandidates(host);
			final_ip = pickBest(options);
			if (final_ip == null) {
				final_ip = new IpCandidate();
				final_ip.address = host.host;
				final_ip.type = IpType.TYPE_HOST;
			}
		}

		return final_ip;
	}

	private synchronized IpCandidate pickBest(final ArrayList<IpCandidate> options) {
		IpCandidate bestIp = null;
		// Starting at -1 means an empty address, which gets age -1, can never be picked; ties keep
		// the earlier candidate because the test is strict.
		long bestAge = -1;
		for (int i = 0; i < options.size(); ++i) {
			final IpCandidate ip = options.get(i);
			final long age = getAge(ip.address, ip.type);
			if (age > bestAge) {
				bestAge = age;
				bestIp = ip;
			}
		}
		return bestIp;
	}

	private static ArrayList<IpCandidate> parseCandidates(final ServerHost host) {
		final ArrayList<IpCandidate> ips = new ArrayList<IpCandidate>();
		if (!TextUtils.isEmpty(host.iplist)) {
			// For example, "A,B,d|Xcn|C" gives A as DIRECT, Xcn as HOST because it contains "cn",
			// and C as BACKUP.
			final String[] splited = host.iplist.split("\\|");
			for (int i = 0; i < splited.length; ++i) {
				final String text = splited[i];
				final IpCandidate option = new IpCandidate();
				final String[] ipConfigs = text.split("\\,");
				// An entry with three or more comma fields is kept only if its third field is "d"
				// or "p". An entry with fewer fields, such as "a,b", is used whole as the address.
				if (ipConfigs.length >= 3) {
					option.address = ipConfigs[0];
					if (ipConfigs[2].equals("d"))
						option.type = IpType.TYPE_DIRECT;
					else if (ipConfigs[2].equals("p"))
						option.type = IpType.TYPE_PROXY;
					else
						continue;
					ips.add(option);
					continue;
				}
				option.address = text;
				if (option.address.contains("cn") || option.address.contains("com"))
					option.type = IpType.TYPE_HOST;
				else
					option.type = IpType.TYPE_BACKUP;
				ips.add(option);
			}
		}
		return ips;
	}

}
