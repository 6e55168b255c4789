// Stand-in for the Xposed framework (the host that loads the module); only what the module calls,
// done by reflection.
package de.robv.android.xposed;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class XposedHelpers {
    /** Hooks className.methodName with exactly the given parameter types; the callback comes last. */
    public static void findAndHookMethod(String className, ClassLoader classLoader, String methodName, Object... parameterTypesAndCallback) throws ReflectiveOperationException {
        // Parameter types must be Class objects here; Xposed also accepts class names as strings
        // and returns an Unhook.
        XposedBridge.hookMethod(Class.forName(className, false, classLoader).getDeclaredMethod(methodName, parameterTypes(parameterTypesAndCallback)), callback(parameterTypesAndCallback));
    }

    public static void findAndHookConstructor(String className, ClassLoader classLoader, Object... parameterTypesAndCallback) throws ReflectiveOperationException {
        XposedBridge.hookMethod(Class.forName(className, false, classLoader).getDeclaredConstructor(parameterTypes(parameterTypesAndCallback)), callback(parameterTypesAndCallback));
    }

    private static Class<?>[] parameterTypes(Object[] parameterTypesAndCallback) {
        return Arrays.copyOf(parameterTypesAndCallback, parameterTypesAndCallback.length - 1, Class[].class);
    }

    private static XC_MethodHook callback(Object[] parameterTypesAndCallback) {
        return (XC_MethodHook) parameterTypesAndCallback[parameterTypesAndCallback.length - 1];
    }

    /** The field of obj's class or a superclass, private ones too. */
    public static Object getObjectField(Object obj, String fieldName) {
        for(Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for(Field field : c.getDeclaredFields()) {
                if(field.getName().equals(fieldName)) {
                    field.setAccessible(true);
                    try {
                        return field.get(obj);
                    } catch(IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new NoSuchFieldError(obj.getClass().getName() + "#" + fieldName);
    }

    public static int getIntField(Object obj, String fieldName) {
        return (Integer) getObjectField(obj, fieldName);
    }

    /** Calls the method of obj's class or a superclass whose parameters take args; a boxed argument fits a primitive parameter. */
    public static Object callMethod(Object obj, String methodName, Object... args) {
        for(Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for(Method method : c.getDeclaredMethods()) {
                // The first match in declaration order is taken; Xposed's callMethod picks the
                // best match among overloads.
                if(method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    try {
                        return method.invoke(obj, args);
                    } catch(ReflectiveOperationException e) {
                        // Wrapped in IllegalStateException here; Xposed throws
                        // InvocationTargetError when the called method itself throws.
                        throw new IllegalStateException(e instanceof InvocationTargetException ? e.getCause() : e);
                    }
                }
            }
        }
        throw new NoSuchMethodError(obj.getClass().getName() + "#" + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if(types.length != args.length)
            return false;
        for(int i = 0; i < types.length; i++) {
            if(args[i] == null ? types[i].isPrimitive() : !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i]))
                return false;
        }
        return true;
    }
}
