/*
 * Downloads an app package to its local path, resuming a partial file with an HTTP Range request
 * and checking the result against the node's md5. download first lets checkLocalFile decide
 * whether an existing file is already done, must be discarded, or can be resumed, then loops over
 * connection attempts, appending bytes and reporting progress through ProgressCallback. The
 * AppNode is shared mutable state: mFinishSize and mFileSize change as bytes arrive. Outcomes are
 * DownloadResult codes: 0 success, 1 md5 mismatch, 2 I/O failure, 3 cancelled, 412 delete or close
 * failure, 336 out of memory, -1 other errors.
 */
package com.qihoo.flexcloud.core.module.app;

import android.text.TextUtils;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.crypto.DigestUtils;
import com.qihoo.flexcloud.module.app.AppNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class AppDownloader {

	public static class DownloadResult {
		public int resultCode = 0;
		public String message = "";
	}

	public static interface ProgressCallback {
		/**
		 * Called every tenth buffer read with a percentage; returning true cancels the download
		 * with code 3.
		 */
		boolean onProgress(AppNode node, int progress);
	}

	/**
	 * An empty or null expected md5 counts as a match; an IOException while hashing counts as a
	 * mismatch.
	 */
	private static boolean checkMd5(File file, String md5) {

		boolean bRet = false;
		try {
			if (!TextUtils.isEmpty(md5)) {

				String md5Of = DigestUtils.getFileMd5(file);
				if (!md5Of.equals(md5)) {

					return false;
				}
			}
			bRet = true;
		} catch (IOException e) {

			e.printStackTrace();
		}

		return bRet;
	}

	/**
	 * Returns true when the download should go ahead. A full-size file with a matching md5 sets
	 * code 0 and returns false. A file with no recorded progress, or a full-size file with a bad
	 * md5, is deleted; if that delete fails the result is 412 and false. A partial file with
	 * recorded progress is kept for resuming.
	 */
	private static boolean checkLocalFile(AppNode item, File fileD,
			AppDownloader.DownloadResult rc) {

		boolean bRet = false;
		boolean bComplete = fileD.length() == item.mFileSize;
		if (bComplete && checkMd5(fileD, item.md5)) {

			rc.resultCode = 0;
			AppLog.verbose("AppDown", "Local down" + item.mPackageName);
		} else if ((item.mFinishSize == 0 || bComplete) && !fileD.delete()) {

			rc.resultCode = 412;
			AppLog.logToFile("AppManger", "delete fail");
			item.mFinishSize = 0;
		} else
			bRet = true;
		return bRet;
	}

	public static AppDownloader.DownloadResult download(AppNode item,
			AppDownloader.ProgressCallback p) {

		AppDownloader.DownloadResult rc;
		rc = new AppDownloader.DownloadResult();

		File file = new File(item.mFilePath);
		InputStream inputStream = null;
		OutputStream outputStream = null;
		AppLog.verbose("AppDown", "not down" + item.mAppName);
		if ((!file.exists() || checkLocalFile(item, file, rc))) {
			// IOExceptions are retried: attempts run with nRetry 0, 1 and 2, the last with doubled
			// timeouts (60 s read, 20 s connect), after which the loop stops with code 2. Other
			// exceptions stop the loop at once.
			for (int nRetry = 0;;) {

				AppLog.verbose("AppDown", "in" + item.mAppName);
				try {

					// Read from the file on every attempt, so a retry resumes from whatever the
					// failed attempt already wrote.
					item.mFinishSize = file.length();
					URL url = new URL(item.mDownUrl);
					URLConnection conn = url.openConnection();
					int tineOut = 1;
					if (nRetry < 2)
						tineOut = 1;
					else if (nRetry == 2)
						tineOut = 2;

					// 30秒超时，
					conn.setReadTimeout(30 * 1000 * tineOut);

					// 10秒超时，
					conn.setConnectTimeout(10 * 1000 * tineOut);
					// 在做下载的时候，若有已经部分下载的文件，用断点续传,
					if (item.mFinishSize != 0) {
						// 告诉服务器我要从什么开始的连接，
						String value = "bytes=" + item.mFinishSize + "-";
						conn.setRequestProperty("Range", value);
						AppLog.logToFile("AppManger", "range "
								+ item.mFinishSize);
					}
					int getLengThis = conn.getContentLength();
					// When the server reports more than the known size, the total becomes the
					// remaining length plus bytes already held, e.g. 600 remaining after 400 gives
					// 1000.
					if (item.mFileSize < getLengThis)
						item.mFileSize = getLengThis + item.mFinishSize;
					long ret2 = item.mFileSize;
					AppLog.verbose("AppDown", "getleng" + item.mFileSize + ":"
							+ getLengThis);
					inputStream = conn.getInputStream();

					// Append when resuming so the Range response continues the existing bytes.
					if (item.mFinishSize != 0)
						outputStream = new FileOutputStream(file, true);
					else
						outputStream = new FileOutputStream(file);

					byte[] buffer = new byte[1024];
					int len;

					int nProgCount = 0;

					while ((len = inputStream.read(buffer)) > 0) {

						item.mFinishSize += len;
						outputStream.write(buffer, 0, len);
						nProgCount++;
						if (nProgCount == 10 || item.mFinishSize == 0) {
							nProgCount = 0;
							// Percentage against the size fixed before reading, e.g. 500 of 1000
							// bytes gives 50; an unknown size reports 0.
							int nProgress = ret2 > 0 ? (int) (item.mFinishSize * 100 / ret2) : 0;
							if (p.onProgress(item, nProgress)) {
								// cancelled by the callback: streams are closed, no md5 check
								rc.resultCode = 3;
								return rc;
							}
						}
					}

					// On a mismatch the file is removed so the next call starts fresh.
					if (!checkMd5(file, item.md5)) {

						AppLog.logToFile("AppManger", "md5 error");
						if (!file.delete()) {

							rc.resultCode = 412;
							AppLog.logToFile("AppManger", "delete fail");
						} else {

							rc.resultCode = 1;
						}
					} else {
						rc.resultCode = 0;
					}

					break;
				} catch (IOException e) {

					nRetry++;
					AppLog.logToFile("AppManger", "error " + e.toString());

					rc.resultCode = 2;
					rc.message = e.toString();

					if (nRetry > 2)
						break;
				} catch (Exception e) {

					AppLog.logToFile("AppManger", "error " + e.toString());

					rc.resultCode = -1;
					rc.message = e.toString();

					break;
				} catch (OutOfMemoryError e) {

					AppLog.logToFile("AppManger", "oom " + e.toString());

					rc.resultCode = 336;
					rc.message = e.toString();

					break;
				} finally {

					// A close failure replaces any earlier result, success included, with 412.
					if (outputStream != null) {

						try {

							outputStream.close();
						} catch (IOException e) {

							AppLog.logToFile("AppManger", "error "
									+ e.toString());

							e.printStackTrace();

							rc.resultCode = 412;
							rc.message = e.toString();
						}
					}

					if (inputStream != null) {

						try {

							inputStream.close();
						} catch (IOException e) {

							AppLog.logToFile("AppManger", "error "
									+ e.toString());

							e.printStackTrace();

							rc.resultCode = 412;
							rc.message = e.toString();
						}
					}
				}
			}

			AppLog.verbose("AppDown", "finish");
		}
		return rc;
	}
}
