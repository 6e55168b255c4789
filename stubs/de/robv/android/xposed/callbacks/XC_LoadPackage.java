// Stand-in for the Xposed framework (the host that loads the module); only what the module calls.
package de.robv.android.xposed.callbacks;

/**
 * Unlike Xposed, LoadPackageParam here carries only packageName and classLoader.
 */
public class XC_LoadPackage {
    /** The app being loaded: its package name and the class loader of its classes. */
    public static class LoadPackageParam {
        public final String packageName;
        public final ClassLoader classLoader;

        public LoadPackageParam(String packageName, ClassLoader classLoader) {
            this.packageName = packageName;
            this.classLoader = classLoader;
        }
    }
}
