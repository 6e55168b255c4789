// Stand-in for the Xposed framework (the host that loads the module); only what the module calls.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/** A module whose handleLoadPackage the framework calls for each app that starts. */
public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
