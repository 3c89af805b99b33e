package com.qihoo.flexcloud.core.util;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.qihoo.flexcloud.core.net.NetworkProvider;
import com.qihoo.flexcloud.core.net.ProgressListener;
import com.qihoo.flexcloud.module.app.AppNode;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Small static helpers shared by the SDK: SQL fragments, arrays, streams, files and system
 * services.
 */
public class MiscUtils {
	/** Second-resolution time stamp used to name thread pools. */
	public static final SimpleDateFormat secondFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

	@SafeVarargs
	public static <T> T[] asArray(T... items) {
		return items;
	}

	/** Puts key/value pairs into values (a new one when null); a null value is stored as null. */
	public static ContentValues putValues(ContentValues values, Object... pairs) {
		if (values == null) {
			values = new ContentValues();
		}
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			String key = (String) pairs[i];
			Object value = pairs[i + 1];
			if (value == null) {
				values.putNull(key);
			} else if (value instanceof Integer) {
				values.put(key, (Integer) value);
			} else if (value instanceof Long) {
				values.put(key, (Long) value);
			} else if (value instanceof Boolean) {
				values.put(key, (Boolean) value);
			} else if (value instanceof Double) {
				values.put(key, (Double) value);
			} else if (value instanceof Float) {
				values.put(key, (Float) value);
			} else if (value instanceof byte[]) {
				values.put(key, (byte[]) value);
			} else {
				values.put(key, value.toString());
			}
		}
		return values;
	}

	/** "(1,2,3)" for an sql in-clause. */
	public static String formatIntList(int[] values) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(values[i]);
		}
		return sb.append(')').toString();
	}

	public static String formatLongList(int[] values) {
		return formatIntList(values);
	}

	/** "('a','b')" for an sql in-clause over text values. */
	public static String formatQuotedList(List<String> values) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('\'').append(values.get(i).replace("'", "''")).append('\'');
		}
		return sb.append(')').toString();
	}

	/** "(col=1 or col=2)". */
	public static String buildOrClause(String column, int[] values) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(" or ");
			}
			sb.append(column).append('=').append(values[i]);
		}
		return sb.append(')').toString();
	}

	/** Column definitions {name, type, name, type ...} as "name type,name type". */
	public static String formatPairs(String[] pairs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(pairs[i]).append(' ').append(pairs[i + 1]);
		}
		return sb.toString();
	}

	/** Pairs as "k=v&k=v", for logging. */
	public static String pairsToString(String[] pairs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (i > 0) {
				sb.append('&');
			}
			sb.append(pairs[i]).append('=').append(pairs[i + 1]);
		}
		return sb.toString();
	}

	public static String joinWithComma(String[] items) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}

	public static String[] concatStrings(String[] first, String[] second) {
		String[] result = new String[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/** Like concatStrings, but either side may be null. */
	public static String[] mergeStringArrays(String[] first, String[] second) {
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		return concatStrings(first, second);
	}

	public static Set<Integer> toIntSet(int[] values) {
		Set<Integer> set = new HashSet<Integer>();
		if (values != null) {
			for (int v : values) {
				set.add(v);
			}
		}
		return set;
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception ignored) {
			}
		}
	}

	public static String readString(InputStream in, String charset, boolean close) throws IOException {
		byte[] bytes = readBytesWithProgress(in, close, null);
		return new String(bytes, charset);
	}

	/**
	 * Reads the stream to its end, reporting the bytes read so far to the provider's progress
	 * listener (total -1: unknown).
	 */
	public static byte[] readBytesWithProgress(InputStream in, boolean close, NetworkProvider provider) throws IOException {
		ProgressListener listener = provider == null ? null : provider.getProgressListener();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			long read = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				read += n;
				if (listener != null) {
					listener.onProgress(read, -1);
				}
			}
			return out.toByteArray();
		} finally {
			if (close) {
				closeQuietly(in);
			}
		}
	}

	/**
	 * A file's hash as the cloud keeps it and HashJob computes an upload's: the hex SHA-1 of the hex
	 * SHA-1s of its 524288-byte blocks, joined; null when the file cannot be read.
	 */
	public static String fileSha1(String path) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			MessageDigest md = MessageDigest.getInstance("SHA1");
			StringBuilder hex = new StringBuilder();
			StringBuilder allHashes = new StringBuilder();
			byte[] buffer = new byte[524288];
			int n;
			while ((n = in.read(buffer)) != -1) {
				allHashes.append(HashUtils.computeHash(buffer, 0, n, hex, md));
			}
			byte[] joined = allHashes.toString().getBytes();
			return HashUtils.computeHash(joined, 0, joined.length, hex, md);
		} catch (Exception e) {
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}

	/** path itself if free, else "name(1).ext", "name(2).ext" ... */
	public static String nextAvailableFileName(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return path;
		}
		String parent = file.getParent();
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int i = 1; ; i++) {
			File candidate = new File(parent, base + "(" + i + ")" + ext);
			if (!candidate.exists()) {
				return candidate.getPath();
			}
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static String stackTraceToString(Throwable throwable) {
		StringWriter sw = new StringWriter();
		throwable.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** Appends "NAME=value\n" for each public static field of the class. */
	public static void dumpFields(Class<?> clazz, StringBuilder sb) {
		for (Field field : clazz.getFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				try {
					sb.append(field.getName()).append('=').append(field.get(null)).append('\n');
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Index letter of a name: its first latin letter upper-cased, or the first letter of the
	 * pinyin of a leading Chinese character; "#" otherwise.
	 */
	public static String getInitial(String name) {
		if (name == null || name.length() == 0) {
			return "#";
		}
		char c = name.charAt(0);
		String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
		if (pinyin != null && pinyin.length > 0 && pinyin[0].length() > 0) {
			c = pinyin[0].charAt(0);
		}
		c = Character.toUpperCase(c);
		return (c >= 'A' && c <= 'Z') ? String.valueOf(c) : "#";
	}

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission);
	}

	public static void unregisterQuietly(Context context, BroadcastReceiver receiver) {
		try {
			context.unregisterReceiver(receiver);
		} catch (Exception ignored) {
		}
	}

	public static void cancelAllNotifications(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancelAll();
		}
	}

	public static PackageInfo getPackageInfo(Context context, String packageName, int flags) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, flags);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static PackageInfo getPackageInfo(Context context, String packageName) {
		return getPackageInfo(context, packageName, 0);
	}

	private static boolean isSystemApp(PackageInfo info) {
		return info.applicationInfo != null
				&& (info.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/** Package names of the installed apps that are not system apps. */
	public static ArrayList<String> getInstalledPackageNames(Context context) {
		ArrayList<String> names = new ArrayList<String>();
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			if (!isSystemApp(info)) {
				names.add(info.packageName);
			}
		}
		return names;
	}

	/** The installed apps by package name; userOnly leaves the system apps out. */
	public static HashMap<String, AppNode> loadInstalledApps(Context context, boolean userOnly) {
		PackageManager pm = context.getPackageManager();
		HashMap<String, AppNode> apps = new HashMap<String, AppNode>();
		for (PackageInfo info : pm.getInstalledPackages(0)) {
			if (userOnly && isSystemApp(info)) {
				continue;
			}
			AppNode node = new AppNode();
			node.mPackageName = info.packageName;
			node.mVersionName = info.versionName;
			node.mVersionCode = info.versionCode;
			if (info.applicationInfo != null) {
				node.mAppName = String.valueOf(info.applicationInfo.loadLabel(pm));
				node.mFilePath = info.applicationInfo.sourceDir;
				if (node.mFilePath != null) {
					node.mFileSize = new File(node.mFilePath).length();
				}
			}
			apps.put(info.packageName, node);
		}
		return apps;
	}

	/** The installed apps that are not system apps. */
	public static HashMap<String, AppNode> getInstalledApps(Context context) {
		return loadInstalledApps(context, true);
	}

	public static int countInstalledApps(Context context, boolean userOnly) {
		return loadInstalledApps(context, userOnly).size();
	}
}
