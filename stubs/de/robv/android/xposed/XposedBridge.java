// Stand-in for the Xposed framework (the host that loads the module). The real framework patches
// methods natively; here the host runs a hooked method through runHooked, which calls the recorded
// callbacks after the original.
package de.robv.android.xposed;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> hooks = new HashMap<>();

    public static void log(String text) {
        // Prints to stdout here; Xposed writes to its own log.
        System.out.println("Xposed: " + text);
    }

    /**
     * Package-private, returning nothing; Xposed's hookMethod is public and returns an Unhook.
     */
    static synchronized void hookMethod(Member member, XC_MethodHook callback) {
        hooks.computeIfAbsent(member, m -> new ArrayList<>()).add(callback);
    }

    /** A new process of the host: no hooks recorded. */
    public static synchronized void clearHooks() {
        hooks.clear();
    }

    /**
     * Runs member as the hooked app would: the original on thisObject (a constructor makes the
     * object), then each recorded callback. A callback's throw is logged and the run goes on.
     * Returns the method's result or the new object.
     */
    public static Object runHooked(Member member, Object thisObject, Object... args) throws Throwable {
        ((AccessibleObject) member).setAccessible(true);
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.thisObject = thisObject;
        param.args = args;
        Object result;
        try {
            if(member instanceof Constructor)
                result = param.thisObject = ((Constructor<?>) member).newInstance(args);
            else
                result = ((Method) member).invoke(thisObject, args);
        } catch(InvocationTargetException e) {
            throw e.getCause();
        }
        List<XC_MethodHook> callbacks;
        synchronized(XposedBridge.class) {
            callbacks = new ArrayList<>(hooks.getOrDefault(member, List.of()));
        }
        for(XC_MethodHook callback : callbacks) {
            try {
                // Only after-callbacks, in the order they were added; Xposed also runs
                // beforeHookedMethod before the original.
                callback.afterHookedMethod(param);
            } catch(Throwable t) {
                log("callback of " + member + " threw " + t);
            }
        }
        return result;
    }
}
