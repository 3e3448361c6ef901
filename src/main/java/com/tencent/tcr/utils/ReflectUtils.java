/*
 * Reaches classes, methods and fields by name through Java reflection. invokeMethod loads the
 * class from the given loader, while the field accessors resolve it through loadClass from the
 * target's own loader and find the field through findField; all use the same public-or-declared
 * rule on the modifier bits. Failures are caught and logged with the class and member name, so
 * callers can't tell a failure from a member whose value is null.
 */
package com.tencent.tcr.utils;

import android.util.Log;

import com.tencent.component.utils.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflection helpers. The {@code modifier} argument names the visibility of the member:
 * {@link Modifier#PUBLIC} looks up a public member (inherited ones included); any other value
 * looks up a member declared by the class itself and makes it accessible (e.g.
 * {@link Modifier#PRIVATE}). A null target means a static member. Failures are logged and give
 * null (or false).
 */
public class ReflectUtils {

    private static final String TAG = "ReflectUtils";

    /**
     * Loads {@code className} through {@code classLoader} (this class's loader when null) and calls
     * its method {@code methodName(paramTypes)} on {@code target} with {@code args}.
     *
     * @return the method's result, or null on failure (including an exception thrown by the method)
     */
    public static Object invokeMethod(String className, String methodName, Class<?>[] paramTypes, Object target,
                                      Object[] args, int modifier, ClassLoader classLoader) {
        try {
            // Passing true to forName runs the class's static initializer on first load, before
            // the method is looked up.
            ClassLoader loader = classLoader != null ? classLoader : ReflectUtils.class.getClassLoader();
            Class<?> cls = Class.forName(className, true, loader);
            Method method;
            // Modifier.isPublic tests only the PUBLIC bit, so Modifier.PUBLIC | Modifier.STATIC
            // still takes getMethod, while PRIVATE or 0 takes getDeclaredMethod.
            if (Modifier.isPublic(modifier)) {
                method = cls.getMethod(methodName, paramTypes);
            } else {
                // getDeclaredMethod sees every method the class itself declares, whatever its
                // access, but none it inherits; setAccessible lets invoke skip the language access
                // checks.
                method = cls.getDeclaredMethod(methodName, paramTypes);
                method.setAccessible(true);
            }
            // For a static method target is ignored and may be null; a primitive result comes back
            // boxed, and a void method returns null, just as a failure does.
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            LogUtils.e(TAG, "invokeMethod() " + className + "." + methodName + " threw "
                    + Log.getStackTraceString(e.getCause()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            LogUtils.e(TAG, "invokeMethod() " + className + "." + methodName + " failed: " + e);
        }
        return null;
    }

    /**
     * Reads field {@code fieldName} of {@code cls} from {@code target}; null on failure.
     */
    public static Object getFieldValue(Class<?> cls, String fieldName, Object target, int modifier) {
        try {
            return findField(cls, fieldName, modifier).get(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LogUtils.e(TAG, "getFieldValue() " + cls + "." + fieldName + " failed: " + e);
            return null;
        }
    }

    /**
     * Reads field {@code fieldName} of the class named {@code className} from {@code target}; null on
     * failure.
     */
    public static Object getFieldValue(String className, String fieldName, Object target, int modifier) {
        try {
            // With a null target the class comes from this class's loader, and only a static field
            // can be read.
            return findField(loadClass(className, target), fieldName, modifier).get(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LogUtils.e(TAG, "getFieldValue() " + className + "." + fieldName + " failed: " + e);
            return null;
        }
    }

    /**
     * Writes {@code value} into field {@code fieldName} of the class named {@code className} on
     * {@code target}.
     *
     * @return true when the field was written
     */
    public static boolean setFieldValue(String className, String fieldName, Object target, Object value,
                                        int modifier) {
        try {
            // Field.set unboxes value for a primitive field; a value of the wrong type, or null
            // for a primitive, throws IllegalArgumentException, which gives false.
            findField(loadClass(className, target), fieldName, modifier).set(target, value);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            LogUtils.e(TAG, "setFieldValue() " + className + "." + fieldName + " failed: " + e);
            return false;
        }
    }

    /**
     * Loads the class through the target's class loader (the class may be visible only there, as in
     * a plugin), else through this class's loader.
     */
    private static Class<?> loadClass(String className, Object target) throws ClassNotFoundException {
        // getClassLoader returns null for classes of the bootstrap loader, hence the fallback
        // below.
        ClassLoader loader = target != null ? target.getClass().getClassLoader() : null;
        if (loader == null) {
            loader = ReflectUtils.class.getClassLoader();
        }
        return Class.forName(className, true, loader);
    }

    /**
     * Shares invokeMethod's rule: getField finds public fields, inherited ones included; otherwise
     * the class's own declared field is returned, made accessible.
     */
    private static Field findField(Class<?> cls, String fieldName, int modifier) throws NoSuchFieldException {
        if (Modifier.isPublic(modifier)) {
            return cls.getField(fieldName);
        }
        Field field = cls.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }
}
