/*
 * Puts a user-chosen image behind the Lollipop quick settings header and panel, splitting one
 * scaled bitmap so the two parts line up. One hook records the header height. Another captures the
 * header and panel, inserts an ImageView into each, and redraws whenever the panel's size changes.
 * A third applies the panel transparency to the tile detail view. A broadcast receiver reloads the
 * image, applies alpha changes or reports the panel size, using the static fields these hooks
 * fill.
 */
package com.melranix.xqsbackground.mod;

import android.app.AndroidAppHelper;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melranix.xqsbackground.Common;
import com.melranix.xqsbackground.ImageTools;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class XQSBackground_LP {
    private static XSharedPreferences prefs;
    private static ViewGroup header;
    private static ViewGroup panel;
    private static Drawable panelBackground;
    private static Drawable headerBackground;
    private static ImageView ivPanel;
    private static ImageView ivHeader;
    private static int childcountPanel;
    private static int childcountHeader;
    private static View[] childsPanel;
    private static View[] childsHeader;
    public static int panelWidth;
    /**
     * headerHeight comes from the loadDimens hook. qsPanelHeight and panelWidth come from the last
     * layout change. totalPanelHeight is qsPanelHeight plus headerHeight, the height the whole
     * image is scaled to before it is split.
     */
    public static int headerHeight;
    public static int totalPanelHeight;
    public static int qsPanelHeight;

    private static ViewGroup tileContent;
    private static ImageView ivTileContent;
    private static Drawable tileContentBackground;
    private static int childcountTileContent;
    private static View[] childsTileContent;

    private static BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            switch(intent.getAction()) {
                case "com.melranix.xqsbackground.PANEL_BACKGROUND_CHANGED":
                case "com.melranix.xqsbackground.PANEL_BACKGROUND_REMOVED":
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Both parts reread the same file and are cut at headerHeight, so the
                        // header slice and the panel slice meet without overlap.
                        setHeaderBackground();
                        setPanelBackground();
                    }
                    break;
                case "com.melranix.xqsbackground.IMAGE_PANEL_TRANSPARENCY_CHANGED":
                    // Alpha runs from 0 to 255; a missing "alpha" extra falls back to 255, fully
                    // opaque.
                    ivPanel.setAlpha(intent.getIntExtra("alpha", 255));
                    break;
                case "com.melranix.xqsbackground.PANEL_TRANSPARENCY_CHANGED":
                    panelBackground.setAlpha(intent.getIntExtra("alpha", 255));
                    break;
                case "com.melranix.xqsbackground.IMAGE_HEADER_TRANSPARENCY_CHANGED":
                    ivHeader.setAlpha(intent.getIntExtra("alpha", 255));
                    break;
                case "com.melranix.xqsbackground.HEADER_TRANSPARENCY_CHANGED":
                    headerBackground.setAlpha(intent.getIntExtra("alpha", 255));
                    break;
                case "com.melranix.xqsbackground.APP_OPEN":
                    // Replies with the last measured width and combined header-plus-panel height;
                    // before the first layout change both values are still 0.
                    Intent i = new Intent("com.melranix.xqsbackground.SEND_WIDTH_AND_HEIGHT");
                    i.putExtra("width", panelWidth);
                    i.putExtra("height", totalPanelHeight);
                    ctx.sendBroadcast(i);
                    break;
            }
        }
    };

    public static void handleLoadPackage(final XC_LoadPackage.LoadPackageParam lpparam, final XSharedPreferences pref, final IntentFilter filter) throws Throwable {
        if (lpparam.packageName.equals("com.android.systemui")) {
            try {
                XposedHelpers.findAndHookMethod("com.android.systemui.statusbar.phone.StatusBarHeaderView", lpparam.classLoader, "loadDimens", new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                        // Taken after loadDimens has run, so the field holds the value just
                        // loaded.
                        headerHeight = XposedHelpers.getIntField(param.thisObject, "mExpandedHeight");
                        String ROMManufacturer = Common.getROMManufacturer();
                        // When the ROM manufacturer is "lge" in any case, the collapsed height is
                        // used instead of the expanded one.
                        if(ROMManufacturer != null) {
                            if(ROMManufacturer.toLowerCase().equals("lge"))
                                headerHeight = XposedHelpers.getIntField(param.thisObject, "mCollapsedHeight");
                        }
                    }
                });

                XposedHelpers.findAndHookMethod("com.android.systemui.statusbar.phone.NotificationPanelView", lpparam.classLoader, "onFinishInflate", new XC_MethodHook() {

                    @Override
                    protected void afterHookedMethod(MethodHookParam param) throws Throwable {

                        // Registered on the application context, so the receiver does not depend
                        // on the panel's own context.
                        AndroidAppHelper.currentApplication().registerReceiver(broadcastReceiver, filter);
                        prefs = pref;
                        panel = (ViewGroup) XposedHelpers.getObjectField(param.thisObject, "mQsContainer");
                        // With the padding removed, the image and its crop start at the
                        // container's edge.
                        panel.setPadding(0, 0, 0, 0);

                        header = (ViewGroup) XposedHelpers.getObjectField(param.thisObject, "mHeader");
                        ivHeader = new ImageView(AndroidAppHelper.currentApplication());
                        ivHeader.setScaleType(ImageView.ScaleType.MATRIX);

                        // Header children are captured before ivHeader is added, so only the
                        // original views are lifted above the image.
                        childcountHeader = (Integer) XposedHelpers.callMethod(header, "getChildCount");
                        childsHeader = new View[childcountHeader];
                        for(int i = 0; i < childcountHeader; i++)
                            childsHeader[i] = (View) XposedHelpers.callMethod(header, "getChildAt", i);

                        headerBackground = header.getBackground();
                        headerBackground.setAlpha(prefs.getInt("alphaheader", 255));
                        ivHeader.setAlpha(prefs.getInt("alphaheaderimage", 255));

                        // ivHeader is added last; setHeaderBackground then moves the captured
                        // children back in front of it.
                        header.addView(ivHeader);


                        ivPanel = new ImageView(panel.getContext());
                        ivPanel.setScaleType(ImageView.ScaleType.MATRIX);

                        // Captured before ivPanel is added, for the same reason as the header
                        // children.
                        childcountPanel = (Integer) XposedHelpers.callMethod(panel, "getChildCount");
                        childsPanel = new View[childcountPanel];
                        for(int i = 0; i < childcountPanel; i++)
                            childsPanel[i] = (View) XposedHelpers.callMethod(panel, "getChildAt", i);

                        panelBackground = panel.getBackground();
                        panelBackground.setAlpha(prefs.getInt("alphapanel", 255));
                        ivPanel.setAlpha(prefs.getInt("alphapanelimage", 255));

                        panel.addView(ivPanel);

                        panel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                // Redraws only when the size changes. For example, with top 0,
                                // bottom 900, left 0, right 1080 and headerHeight 200, this sets
                                // qsPanelHeight 900, panelWidth 1080 and totalPanelHeight 1100.
                                if(qsPanelHeight != bottom - top || panelWidth != right - left) {
                                    qsPanelHeight = bottom - top;
                                    totalPanelHeight = qsPanelHeight + headerHeight;
                                    panelWidth = right - left;
                                    // Runs on every size change, so both images follow the panel
                                    // as it resizes.
                                    setPanelBackground();
                                    setHeaderBackground();
                                }
                            }
                        });
                    }
                });

                // Hooks the two-argument QSPanel constructor, so mDetail already exists when the
                // hook runs.
                XposedHelpers.findAndHookConstructor("com.android.systemui.qs.QSPanel", lpparam.classLoader, Context.class, AttributeSet.class, new XC_MethodHook() {

                    @Override
                    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                        prefs = pref;
                        tileContent = (ViewGroup) XposedHelpers.getObjectField(param.thisObject, "mDetail");
                        tileContent.setPadding(0, 0, 0, 0);

                        ivTileContent = new ImageView(tileContent.getContext());
                        ivTileContent.setScaleType(ImageView.ScaleType.MATRIX);

                        childcountTileContent = (Integer) XposedHelpers.callMethod(tileContent, "getChildCount");
                        childsTileContent = new View[childcountTileContent];
                        for(int i = 0; i < childcountTileContent; i++) {
                            childsTileContent[i] = (View) XposedHelpers.callMethod(tileContent, "getChildAt", i);
                            // View alpha is a float, so the 0 to 255 preference is divided by
                            // 255f; a stored 128 gives about 0.5.
                            childsTileContent[i].setAlpha(prefs.getInt("alphapanel", 255) / 255f);
                        }

                        tileContentBackground = tileContent.getBackground();
                        tileContentBackground.setAlpha(prefs.getInt("alphapanel", 255));
                        ivTileContent.setAlpha(prefs.getInt("alphapanelimage", 255));
                    }
                });

            } catch(Throwable t){
                // One try covers all three hooks, so a failure in an earlier hook skips the hooks
                // after it and only logs the message.
                XposedBridge.log(t.getMessage());
            }
        }
    }

    private static void setPanelBackground() {
        try {
            prefs.reload();
            // Scaled to the full width and the header-plus-panel height, the same target
            // setHeaderBackground uses.
            Bitmap bitmap = ImageTools.getScaledBitmap(prefs.getString("filesdir", "") + "/background", panelWidth, totalPanelHeight);
            // Drops the top headerHeight rows that belong to the header. A 1080 x 1100 bitmap with
            // headerHeight 200 keeps rows 200 to 1099, a 1080 x 900 slice.
            if(bitmap != null)
                bitmap = Bitmap.createBitmap(bitmap, 0, headerHeight, bitmap.getWidth(), bitmap.getHeight() - headerHeight);

            // ivPanel is only assigned in the onFinishInflate hook; until then the prepared bitmap
            // is not shown.
            if(ivPanel != null)
                ivPanel.setImageBitmap(bitmap);

            // Bringing each captured child forward in its original order leaves them in that
            // order, all above ivPanel.
            for(int i = 0; i < childcountPanel; i++) {
                childsPanel[i].bringToFront();
                childsPanel[i].invalidate();
            }
        } catch (Throwable t) {
            XposedBridge.log(t.getMessage());
        }
    }

    public static void setHeaderBackground() {
        try {
            prefs.reload();
            Bitmap bitmap = ImageTools.getScaledBitmap(prefs.getString("filesdir", "") + "/background", panelWidth, totalPanelHeight);

            if(bitmap != null)
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, panelWidth, headerHeight);

            ivHeader.setImageBitmap(bitmap);

            // Lifts the original header children above ivHeader while keeping their order.
            for(int i = 0; i < childcountHeader; i++) {
                childsHeader[i].bringToFront();
                childsHeader[i].invalidate();
            }
        } catch (Throwable t) {
            XposedBridge.log(t.getMessage());
        }
    }
}
