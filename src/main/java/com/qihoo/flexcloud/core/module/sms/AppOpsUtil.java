/*
 * Reads and sets the app-ops mode for writing SMS for this app's own package by calling hidden
 * AppOpsManager methods through reflection. isWriteOpAllowed and setWriteOpAllowed both get the
 * app's uid from getUid. They pass it, with the package name, to checkOp or setOpMode, which call
 * checkOp(int, int, String) and setMode(int, int, String, int) on the system service. Reflection
 * failures are logged or printed and become a null result or false rather than being thrown.
 */
package com.qihoo.flexcloud.core.module.sms;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.qihoo.flexcloud.core.common.AppLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public final class AppOpsUtil {
    public static boolean isWriteOpAllowed(Context context)
    {
        boolean isOK = true;
        // Outside SDK levels 18 to 20 the check is skipped and writing is reported as allowed.
        if(Build.VERSION.SDK_INT < 18 || Build.VERSION.SDK_INT > 20)
        {
            // 不符合要求  return true
            AppLog.logSerious("不符合SmsWriteOpUtil 要求 return ");
            return true;
        }

        // 15 is AppOpsManager.OP_WRITE_SMS
        Object obj = checkOp(context, 15, getUid(context));
        // A null result from checkOp, which follows a reflection failure, fails the instanceof
        // test and so counts as not allowed.
        if (obj instanceof Integer && (Integer)obj == AppOpsManager.MODE_ALLOWED) //0
        {
            isOK = true;
        }
        else
        {
            isOK = false;
        }
        return isOK;
    }

    public static boolean setWriteOpAllowed(Context context, boolean isAllowed)
    {
        boolean isOK = false;
        // Passing false maps to MODE_IGNORED. The returned flag only says whether the reflective
        // call went through, not whether the mode changed.
        isOK = setOpMode(context, 15,  getUid(context), isAllowed ? AppOpsManager.MODE_ALLOWED:AppOpsManager.MODE_IGNORED);
        return isOK;
    }


    private static Object checkOp(Context context, int op, int uid) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        Class c = appOpsManager.getClass();
        try {
            Class[] cArg = new Class[3];
            cArg[0] = int.class;
            cArg[1] = int.class;
            cArg[2] = String.class;
            // getMethod only finds public methods with exactly this signature, so a missing one
            // ends in NoSuchMethodException and a null result.
            Method lMethod = c.getMethod("checkOp", cArg);
            return lMethod.invoke(appOpsManager, op, uid, context.getPackageName());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean setOpMode(Context context, int op, int uid, int mode)
    {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        Class c = appOpsManager.getClass();
        try {
            Class[] cArg = new Class[4];
            cArg[0] = int.class;
            cArg[1] = int.class;
            cArg[2] = String.class;
            cArg[3] = int.class;
            Method lMethod = c.getMethod("setMode", cArg);
            lMethod.invoke(appOpsManager, op, uid, context.getPackageName(), mode);
            return true;
        } catch (NoSuchMethodException e) {
            AppLog.logSerious("setMode-NoSuchMethodException"+e.getMessage());
        } catch (InvocationTargetException e) {
            AppLog.logSerious("setMode-InvocationTargetException"+e.getMessage());
        } catch (IllegalAccessException e) {
            AppLog.logSerious("setMode-IllegalAccessException"+e.getMessage());
        }
        return false;
    }



    private static int getUid(Context context) {
        int uid = 0;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    1);
            // If the package lookup fails, the uid stays 0 and that value is passed on to the
            // app-ops calls.
            uid = appInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return uid;
    }
}
