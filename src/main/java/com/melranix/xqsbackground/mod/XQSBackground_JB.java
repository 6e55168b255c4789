/*
 * Adds a user-chosen image behind the pre-Lollipop notification panel. After the status bar view
 * is built, the hook records the screen size and the panel's current children and background. It
 * then inserts an ImageView and draws the stored image scaled to that size. A receiver on the
 * panel's context later reloads the image or changes the image and background alpha, so it relies
 * on the fields the hook assigns.
 */
package com.melranix.xqsbackground.mod;

import android.app.AndroidAppHelper;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.melranix.xqsbackground.ImageTools;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class XQSBackground_JB {
    private static XSharedPreferences prefs;
    private static ImageView ivPanel;
    private static ViewGroup panel;
    private static Drawable panelBackground;
    /**
     * Snapshot of the panel's original children, taken before ivPanel is added, so
     * setPanelBackground lifts exactly those views above the image.
     */
    private static int childcountPanel;
    private static View[] panelChild;
    public static int panelWidth;
    public static int panelHeight;

    private static BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            switch(intent.getAction()) {
                case "com.melranix.xqsbackground.PANEL_BACKGROUND_CHANGED":
                case "com.melranix.xqsbackground.PANEL_BACKGROUND_REMOVED":
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        setPanelBackground();
                    break;
                case "com.melranix.xqsbackground.IMAGE_PANEL_TRANSPARENCY_CHANGED":
                    // Alpha runs from 0 to 255; an intent without an "alpha" extra resets to the
                    // default 255, fully opaque.
                    ivPanel.setAlpha(intent.getIntExtra("alpha", 255));
                    break;
                case "com.melranix.xqsbackground.PANEL_TRANSPARENCY_CHANGED":
                    panelBackground.setAlpha(intent.getIntExtra("alpha", 255));
                    break;
            }
        }
    };

    public static void handleLoadPackage(final XC_LoadPackage.LoadPackageParam lpparam, final XSharedPreferences pref, final IntentFilter filter) throws Throwable {
        if (lpparam.packageName.equals("com.android.systemui")) {
            try {
                XposedHelpers.findAndHookMethod("com.android.systemui.statusbar.phone.PhoneStatusBar", lpparam.classLoader, "makeStatusBarView", new XC_MethodHook() {

                    @Override
                    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                        // setPanelBackground reads this shared copy, so it must be assigned before
                        // the first draw at the end of this hook.
                        prefs = pref;

                        WindowManager wm = (WindowManager) AndroidAppHelper.currentApplication().getSystemService(Context.WINDOW_SERVICE);
                        Point size = new Point();
                        // getRealSize exists from API 17 and reports the full display; older
                        // releases fall back to getSize.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                            wm.getDefaultDisplay().getRealSize(size);
                        else
                            wm.getDefaultDisplay().getSize(size);
                        panelWidth = size.x;
                        panelHeight = size.y;

                        panel = (ViewGroup) XposedHelpers.getObjectField(param.thisObject, "mNotificationPanel");
                        // The receiver's alpha cases use ivPanel and panelBackground, which are
                        // assigned just below.
                        panel.getContext().registerReceiver(broadcastReceiver, filter);
                        ivPanel = new ImageView(panel.getContext());
                        ivPanel.setScaleType(ImageView.ScaleType.MATRIX);

                        // Counted before ivPanel is added, so the image view is not among the
                        // children brought forward later.
                        childcountPanel = panel.getChildCount();
                        panelChild = new View[childcountPanel];
                        for(int i = 0; i < childcountPanel; i++)
                            panelChild[i] = panel.getChildAt(i);

                        panelBackground = panel.getBackground();
                        panelBackground.setAlpha(prefs.getInt("alphaPanel", 255));
                        ivPanel.setAlpha(prefs.getInt("alphaImage", 255));

                        panel.addView(ivPanel);

                        // First draw. Later draws come only from the background broadcasts.
                        setPanelBackground();
                    }
                });
            } catch(Throwable t){
                // If the class or method cannot be found, the error is only logged and the panel
                // stays as it was.
                XposedBridge.log(t.getMessage());
            }
        }
    }

    private static void setPanelBackground() {
        try {
            prefs.reload();
            // The image file is scaled to the display size captured when the hook ran.
            Bitmap bitmap = ImageTools.getScaledBitmap(prefs.getString("filesdir", "") + "/background", panelWidth, panelHeight);
            ivPanel.setImageBitmap(bitmap);

            // bringToFront moves a child to the end of the child list. With [A, B, image], lifting
            // A then B gives [image, A, B]: the children keep their order and sit above the image.
            for(int i = 0; i < childcountPanel; i++) {
                panelChild[i].bringToFront();
                panelChild[i].invalidate();
            }
        } catch (Throwable t) {
            XposedBridge.log(t.getMessage());
        }
    }
}
