/*
 * Writes a crash report to a timestamped log file in a CrashLog directory beside the app's files
 * directory. It then copies that log to a fixed LastCrash file on external storage and, for
 * out-of-memory crashes, dumps the heap there as well. It implements CrashHandler.Callback, so
 * CrashHandler.init can take it.
 */
package com.qihoo.utils.crash;

import android.content.Context;
import android.os.Debug;
import android.os.Environment;

import com.qihoo.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import org.json.JSONObject;

public class CrashLogWriter implements CrashHandler.Callback {
    public CrashLogWriter() {
    }

    @Override
    public void onCrash(Context context, String header, String stackTrace, JSONObject reportJsonObject, boolean isOOM) {
        File crashLogDir = context.getFilesDir();
        if (crashLogDir != null) {
            // The directory sits in the parent of getFilesDir, next to the files directory rather
            // than inside it.
            crashLogDir = new File(crashLogDir.getParent(), "CrashLog");
            Date now = new Date();
            String dateTime = CrashHandler.dateFormat.format(now);
            String logFileName = "MyLog" + "_" + dateTime + ".log";
            File logFile = new File(crashLogDir, logFileName);
            if (!logFile.getParentFile().exists()) {
                logFile.getParentFile().mkdirs();
            }

            // A log from an earlier crash in the same second has the same name and is removed
            // first.
            if (logFile.exists()) {
                logFile.delete();
            }

            PrintWriter printer = null;

            try {
                printer = new PrintWriter(logFile);
                // header ends with the stack-trace label, so the trace follows it directly.
                printer.print(header + stackTrace);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The copy and heap dump run only when the writer was opened, so a failed open
                // leaves nothing to copy.
                if (printer != null) {
                    printer.flush();
                    printer.close();
                    String toStoreDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String toStoreCrashLog = toStoreDirPath + "/Gallery/Logs/LastCrash";
                    File toStoreCrashLogFile = new File(toStoreCrashLog);
                    if (toStoreCrashLogFile.exists()) {
                        FileUtils.deleteFile(toStoreCrashLogFile.getAbsolutePath());
                    }

                    // The private log is deleted only after a successful copy, so it stays in
                    // CrashLog when the copy to external storage fails.
                    if (FileUtils.copyFile(new File(crashLogDir, logFileName), new File(toStoreCrashLog))) {
                        new File(crashLogDir, logFileName).delete();
                    }

                    // Heap dumps are written only for out-of-memory crashes, always to the one
                    // fixed path.
                    if (isOOM) {
                        String toStoreHeapDump = toStoreDirPath + "/Gallery/Logs/LastOOMHeap.hprof";

                        try {
                            Debug.dumpHprofData(toStoreHeapDump);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
    }
}
