/*
 * Finds a process name by scanning the running-process list from ActivityManager for a matching
 * pid, and reports the current process id.
 */
package com.qihoo.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.io.FilenameFilter;
import java.util.List;

public class ProcessUtils {
    private static String processName;
    private static final FilenameFilter digitsFilter = new DigitsFilter();

    /**
     * 根据进程id获取进程名
     *
     * @param context 上下文对象
     * @param pid     进程id
     */
    public static String getProcessNameByPid(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }

        // Whether the system returns a null list or the pid is not found, the result is null, so
        // callers must handle a missing name.
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }

        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo != null && procInfo.pid == pid) {
                return procInfo.processName;
            }
        }

        return null;
    }

    /**
     * 获取当前进程名字
     */
    public static String getProcessName() {
        // A non-empty stored name is returned without asking the system. Otherwise the current pid
        // is looked up again on every call.
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        } else {
            return getProcessNameByPid(AppContext.getAppContext(), android.os.Process.myPid());
        }
    }

    /**
     * 获取该进程的pid
     */
    public static long getPid() {
        // The int pid is widened to long.
        return android.os.Process.myPid();
    }

}
