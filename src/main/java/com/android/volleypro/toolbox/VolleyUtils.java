/*
 * Turns raw response bytes into a parsed JSON value or plain text, strips named query parameters
 * from URLs, and reaches into private state of Volley requests and the disk cache by reflection.
 * The reflection helpers find a field or method by walking from the runtime class up through its
 * superclasses, force access, and rethrow every failure as a RuntimeException naming the class and
 * member. Requests are released by nulling their tag and listener fields. Cache entries are added
 * by reading a header from a stream and passing it to the cache's own putEntry. The application
 * context is read from ActivityThread and kept once found.
 */
package com.android.volleypro.toolbox;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.BitSet;

import org.json.JSONException;
import org.json.JSONTokener;

public class VolleyUtils
{
    private static Context appContext;
    /**
     * Returns a JSONObject or JSONArray when the trimmed text starts with a brace or bracket, and
     * otherwise the trimmed text itself: the bytes of "  [1,2] " give a JSONArray, while "ok"
     * comes back as the String "ok". Null input, a failed decode and text that is empty after
     * trimming all end in JSONException, as does malformed text starting with a brace or bracket,
     * which nextValue rejects.
     */
    public static Object parseJson(byte[] responseBody, String charset) throws JSONException {
        if (responseBody == null) {
            throw new JSONException("responseBody is null");
        }

        String jsonString = decodeBody(responseBody, charset);
        if (jsonString != null) {
            jsonString = jsonString.trim();

            // decodeBody strips a mark only at the very start, so this catches one that followed
            // leading whitespace; a lone mark is kept rather than leaving empty text.
            if (jsonString.startsWith("\ufeff") && jsonString.length() > 1) {
                jsonString = jsonString.substring(1).trim();
            }

            if (!TextUtils.isEmpty(jsonString)) {
                Object result = null;
                if (jsonString.startsWith("{") || jsonString.startsWith("[")) {
                    result = new JSONTokener(jsonString).nextValue();
                }
                return (result != null) ? result : jsonString;
            }
        }

        throw new JSONException("parse json failed");
    }

    /**
     * Any decoding exception, such as an unknown charset name, is logged and turned into null,
     * which parseJson reports as a parse failure.
     */
    private static String decodeBody(byte[] responseBody, String charset) {
        try {
            String result;
            if (responseBody == null) {
                result = null;
            } else {
                result = new String(responseBody, charset);
            }
            if ((result != null) && result.startsWith("\ufeff")) {
                result = result.substring(1);
            }
            return result;
        } catch (Exception e) {
            VolleyLog.e("VolleyUtils", "Encoding response into string failed", e);
        }
        return null;
    }

    /**
     * A key is removed with its value only where it directly follows ? or &, so a key that merely
     * ends another key's name is not matched; for "p?a=1&b=2&c=3", removing b gives "p?a=1&c=3",
     * and removing c leaves "p?a=1&b=2&", whose dangling ampersand the last replace trims. A null
     * or empty URL, or no keys, returns the URL unchanged.
     */
    public static String removeParams(String url, String... keys) {
        if (!TextUtils.isEmpty(url) && keys != null && keys.length > 0) {
            for (int i = 0; i < keys.length; i++) {
                url = url.replaceAll("(?<=[\\?&])" + keys[i] + "=[^&]*&?", "");
            }
            url = url.replaceAll("&+$", "");
        }

        return url;
    }

    private static final BitSet allowedChars;

    /**
     * Overwrites the private mUrl field found on the request's class or a superclass; throws
     * RuntimeException if no such field exists.
     */
    public static void setUrl(Request request, String url) {
        setFieldValue(request, "mUrl", url);
    }

    /**
     * The cache's runtime class must directly extend the class that declares the nested
     * CacheHeader, because the header class name is built from the superclass. readHeader consumes
     * the header from the stream, its size is replaced by cacheSize (boxed as a Long that
     * Field.set unboxes), and the header's own key stores it through putEntry, which findMethod
     * finds by walking up from the cache's class.
     */
    public static void putCacheEntry(DiskBasedCache cache, InputStream is, long cacheSize) {
        String className = cache.getClass().getSuperclass().getName() + "$CacheHeader";
        Object header = invokeStaticMethod(className, "readHeader", new Class<?>[]{InputStream.class}, is);
        setFieldValue(header, "size", cacheSize);

        String key = (String) getFieldValue(header, "key");
        Class<?> cacheHeaderClass = loadClass(className);
        invokeMethod(cache, "putEntry", new Class<?>[]{String.class, cacheHeaderClass}, key, header);
    }

    static {
        allowedChars = new BitSet(256);
    }

    /**
     * mListener is nulled only after hasListener has read it, so NoListenerRequest instances and
     * requests whose listener is already null are left alone there.
     */
    static void releaseRequest(Request request) {
        setFieldValue(request, "mTag", null);
        setFieldValue(request, "mErrorListener", null);

        if (hasListener(request)) {
            setFieldValue(request, "mListener", null);
        }
    }

    /**
     * NoListenerRequest is answered without reflection; any other request must have an mListener
     * field somewhere in its class chain, or the lookup throws RuntimeException.
     */
    private static boolean hasListener(Request request) {
        if (request instanceof NoListenerRequest) {
            return false;
        }

        Response.Listener listener = null;
        boolean requestClassExtendsF = Request.class.isAssignableFrom(request.getClass());
        if (requestClassExtendsF) {
            listener = (Response.Listener) getFieldValue(request, "mListener");
        }

        return listener != null;
    }

    /**
     * Only enforced while VolleyLog.DEBUG is set; otherwise every request passes.
     */
    static void checkListener(Request request) {
        if (VolleyLog.DEBUG) {
            // hasListener already returns false for NoListenerRequest, so this explicit instanceof
            // test is what exempts those requests from the exception.
            if (!(request instanceof NoListenerRequest) && !hasListener(request)) {
                throw new IllegalArgumentException(request.getClass() + "'s mListener is NULL, Please use " +
                        NoListenerRequest.class + " or set nothing implement");
            }
        }
    }

    /**
     * Searches from the runtime class up to but excluding Object and returns the first
     * declaration, so a subclass field hides a superclass field of the same name.
     */
    private static Field findField(Object object, String name) {
        Field f = null;
        for (Class<?> clazz = object.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
            try {
                f = clazz.getDeclaredField(name);
                return f;
            }
            catch (Exception ignored) {
            }
        }

        throw new RuntimeException("getDeclaredField exception, object = " + object.getClass().getName() + ", fieldName = " + name);
    }

    /**
     * Forcing access lets private fields be written; any failure, including the not-found
     * RuntimeException from findField, is rewrapped with the class and field name.
     */
    private static void setFieldValue(Object object, String name, Object value) {
        try {
            Field f = findField(object, name);
            f.setAccessible(true);
            f.set(object, value);
        }
        catch (Exception e) {
            throw new RuntimeException("setFieldValue exception, object = " + object.getClass().getName() + ", fieldName = " + name, e);
        }
    }

    private static Object getFieldValue(Object object, String name) {
        try {
            Field f = findField(object, name);
            f.setAccessible(true);
            return f.get(object);
        } catch (Exception e) {
            throw new RuntimeException("getFieldValue exception, object = " + object.getClass().getName() + ", fieldName = " + name, e);
        }
    }

    /**
     * A Class argument is searched as itself, which is how invokeStaticMethod finds static
     * methods; any other object is searched from its runtime class. Parameter types must match the
     * declaration exactly.
     */
    private static Method findMethod(Object object, String name, Class<?>[] parameterTypes) {
        Method m = null;

        Class<?> objectClass = null;
        if (object instanceof Class) {
            objectClass = (Class<?>) object;
        }
        else {
            objectClass = object.getClass();
        }

        for (Class<?> clazz = objectClass; clazz != Object.class; clazz = clazz.getSuperclass()) {
            try {
                m = clazz.getDeclaredMethod(name, parameterTypes);
                return m;
            }
            catch (Exception ignored) {
            }
        }

        throw new RuntimeException("getDeclaredMethod exception, object = " + object.getClass().getName() + ", methodName = " + name);
    }

    private static Object invokeMethod(Object object, String name, Class<?>[] parameterTypes, Object... args) {
        try {
            Method m = findMethod(object, name, parameterTypes);
            m.setAccessible(true);
            return m.invoke(object, args);
        } catch (Exception e) {
            throw new RuntimeException("invokeMethod exception, receiver = " + object.getClass().getName() + ", methodName = " + name, e);
        }
    }

    private static Object invokeStaticMethod(String className, String name, Class<?>[] parameterTypes, Object... args) {
        try {
            Class<?> clazz = loadClass(className);
            Method m = findMethod(clazz, name, parameterTypes);
            m.setAccessible(true);
            // The receiver is null because the method is static.
            return m.invoke(null, args);
        } catch (Exception e) {
            throw new RuntimeException("invokeStaticMethod exception, className = " + className + ", methodName = " + name, e);
        }
    }

    /**
     * Nested classes must be named with a $ separator, as putCacheEntry does.
     */
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("getClass exception, className = " + className, e);
        }
    }


    /**
     * Resolves the current Application through ActivityThread.currentApplication and keeps it; the
     * null check is repeated inside the lock so concurrent first callers do one lookup. If the
     * lookup returns null the field stays null and the next call tries again, while a reflection
     * failure throws RuntimeException.
     */
    public static Context getAppContext() {
        if (appContext == null) {
            synchronized (VolleyUtils.class) {
                if (appContext == null) {
                    try {
                        Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                        Method currentApplication = activityThreadClass.getDeclaredMethod("currentApplication");
                        appContext = (Context) currentApplication.invoke(null);
                    } catch (Exception e) {
                        throw new RuntimeException("getApplicationContext exception", e);
                    }
                }
            }
        }
        return appContext;
    }
}
