/*
 * Writes tagged log lines to a file on a background message-handling thread, so callers only
 * enqueue. FileLogger filters tags against the module list captured at construction and creates
 * its LogWriter on first use. LogWriter opens the file in append mode when its looper is ready,
 * then handles write, flush, rotate and quit messages in turn. Each write schedules a flush five
 * seconds later, and a rotation replaces the file once it exceeds 200 KB.
 */
package com.qihoo.flexcloud.core.common;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.qihoo.flexcloud.core.config.AppInfo;
import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.core.manager.TransferHandlerBase;
import com.qihoo.flexcloud.core.util.MiscUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

public class FileLogger {
	private final HashSet<String> enabledTags;

	private LogWriter logWriter;

	public FileLogger() {
		enabledTags = new HashSet<String>(ModuleNames.moduleNames);
	}

	/**
	 * Tags not listed in ModuleNames.moduleNames at construction time are dropped silently.
	 */
	public final void log(String tag, String message, Throwable throwable) {
		if (!enabledTags.contains(tag)) {
			return;
		}

		// Double-checked creation, so concurrent first logs start only one writer thread and queue
		// only one initial rotation request.
		if (logWriter == null) {
			synchronized (FileLogger.class) {
				if (logWriter == null) {
					logWriter = new LogWriter(new File(CoreEnv.storageDir, AppInfo.logFileName));
					// A rotation check is queued once, when the writer thread is first created.
					logWriter.rotate();
				}
			}
		}

		if (logWriter != null) {
			logWriter.enqueueLog(tag, message, throwable);
		}
	}

	public final void requestRotate() {
		if (logWriter != null) {
			logWriter.rotate();
		}
	}

	class LogWriter extends TransferHandlerBase {
		private static final int MSG_WRITE_LOG = 1000;
		private static final int MSG_ROTATE = 4000;
		private static final int MSG_FLUSH = 3000;
		private static final int MSG_QUIT = 2000;

		private BufferedWriter writer;

		@SuppressLint("SimpleDateFormat")
		private SimpleDateFormat timeFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS");

		private Date date = new Date();

		private File logFile;

		LogWriter(File file) {
			super("logger");
			this.logFile = file;
			// start() comes last in the constructor, after logFile is set, because the opening
			// code reads that field.
			start();
		}

		@Override
		protected void onLooperPrepared() {
			super.onLooperPrepared();
			// If opening fails, writer stays null and every later write and flush message is
			// skipped.
			openLogFile();
		}

		private void openLogFile() {
			if (logFile != null) {
				File logDir = logFile.getParentFile();
				// A plain file sitting where the log directory should be is deleted so that mkdirs
				// can create the directory.
				if (logDir.isFile()) {
					logDir.delete();
				}

				if (!logDir.isDirectory()) {
					logDir.mkdirs();
				}

				try {
					// Existence is checked before FileWriter creates the file, so the header goes
					// only into a brand-new file and not into one being appended to.
					boolean bNewFile = !logFile.exists();
					writer = new BufferedWriter(new FileWriter(logFile, true));
					if (bNewFile) {
						writeHeader();
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.d(
							"error",
							"Failed to create log file on "
									+ new File(CoreEnv.storageDir,
											AppInfo.logFileName)
											.getAbsolutePath(), e);
				}
			}
		}

		private void writeHeader() throws IOException {
			StringBuilder sb = new StringBuilder();
			sb.append("## App info\n");
			sb.append("PACKAGE=").append(AppInfo.packageName).append("\n");
			sb.append("VERSION=").append("1.0.2").append("\n");
			sb.append("MODEL=").append(AppInfo.model).append("\n");
			sb.append("DEVICEID=").append(AppInfo.deviceId).append("\n");

			sb.append("## Build values\n");
			MiscUtils.dumpFields(Build.class, sb);
			sb.append("## Build.VERSION values\n");
			MiscUtils.dumpFields(Build.VERSION.class, sb);
			sb.append("\n");
			writer.write(sb.toString());
			writer.flush();
		}

		private void closeLogFile() {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
					writer = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Closing also deletes the file, so a rotation throws the old contents away instead of
			// keeping a backup.
			if (logFile != null) {
				if (logFile.exists()) {
					logFile.delete();
				}
			}
		}

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WRITE_LOG:
				if (writer != null) {
					// The payload order is time, tag, message, throwable, matching enqueueLog. The
					// time is taken at enqueue, so each line shows when the log call was made.
					Object[] vars = (Object[]) msg.obj;
					Long time = (Long) vars[0];
					String tag = (String) vars[1];
					String message = (String) vars[2];
					Throwable throwable = (Throwable) vars[3];

					date.setTime(time.longValue());
					try {
						writer.write(timeFormat.format(date));
						writer.write(' ');
						writer.write(tag);
						writer.write("  ");
						// A line is the timestamp, a space, the tag, two spaces, then the message
						// and a space, followed by any stack trace on its own lines. A null
						// message writes only the timestamp and tag.
						if (message != null) {
							writer.write(message);
							writer.write(' ');
						}

						if (throwable != null) {
							writer.newLine();
							writer.write(MiscUtils
									.stackTraceToString(throwable));
						}

						writer.newLine();
						// delayed flush in 5 seconds
						handler
								.removeMessages(MSG_FLUSH);
						sendMessageDelayed(
								MSG_FLUSH, 5000, 0, 0, new Object[0]
						);
					} catch (IOException e) {
						e.printStackTrace();
						// After a write error the writer is dropped, and later lines are
						// discarded; only a rotation that finds the file over the size limit
						// reopens it.
						writer = null;
					}
				}
				break;
			case MSG_QUIT:
				// Pending writes and flushes are cleared before quitting, so lines still in the
				// queue are never written.
				handler.removeCallbacksAndMessages(null);
				quit();
				break;
			case MSG_FLUSH:
				if (writer != null) {
					try {
						writer.flush();
					} catch (IOException e) {
						writer = null;
						e.printStackTrace();
					}
				}
				break;
			case MSG_ROTATE:
				// 200 * 1024 is 204800 bytes, and a smaller file is left alone. This check runs
				// only when a rotation is requested, not after each write.
				if (logFile != null && logFile.length() > 200 * 1024) {
					closeLogFile();
					openLogFile();
				}
				break;
			}
			return true;
		}

		void enqueueLog(String tag, String message, Throwable throwable) {
			sendMessage(MSG_WRITE_LOG, new Object[] {
					System.currentTimeMillis(), tag, message, throwable
			});
		}

		void rotate() {
			// Rotation goes through the same queue as writes, so it is handled after any lines
			// already enqueued.
			sendEmptyMessageDelayed(MSG_ROTATE, 0);
		}
	}
}
