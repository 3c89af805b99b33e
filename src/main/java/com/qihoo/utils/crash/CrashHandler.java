/*
 * Installs a process-wide uncaught-exception handler. On a crash it gathers package and device
 * details, hands them to a Callback, and then passes the exception on to the handler that was
 * installed before it. init must run before any crash, because it stores the context and callback
 * and swaps this instance in as the default handler. On each crash, buildReport fills a JSON
 * object and, as a side effect, the text header field. uncaughtException then passes the header
 * along with the full stack trace and an out-of-memory flag. One instance is shared through a
 * lazily created holder.
 */
package com.qihoo.utils.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import com.qihoo.utils.reflect.ReflectUtils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Uses the pattern yyyy-MM-dd-HH:mm:ss. CrashLogWriter also uses it to name log files, so two
     * crashes in the same second share one name.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
    /**
     * Captured in init. It is null when no default handler was set before.
     */
    Thread.UncaughtExceptionHandler previousHandler;//默认异常处理handler
    private Context context;
    /**
     * Written by buildReport and read straight afterwards in uncaughtException. It holds the text
     * report up to the stack-trace label.
     */
    private String header;
    private Callback callback;

    private CrashHandler() {
    }

    /**
     * The holder class is initialised only on the first call, and class initialisation creates the
     * instance exactly once, even when several threads call at the same time.
     */
    public static CrashHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }


    public void init(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        // Saved before being replaced, so crashes still reach whatever handled them before init.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // buildReport must run before the callback, because it sets header, which the callback
        // receives.
        JSONObject reportJson = buildReport(exception);
        String stackTrace = getStackTrace(exception);
        boolean isOOM = isOutOfMemory(exception);
        callback.onCrash(this.context, this.header, stackTrace, reportJson, isOOM);
        // Passing the exception on after the callback lets the callback finish its work before the
        // earlier handler runs.
        if (this.previousHandler != null) {
            this.previousHandler.uncaughtException(thread, exception);
        }
    }

    public void onError(Throwable throwable) {
    }

    public void onError(Throwable throwable, String message) {
    }

    private JSONObject buildReport(Throwable exception) {
        Date now = new Date();
        String packageName = context.getPackageName();
        // These defaults stay in the report when the package lookup fails: -1, null and the text
        // Unknown.
        long pkgVer = -1L;
        String pkgVerName = null;
        String isDebug = "Unknown";
        try {
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(
                    packageName, 0);
            pkgVer = packageInfo.versionCode;
            pkgVerName = packageInfo.versionName;
            // 0x2 is ApplicationInfo.FLAG_DEBUGGABLE. The result is stored as the text true or
            // false.
            isDebug = String.valueOf((0x2 & packageInfo.applicationInfo.flags) != 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // The JSON object and the text builder receive the same fields in step, one as keys and
        // the other as Name:value lines.
        JSONObject result = new JSONObject();
        StringBuilder reportBuilder = new StringBuilder();
        try {
            result.put("AppPkgName", packageName);
            reportBuilder.append("Date:" + dateFormat.format(now) + "\n");
            result.put("Date", dateFormat.format(now));
            reportBuilder.append("----------------------------------------System Infomation-----------------------------------\n");
            reportBuilder.append("AppPkgName:" + packageName + "\n");
            reportBuilder.append("VersionCode:" + pkgVer + "\n");
            result.put("VersionCode", pkgVer);
            reportBuilder.append("VersionName:" + pkgVerName + "\n");
            // A null version name makes org.json drop the VersionName key instead of storing null.
            result.put("VersionName", pkgVerName);
            reportBuilder.append("Debug:" + isDebug + "\n");
            result.put("Debug", isDebug);

            // SystemProperties is reached through reflection. If the lookup fails, method is null,
            // and no device properties, exception message or encoded trace are added to the JSON.
            // The text header is still finished below.
            Method method = ReflectUtils.getMethod("android.os.SystemProperties", "get", new Class[]{String.class, String.class});
            if (method != null) {
                // Each property is read twice, once for the text and once for the JSON, with
                // unknown as the fallback when the property is not set.
                reportBuilder.append("Board:" + ReflectUtils.invoke(null, method, "ro.product.board", "unknown") + "\n");
                result.put("Board", ReflectUtils.invoke(null, method, "ro.product.board", "unknown"));
                reportBuilder.append("ro.bootloader:" + ReflectUtils.invoke(null, method, "ro.bootloader", "unknown") + "\n");
                result.put("ro.bootloader", ReflectUtils.invoke(null, method, "ro.bootloader", "unknown"));
                reportBuilder.append("ro.product.brand:" + ReflectUtils.invoke(null, method, "ro.product.brand", "unknown") + "\n");
                result.put("ro.product.brand", ReflectUtils.invoke(null, method, "ro.product.brand", "unknown"));
                reportBuilder.append("ro.product.cpu.abi:" + ReflectUtils.invoke(null, method, "ro.product.cpu.abi", "unknown") + "\n");
                result.put("ro.product.cpu.abi", ReflectUtils.invoke(null, method, "ro.product.cpu.abi", "unknown"));
                reportBuilder.append("ro.product.cpu.abi2:" + ReflectUtils.invoke(null, method, "ro.product.cpu.abi2", "unknown") + "\n");
                result.put("ro.product.cpu.abi2", ReflectUtils.invoke(null, method, "ro.product.cpu.abi2", "unknown"));
                reportBuilder.append("ro.product.device:" + ReflectUtils.invoke(null, method, "ro.product.device", "unknown") + "\n");
                result.put("ro.product.device", ReflectUtils.invoke(null, method, "ro.product.device", "unknown"));
                reportBuilder.append("ro.build.display.id:" + ReflectUtils.invoke(null, method, "ro.build.display.id", "unknown") + "\n");
                result.put("ro.build.display.id", ReflectUtils.invoke(null, method, "ro.build.display.id", "unknown"));
                reportBuilder.append("ro.build.fingerprint:" + ReflectUtils.invoke(null, method, "ro.build.fingerprint", "unknown") + "\n");
                result.put("ro.build.fingerprint", ReflectUtils.invoke(null, method, "ro.build.fingerprint", "unknown"));
                reportBuilder.append("ro.hardware:" + ReflectUtils.invoke(null, method, "ro.hardware", "unknown") + "\n");
                result.put("ro.hardware", ReflectUtils.invoke(null, method, "ro.hardware", "unknown"));
                reportBuilder.append("ro.build.host:" + ReflectUtils.invoke(null, method, "ro.build.host", "unknown") + "\n");
                result.put("ro.build.host", ReflectUtils.invoke(null, method, "ro.build.host", "unknown"));
                reportBuilder.append("ro.build.id:" + ReflectUtils.invoke(null, method, "ro.build.id", "unknown") + "\n");
                result.put("ro.build.id", ReflectUtils.invoke(null, method, "ro.build.id", "unknown"));
                reportBuilder.append("ro.product.manufacturer:" + ReflectUtils.invoke(null, method, "ro.product.manufacturer", "unknown") + "\n");
                result.put("ro.product.manufacturer", ReflectUtils.invoke(null, method, "ro.product.manufacturer", "unknown"));
                reportBuilder.append("ro.product.model:" + ReflectUtils.invoke(null, method, "ro.product.model", "unknown") + "\n");
                result.put("ro.product.model", ReflectUtils.invoke(null, method, "ro.product.model", "unknown"));
                reportBuilder.append("ro.product.name:" + ReflectUtils.invoke(null, method, "ro.product.name", "unknown") + "\n");
                result.put("ro.product.name", ReflectUtils.invoke(null, method, "ro.product.name", "unknown"));
                reportBuilder.append("gsm.version.baseband:" + ReflectUtils.invoke(null, method, "gsm.version.baseband", "unknown") + "\n");
                result.put("gsm.version.baseband", ReflectUtils.invoke(null, method, "gsm.version.baseband", "unknown"));
                reportBuilder.append("ro.build.tags:" + ReflectUtils.invoke(null, method, "ro.build.tags", "unknown") + "\n");
                result.put("ro.build.tags", ReflectUtils.invoke(null, method, "ro.build.tags", "unknown"));
                reportBuilder.append("ro.build.type:" + ReflectUtils.invoke(null, method, "ro.build.type", "unknown") + "\n");
                result.put("ro.build.type", ReflectUtils.invoke(null, method, "ro.build.type", "unknown"));
                reportBuilder.append("ro.build.user:" + ReflectUtils.invoke(null, method, "ro.build.user", "unknown") + "\n");
                result.put("ro.build.user", ReflectUtils.invoke(null, method, "ro.build.user", "unknown"));
                reportBuilder.append("ro.build.version.codename:" + ReflectUtils.invoke(null, method, "ro.build.version.codename", "unknown") + "\n");
                result.put("ro.build.version.codename", ReflectUtils.invoke(null, method, "ro.build.version.codename", "unknown"));
                reportBuilder.append("ro.build.version.incremental:" + ReflectUtils.invoke(null, method, "ro.build.version.incremental", "unknown") + "\n");
                result.put("ro.build.version.incremental", ReflectUtils.invoke(null, method, "ro.build.version.incremental", "unknown"));
                reportBuilder.append("ro.build.version.release:" + ReflectUtils.invoke(null, method, "ro.build.version.release", "unknown") + "\n");
                result.put("ro.build.version.release", ReflectUtils.invoke(null, method, "ro.build.version.release", "unknown"));
                reportBuilder.append("ro.build.version.sdk:" + ReflectUtils.invoke(null, method, "ro.build.version.sdk", "unknown") + "\n");
                result.put("ro.build.version.sdk", ReflectUtils.invoke(null, method, "ro.build.version.sdk", "unknown"));

                // getLocalizedMessage may be null, and in that case put removes exception_message
                // instead of storing it.
                String message = exception.getLocalizedMessage();
                result.put("exception_message", message);

                String stackTraceString = Log.getStackTraceString(exception);
                // The full trace is Base64-encoded with NO_WRAP into a single line, using the
                // platform default charset for the bytes.
                result.put("_exception_detail", new String(Base64.encode(stackTraceString.getBytes(), Base64.NO_WRAP)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Appended outside the try, so the header always ends with the stack-trace label that the
        // callback's trace text follows.
        reportBuilder.append("\n\n\n----------------------------------Exception---------------------------------------\n\n\n");
        reportBuilder.append("----------------------------Exception StackTrace:\n");
        this.header = reportBuilder.toString();
        return result;
    }

    /**
     * Log.getStackTraceString returns an empty string when an UnknownHostException is in the cause
     * chain, so such crashes reach the callback with no trace text.
     */
    private String getStackTrace(Throwable e) {
        return Log.getStackTraceString(e);
    }

    private boolean isOutOfMemory(Throwable e) {
        // Searches the whole printed trace, causes included, so an OutOfMemoryError wrapped inside
        // another exception also sets the flag.
        return Log.getStackTraceString(e).contains("java.lang.OutOfMemoryError");
    }

    public interface Callback {
        /**
         * Called on the crashing thread before the earlier handler runs. header ends where
         * stackTrace is meant to be appended.
         */
        void onCrash(Context context, String header, String stackTrace, JSONObject reportJsonObject, boolean isOOM);
    }

    private static class InstanceHolder {
        private static final CrashHandler INSTANCE;

        static {
            INSTANCE = new CrashHandler();
        }
    }


}
