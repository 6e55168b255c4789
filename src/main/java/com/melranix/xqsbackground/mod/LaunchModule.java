/*
 * Hooks SystemUI to place a chosen image behind the notification panel. initZygote runs first and
 * fills the two shared fields: the preference reader and a filter of broadcast actions.
 * handleLoadPackage, called for each loaded package, passes both to the Jelly Bean or the Lollipop
 * handler by API level, so those handlers depend on initZygote having run.
 */
package com.melranix.xqsbackground.mod;

import android.content.IntentFilter;
import android.os.Build;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class LaunchModule implements IXposedHookZygoteInit, IXposedHookLoadPackage {
    /**
     * Set once in initZygote and reused by every later handleLoadPackage call, so all hooks share
     * one preference reader and one filter.
     */
    private static XSharedPreferences prefs;
    private static IntentFilter filter;

    public void initZygote(StartupParam startupParam) throws Throwable {
        prefs = new XSharedPreferences("com.melranix.xqsbackground", "prefs");

        filter = new IntentFilter();
        filter.addAction("com.melranix.xqsbackground.PANEL_BACKGROUND_CHANGED");
        filter.addAction("com.melranix.xqsbackground.PANEL_BACKGROUND_REMOVED");
        filter.addAction("com.melranix.xqsbackground.IMAGE_PANEL_TRANSPARENCY_CHANGED");
        filter.addAction("com.melranix.xqsbackground.PANEL_TRANSPARENCY_CHANGED");
        // Header and app-open actions are only added from Lollipop on, matching the extra cases
        // the Lollipop receiver handles.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            filter.addAction("com.melranix.xqsbackground.HEADER_BACKGROUND_CHANGED");
            filter.addAction("com.melranix.xqsbackground.HEADER_BACKGROUND_REMOVED");
            filter.addAction("com.melranix.xqsbackground.IMAGE_HEADER_TRANSPARENCY_CHANGED");
            filter.addAction("com.melranix.xqsbackground.HEADER_TRANSPARENCY_CHANGED");
            filter.addAction("com.melranix.xqsbackground.APP_OPEN");
        }
    }

    public void handleLoadPackage(final XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            XQSBackground_JB.handleLoadPackage(lpparam, prefs, filter);
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            XQSBackground_LP.handleLoadPackage(lpparam, prefs, filter);
    }
}
