// Stand-in for the Xposed framework (the host that loads the module); only what the module calls.
package de.robv.android.xposed;

/** A module whose initZygote the framework calls once, before any app is loaded. */
public interface IXposedHookZygoteInit {
    void initZygote(StartupParam startupParam) throws Throwable;

    /** What the framework tells the module at Zygote start; the module reads nothing of it. */
    class StartupParam {
    }
}
