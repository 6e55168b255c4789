// Stand-in for the Xposed framework (the host that loads the module); only what the module calls.
package de.robv.android.xposed;

import android.app.AndroidAppHelper;

import com.android.internal.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/** Reads another app's SharedPreferences file, read-only; reload() reads it again. */
public final class XSharedPreferences {
    private final String packageName;
    private final String prefFileName;
    private Map<String, ?> map = Collections.emptyMap();

    public XSharedPreferences(String packageName, String prefFileName) {
        this.packageName = packageName;
        this.prefFileName = prefFileName;
        reload();
    }

    /** No file, or one that can't be read, gives the defaults. */
    public synchronized void reload() {
        map = Collections.emptyMap();
        try {
            // Found through the package manager here; Xposed derives the path from the package
            // name.
            String dataDir = AndroidAppHelper.currentApplication().getPackageManager().getApplicationInfo(packageName, 0).dataDir;
            File file = new File(dataDir, "shared_prefs/" + prefFileName + ".xml");
            if(file.isFile()) {
                try(InputStream in = new FileInputStream(file)) {
                    map = XmlUtils.readMapXml(in);
                }
            }
        } catch(Exception e) {
            XposedBridge.log("can't read " + prefFileName + " of " + packageName + ": " + e);
        }
    }

    /**
     * Another value type gives defValue here; Xposed's cast throws ClassCastException.
     */
    public synchronized int getInt(String key, int defValue) {
        Object value = map.get(key);
        return value instanceof Integer ? (Integer) value : defValue;
    }

    public synchronized String getString(String key, String defValue) {
        Object value = map.get(key);
        return value instanceof String ? (String) value : defValue;
    }
}
