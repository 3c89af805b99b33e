/*
 * Wraps Java reflection for reaching members by name, including non-public and hidden platform
 * ones. The find helpers walk from a class up its superclasses, stopping before Object, and
 * invokeMethod, getFieldValue and invokeStaticMethod call setAccessible before use. Most methods
 * turn failures into RuntimeException, while getMethod, invoke, getSystemProperty and
 * getApplicationContext print the error in debug mode and return null or a default.
 */
package com.qihoo.utils.reflect;

import android.content.Context;

import com.qihoo.utils.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {

    /**
     * A Class receiver is searched as that class, any other object by its runtime class. Parameter
     * types must match the declaration exactly, with no boxing or subtype matching, and methods
     * declared only on Object are never found, so toString on a class that does not override it
     * ends in the RuntimeException.
     */
    public static Method findMethod(Object receiver, String methodName, Class<?>... parameterTypes) {
        Class<?> cls;
        if (receiver instanceof Class) {
            cls = (Class) receiver;
        } else {
            cls = receiver.getClass();
        }
        while (cls != Object.class) {
            try {
                return cls.getDeclaredMethod(methodName, parameterTypes);
            } catch (Exception e) {
                cls = cls.getSuperclass();
            }
        }
        throw new RuntimeException("getDeclaredMethod exception, object = " + receiver.getClass().getName() + ", methodName = " + methodName);
    }

    /**
     * Any failure, including a missing method and an exception thrown by the target, comes back
     * wrapped in one RuntimeException. For a static method the receiver is ignored by invoke, so a
     * Class receiver works.
     */
    public static Object invokeMethod(Object receiver, String methodName, Class<?>[] parameterTypes, Object... parameterValues) {
        try {
            Method method = findMethod(receiver, methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(receiver, parameterValues);
        } catch (Exception e) {
            throw new RuntimeException("invokeMethod exception, receiver = " + receiver.getClass().getName() + ", methodName = " + methodName, e);
        }
    }

    /**
     * Unlike findMethod, a Class passed as receiver is not unwrapped, so the search runs over
     * java.lang.Class rather than the class it names.
     */
    public static Field findField(Object receiver, String fieldName) {
        Class<?> cls = receiver.getClass();
        while (cls != Object.class) {
            try {
                return cls.getDeclaredField(fieldName);
            } catch (Exception e) {
                cls = cls.getSuperclass();
            }
        }
        throw new RuntimeException("getDeclaredField exception, object = " + receiver.getClass().getName() + ", fieldName = " + fieldName);
    }

    public static Object getFieldValue(Object receiver, String fieldName) {
        try {
            Field field = findField(receiver, fieldName);
            field.setAccessible(true);
            return field.get(receiver);
        } catch (Exception e) {
            throw new RuntimeException("getFieldValue exception, object = " + receiver.getClass().getName() + ", fieldName = " + fieldName, e);
        }
    }

    /**
     * Class.forName here uses this class's loader and runs the class's static initialisers on
     * first load.
     */
    public static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("getClass exception, className = " + className, e);
        }
    }

    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] parameterTypes, Object... parameterValues) {
        try {
            Class<?> cls = loadClass(className);
            Method method = findMethod(cls, methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(null, parameterValues);
        } catch (Exception e) {
            throw new RuntimeException("invokeStaticMethod exception, className = " + className + ", methodName = " + methodName, e);
        }
    }

    /**
     * Only methods declared on the named class itself are found, with no superclass walk and no
     * setAccessible; any lookup failure yields null.
     */
    public static Method getMethod(String className, String methodName, Class<?>... parameterTypes) {
        try {
            Class<?> cls = Class.forName(className);
            return cls.getDeclaredMethod(methodName, parameterTypes);
        } catch (ClassNotFoundException | SecurityException | NoSuchMethodException e) {
            if (Logger.isDebug()) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * A null result can mean failure or a method that returned null or void, and a null receiver
     * for an instance method is not caught.
     */
    public static Object invoke(Object receiver, Method m, Object... args) {
        try {
            return m.invoke(receiver, args);
        } catch (IllegalArgumentException | IllegalAccessException
                | InvocationTargetException e) {
            if (Logger.isDebug()) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * 获取系统属性
     *
     * @param key          属性名称
     * @param defaultValue 获取失败时使用的默认值
     * @return 获取的值或默认值
     */
    public static String getSystemProperty(String key, String defaultValue) {
        // Seeded with the default so that any reflective failure still returns it.
        String value = defaultValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class, String.class);
            value = (String) get.invoke(null, key, defaultValue);
        } catch (ClassNotFoundException | SecurityException | IllegalArgumentException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            if (Logger.isDebug()) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * 获得当前的Application
     *
     * @return 当前的Application，获取失败时为 null
     */
    public static Context getApplicationContext() {
        Context context = null;
        try {
            Class<?> c = Class.forName("android.app.ActivityThread");
            Method get = c.getDeclaredMethod("currentApplication");
            context = (Context) get.invoke(null);
        } catch (ClassNotFoundException | SecurityException | IllegalArgumentException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            if (Logger.isDebug()) {
                e.printStackTrace();
            }
        }
        return context;
    }


    /**
     * @param className class name
     * @param params    Constructor params
     * @param args      Constructor args
     * @return object instance based on params
     */
    public static Object newInstance(String className, Class[] params, Object... args) {
        try {
            Class<?> cls = Class.forName(className);
            // getConstructor only sees public constructors whose parameter types equal params
            // exactly; every failure, including one thrown by the constructor, is wrapped in
            // RuntimeException.
            Constructor<?> constructor = cls.getConstructor(params);
            return constructor.newInstance(args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int getStaticInt(String className, String fieldName) {
        try {
            Class<?> cls = Class.forName(className);
            Field field = cls.getDeclaredField(fieldName);
            // getInt accepts int fields and ones that widen to int, such as short or char; other
            // types throw IllegalArgumentException, which is not caught here, and a non-public
            // field ends in a wrapped IllegalAccessException.
            return field.getInt(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object getStaticFieldValue(String className, String fieldName) {
        try {
            Class<?> cls = Class.forName(className);
            Field field = cls.getDeclaredField(fieldName);
            // Also reads without setAccessible, and a non-static field makes get(null) throw
            // NullPointerException unwrapped.
            return field.get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }


}
