/*
 * Calls a method, or reads or writes a field, by name on an object, forcing access with
 * setAccessible. Every failure is swallowed: the getters return null and the setter returns
 * silently, so a null result cannot tell a failure from a real null value.
 */
package com.netease.LSMediaCapture.util.sys;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtil {

    /**
     * 反射方法
     */
    public static Object invokeMethod(Object receiver, String methodName, Object[] args) {
        if (receiver == null || TextUtils.isEmpty(methodName)) {
            return null;
        }
        Class receiverClass = receiver.getClass();
        Method method = null;
        try {
            // Parameter types come from the arguments' runtime classes and must match exactly, so
            // a method declared with int or an interface type is not found. A null argument throws
            // before the lookup, and null args looks up a no-argument method.
            Class[] parameterTypes = null;
            if (args != null) {
                parameterTypes = new Class[args.length];
                for (int i = 0; i < args.length; i++) {
                    parameterTypes[i] = args[i].getClass();
                }
            }
            // Only the receiver's own class is searched, not its superclasses.
            method = receiverClass.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(receiver, args);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 反射获取域中的值
     */
    public static Object getFieldValue(Object receiver, String fieldName) {
        if (receiver == null || TextUtils.isEmpty(fieldName)) {
            return null;
        }

        Class klass = receiver.getClass();
        // Walks from the runtime class up to, but not including, Object. Any exception, not only a
        // missing field, moves the search to the superclass.
        while (klass != Object.class) {
            try {
                Field field = klass.getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(receiver);
                return value;
            } catch (Exception e) {
                klass = klass.getSuperclass();
            }
        }
        return null;
    }

    /**
     * 反射给类中的域赋值
     */
    public static void setFieldValue(Object receiver, String fieldName, Object value) {
        if (receiver == null || TextUtils.isEmpty(fieldName)) {
            return;
        }

        Class klass = receiver.getClass();
        while (klass != Object.class) {
            try {
                // As in getFieldValue, a failure such as a value of the wrong type moves on to the
                // superclass, so a same-named field higher up may be set instead.
                Field field = klass.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(receiver, value);
                return;
            } catch (Exception e) {
                klass = klass.getSuperclass();
            }
        }
    }
}
