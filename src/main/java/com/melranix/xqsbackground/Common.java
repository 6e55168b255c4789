/*
 * Returns the manufacturer string from android.os.Build, for the hooks to check.
 */
package com.melranix.xqsbackground;

import android.os.Build;

/**
 * Facts about the device that the hooks depend on.
 */
public class Common {
    /**
     * The manufacturer that the ROM reports, e.g. "LGE".
     */
    public static String getROMManufacturer() {
        return Build.MANUFACTURER;
    }
}
