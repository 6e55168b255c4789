// Stand-in for the Xposed framework's helper in android.app (the host that loads the module).
package android.app;

public final class AndroidAppHelper {
    /** The application of the process that the module runs in. */
    public static Application currentApplication() {
        return ActivityThread.currentApplication();
    }
}
