// Stand-in for the Xposed framework (the host that loads the module); only what the module calls.
package de.robv.android.xposed;

/** A callback that XposedBridge runs after the hooked method or constructor. */
public abstract class XC_MethodHook {
    /**
     * Only after-callbacks here; Xposed also has beforeHookedMethod.
     */
    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    /** The object that the method ran on (for a constructor, the new object) and its arguments. */
    public static class MethodHookParam {
        public Object thisObject;
        public Object[] args;
    }
}
