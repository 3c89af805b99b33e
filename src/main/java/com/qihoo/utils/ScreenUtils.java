/*
 * Caches screen, status-bar and navigation-bar sizes in static fields and derives device
 * identifiers. It keeps a raw IMEI stored Base64-encoded in preferences, an MD5 of that value, and
 * an MD5 over IMEI, Android ID and serial number, each under its own preference key, so later
 * calls reuse the first value computed. It also reads the hardware name from /proc/cpuinfo and
 * checks for the Gemini telephony methods by reflection, falling back to a fixed chip-name list.
 */
package com.qihoo.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import com.qihoo.utils.reflect.ReflectUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

@SuppressWarnings("all")
public class ScreenUtils {

    private static String sImei2;
    private static String sImei = "360_DEFAULT_IMEI";

    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static int getScreenWidth(Context context) {
        // Width and height are filled together by whichever getter runs first and then stay
        // cached; a zero in either field causes both to be fetched again.
        if (screenWidth == 0 || screenHeight == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
        return screenWidth;
    }

    public static int getScreenHeight(Context context) {
        if (screenWidth == 0 || screenHeight == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
        return screenHeight;
    }

    private static int sTitleBarHeight;
    private static int sNavigationBarHeight;

    public static int getStatusBarHeight(Context context) {
        // Zero doubles as "not yet known": when the resource is missing, 0 is returned and the
        // lookup is retried on every call.
        if (sTitleBarHeight != 0) return sTitleBarHeight;

        int statusBarHeight = -1;
        //获取status_bar_height资源的ID
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            //根据资源ID获取响应的尺寸值
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            sTitleBarHeight = statusBarHeight;
        }
        return sTitleBarHeight;
    }

    public static boolean hasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        // Starts from the framework's config_showNavigationBar boolean. The qemu.hw.mainkeys
        // system property then overrides it: "1" means no bar and "0" forces one. Any other value,
        // or a reflection failure, keeps the resource's answer.
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }

        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            // SystemProperties.get is static, so the receiver passed to invoke is ignored.
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
        }

        return hasNavigationBar;
    }

    public static int getNavigationBarHeight(Context context) {
        // Cached the same way as the status bar height: 0 means unknown and triggers a fresh
        // lookup.
        if (sNavigationBarHeight != 0) return sNavigationBarHeight;

        int navigationBarHeight = -1;
        //获取navigation_bar_height资源的ID
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            //根据资源ID获取响应的尺寸值
            navigationBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            sNavigationBarHeight = navigationBarHeight;
        }
        return sNavigationBarHeight;
    }

    private static String getSerialNumber() {
        String serialnum = "";
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // Reads ro.serialno through the hidden SystemProperties.get by reflection; any failure
            // leaves "".
            serialnum = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            // ignored
        }
        return serialnum;
    }

    public static String getImei(Context context) {
        // A stored value always wins. The hash is computed and saved only when none is stored, so
        // the result stays fixed even if its inputs change later. A null Android ID is
        // concatenated as the text "null".
        sImei2 = (String) PreferenceUtils.getValue(context, "app_store_imei", "");

        if (TextUtils.isEmpty(sImei2)) {
            String imei = getDeviceImei(context);
            String androiId = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
            String serialNumber = getSerialNumber();
            sImei2 = Md5Utils.md5(imei + androiId + serialNumber);
            Logger.d("getIMEI2", "imei = " + imei + ", androidId = " + androiId + ", serialNo = " + serialNumber + ", sImei2 = " + sImei2);
            PreferenceUtils.putValue(context, "app_store_imei", sImei2);
        }
        return sImei2;
    }

    public static String getDeviceId(Context context) {
        return getDeviceImei(context);
    }

    public static String getDeviceImei(Context context) {
        try {
            // The stored form is Base64 without line wrapping. When telephony gives nothing or
            // throws, nothing is stored and the fixed default string is returned, so the next call
            // asks telephony again.
            sImei = (String) PreferenceUtils.getValue(context, "app_store_imei0_new", "");
            if (!TextUtils.isEmpty(sImei)) {
                return new String(Base64.decode(sImei, Base64.NO_WRAP));
            } else {
                sImei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if (!TextUtils.isEmpty(sImei)) {
                    PreferenceUtils.putValue(context, "app_store_imei0_new", Base64.encodeToString(sImei.getBytes(), Base64.NO_WRAP));
                    return sImei;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "360_DEFAULT_IMEI";
    }

    private static String sImeiMd5;

    public static String getImeiMd5(Context context) {
        // Lookup order is the memory cache, then preferences, then computation. Because
        // getDeviceImei falls back to a default string, the hash of that string may be what gets
        // stored.
        if (!TextUtils.isEmpty(sImeiMd5)) {
            return sImeiMd5;
        }
        sImeiMd5 = (String) PreferenceUtils.getValue(context, "app_store_imei_md5", "");
        if (!TextUtils.isEmpty(sImeiMd5)) {
            return sImeiMd5;
        }
        try {
            // 只生成一次md5
            sImeiMd5 = Md5Utils.md5(getDeviceImei(context));
            PreferenceUtils.putValue(context, "app_store_imei_md5", sImeiMd5);
            return sImeiMd5;
        } catch (Exception e) {
        }

        // Reached only if hashing or saving the preference throws.
        return "";
    }

    public static String getHardwareName(Context context) {
        String result = "";
        BufferedReader br = null;
        FileReader fr = null;
        try {
            fr = new FileReader("/proc/cpuinfo");
            br = new BufferedReader(fr);
            String line = br.readLine();
            // Lowercases each line and takes the text between the first and second colons of the
            // first line that contains "hardware" and has a colon. For example, "Hardware :
            // MT6589" yields "mt6589".
            while (line != null) {
                line = line.toLowerCase();
                if (line.contains("hardware")) {
                    String[] oriArray = line.split(":");
                    if (oriArray.length >= 2) {
                        result = oriArray[1].toLowerCase().trim();
                        // When Gemini support is detected, filterHardware may replace the name
                        // with the literal string "null".
                        if (hasGeminiSupport(context, result))
                            result = filterHardware(context, result);
                        break;
                    }
                }
                line = br.readLine();
            }
        } catch (Exception e) {
            // Any read or parse error returns "" in place of a partial result.
            return "";
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        return result;
    }

    public static String filterHardware(Context context, String device_hardware) {
        // The property defaults to "true" when absent, so only an explicit different value turns
        // the result into "null".
        String gemini_feature = ReflectUtils.getSystemProperty("ro.mediatek.gemini_support", "true");
        if (!"true".equals(gemini_feature)) {
            return "null";
        }
        return device_hardware;
    }

    public static boolean hasGeminiSupport(Context context, String device_hardware) {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // getDeclaredMethod throws when a method is missing, so reaching the assignment means
            // both methods exist. Otherwise the hardware name is matched against the chip list.
            Method method1 = tm.getClass().getDeclaredMethod("listenGemini", PhoneStateListener.class, int.class, int.class);
            Method method2 = tm.getClass().getDeclaredMethod("getDeviceIdGemini", int.class);
            result = (method1 != null) && (method2 != null);
        } catch (Exception e) {
            result = isMediaTekChip(device_hardware);
        }

        return result;
    }

    public static boolean isMediaTekChip(String device_hardware) {
        final String mtkchip[] = {
                "mt6513", "mt6573", "mt6575", "mt6577", "mt6589"
        };

        boolean isMTKDevice = false;

        for (String chip : mtkchip) {
            // The match is exact, so the name must already be lowercased and trimmed, as
            // getHardwareName does.
            if (chip.equals(device_hardware)) {
                isMTKDevice = true;
                break;
            }
        }

        return isMTKDevice;
    }

    /**
     * These build properties are read once at class initialization and lowercased for
     * case-insensitive comparison.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    private static final String product = Build.PRODUCT.toLowerCase();
    private static final String model = Build.MODEL.toLowerCase();
    private static final String brand = Build.BRAND.toLowerCase();
    private static final String manufacturer = Build.MANUFACTURER.toLowerCase();

    private static final String host = Build.HOST.toLowerCase();

    private static final String display = Build.DISPLAY.toLowerCase();

    private static final String fingerprint = Build.FINGERPRINT.toLowerCase();
}
