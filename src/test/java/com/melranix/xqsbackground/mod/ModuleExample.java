/*
 * Runs the module inside Robolectric as its hosts would. It loads the module through xposed_init
 * in a class loader of its own, and runs the stubbed SystemUI methods through
 * XposedBridge.runHooked so recorded hooks fire after them. Broadcasts are delivered on the main
 * looper. Calls must follow the hosts' order: prefs and image first, then reportSdk if needed,
 * then loadModule, then the SystemUI steps, then broadcasts. The two tests here print results
 * rather than assert them.
 */
package com.melranix.xqsbackground.mod;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.systemui.qs.QSPanel;
import com.android.systemui.statusbar.phone.NotificationPanelView;
import com.android.systemui.statusbar.phone.PhoneStatusBar;
import com.android.systemui.statusbar.phone.StatusBarHeaderView;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Starts the module as its hosts would: the settings app writes the prefs and the image, the Xposed
 * framework loads the module, SystemUI runs the hooked methods, and the settings app broadcasts.
 * The tests reuse its host steps.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleExample {
    /**
     * Prefix of every action: those broadcast() sends and the SEND_WIDTH_AND_HEIGHT reply.
     */
    static final String ACTION = "com.melranix.xqsbackground.";

    /** The settings app's prefs editor, with filesdir set; the caller adds alphas and commits. */
    static SharedPreferences.Editor prefs() {
        Application app = RuntimeEnvironment.getApplication();
        // filesdir names the directory writeImage writes into.
        return app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("filesdir", app.getFilesDir().getPath());
    }

    /** The settings app's image, a generated PNG at <filesdir>/background. */
    static File writeImage(int width, int height) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "background");
        // Each call overwrites the same file, so tests change the image at one path.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Reports sdk as Build.VERSION.SDK_INT, as a device of that version would. */
    static void reportSdk(int sdk) {
        // Stays set until restoreSdk puts back the runner's level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * As Xposed does in a new process: the entry class named in the assets' xposed_init, loaded in a
     * class loader of its own, gets initZygote, then handleLoadPackage for packageName with the
     * host's class loader.
     */
    static Object loadModule(String packageName) throws Throwable {
        // Forgets the hooks of earlier loads, which runHooked would otherwise also run.
        XposedBridge.clearHooks();
        ClassLoader host = ModuleExample.class.getClassLoader();
        String entry;
        try(InputStream in = RuntimeEnvironment.getApplication().getAssets().open("xposed_init")) {
            // trim drops surrounding whitespace, such as a trailing newline, which loadClass would
            // not accept as part of a name.
            entry = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        // A new ModuleClassLoader per call gives the module fresh static state. The Xposed
        // interfaces still come from the host loader, so the casts below succeed.
        Object module = new ModuleClassLoader(host).loadClass(entry).getDeclaredConstructor().newInstance();
        ((IXposedHookZygoteInit) module).initZygote(new IXposedHookZygoteInit.StartupParam());
        ((IXposedHookLoadPackage) module).handleLoadPackage(new XC_LoadPackage.LoadPackageParam(packageName, host));
        // Returned so tests can read its class's statics.
        return module;
    }

    /** As SystemUI does: inflates the panel, then loads the header's dimensions. */
    static NotificationPanelView inflatePanel() throws Throwable {
        NotificationPanelView panel = new NotificationPanelView(RuntimeEnvironment.getApplication(), null);
        // onFinishInflate must run first: it creates mHeader, and invoking loadDimens on a null
        // header throws.
        XposedBridge.runHooked(NotificationPanelView.class.getDeclaredMethod("onFinishInflate"), panel);
        XposedBridge.runHooked(StatusBarHeaderView.class.getDeclaredMethod("loadDimens"), XposedHelpers.getObjectField(panel, "mHeader"));
        return panel;
    }

    static void layOut(View view, int width, int height) {
        // EXACTLY makes the view take width × height whatever it asks for; layout then gives it
        // those bounds.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    static QSPanel makeQSPanel() throws Throwable {
        // With a null thisObject, runHooked builds the panel with the constructor and hands it to
        // the hooks as the new object.
        return (QSPanel) XposedBridge.runHooked(QSPanel.class.getDeclaredConstructor(Context.class, android.util.AttributeSet.class), null, RuntimeEnvironment.getApplication(), null);
    }

    static PhoneStatusBar makeStatusBarView() throws Throwable {
        PhoneStatusBar statusBar = new PhoneStatusBar(RuntimeEnvironment.getApplication());
        XposedBridge.runHooked(PhoneStatusBar.class.getDeclaredMethod("makeStatusBarView"), statusBar);
        return statusBar;
    }

    /** The settings app's broadcast; alpha null sends none. Delivered before it returns. */
    static void broadcast(String name, Integer alpha) {
        Intent intent = new Intent(ACTION + name);
        if(alpha != null)
            intent.putExtra("alpha", alpha.intValue());
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling runs the queued receivers now, so callers can assert right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ViewGroup field(Object host, String name) {
        // NoSuchFieldError when no class in the hierarchy has the field; ClassCastException when
        // it holds no ViewGroup.
        return (ViewGroup) XposedHelpers.getObjectField(host, name);
    }

    /** The module's image view in group, or null. */
    static ImageView imageView(ViewGroup group) {
        // Direct children only. The stubs add only TextViews and plain Views, so an ImageView here
        // is the module's.
        for(int i = 0; i < group.getChildCount(); i++)
            if(group.getChildAt(i) instanceof ImageView)
                return (ImageView) group.getChildAt(i);
        return null;
    }

    static Bitmap image(ViewGroup group) {
        ImageView view = imageView(group);
        // Any drawable is taken to be a BitmapDrawable.
        return view == null || view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static void print(String name, ViewGroup group) {
        Bitmap bitmap = image(group);
        // Needs the module's image view in group.
        System.out.println(name + ": image " + (bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight() + source(bitmap))
                + ", image alpha " + imageView(group).getImageAlpha() + ", background alpha " + group.getBackground().getAlpha());
    }

    /** The size of the file that bitmap was decoded from, through its scalings and cuts. */
    static String source(Bitmap bitmap) {
        // Follows the created-from chain back to the decoded bitmap. For example, a 400x600 slice
        // of a 400x696 scaling of a 1080x1920 file gives " of a 1080x1920 file".
        while(shadowOf(bitmap).getCreatedFromBitmap() != null)
            bitmap = shadowOf(bitmap).getCreatedFromBitmap();
        return " of a " + bitmap.getWidth() + "x" + bitmap.getHeight() + " file";
    }

    @After
    public void restoreSdk() {
        reportSdk(RuntimeEnvironment.getApiLevel());
    }

    @Test
    public void fromAndroid5() throws Throwable {
        prefs().putInt("alphaheader", 200).putInt("alphaheaderimage", 230).putInt("alphapanel", 180).putInt("alphapanelimage", 250).commit();
        writeImage(720, 1280);
        loadModule("com.android.systemui");
        NotificationPanelView panel = inflatePanel();
        layOut(field(panel, "mQsContainer"), 400, 600);
        print("header", field(panel, "mHeader"));
        print("QS container", field(panel, "mQsContainer"));
        ViewGroup detail = field(makeQSPanel(), "mDetail");
        System.out.println("QS detail: child alpha " + detail.getChildAt(0).getAlpha() + ", background alpha " + detail.getBackground().getAlpha());

        broadcast("IMAGE_HEADER_TRANSPARENCY_CHANGED", 140);
        broadcast("PANEL_TRANSPARENCY_CHANGED", 160);
        // The rebuild that CHANGED causes reads this new file, which print shows as the source.
        writeImage(1080, 1920);
        broadcast("PANEL_BACKGROUND_CHANGED", null);
        System.out.println("after the broadcasts:");
        print("header", field(panel, "mHeader"));
        print("QS container", field(panel, "mQsContainer"));

        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("SEND_WIDTH_AND_HEIGHT: width " + intent.getIntExtra("width", -1) + ", height " + intent.getIntExtra("height", -1));
            }
        }, new IntentFilter(ACTION + "SEND_WIDTH_AND_HEIGHT"), Context.RECEIVER_EXPORTED);
        broadcast("APP_OPEN", null);
    }

    @Test
    public void belowAndroid5() throws Throwable {
        prefs().putInt("alphaPanel", 200).putInt("alphaImage", 220).commit();
        File image = writeImage(720, 1280);
        reportSdk(Build.VERSION_CODES.KITKAT);
        loadModule("com.android.systemui");
        ViewGroup panel = field(makeStatusBarView(), "mNotificationPanel");
        print("notification panel", panel);
        broadcast("IMAGE_PANEL_TRANSPARENCY_CHANGED", 150);
        // Deleted before REMOVED, so the panel prints without an image afterwards.
        image.delete();
        broadcast("PANEL_BACKGROUND_REMOVED", null);
        System.out.println("after the broadcasts:");
        print("notification panel", panel);
    }

    /** Loads the module's classes anew and the rest from the host, as Xposed gives a module its own loader. */
    static final class ModuleClassLoader extends ClassLoader {
        ModuleClassLoader(ClassLoader host) {
            super(host);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Only the module's package is loaded child-first. Android classes and the Xposed and
            // SystemUI stubs stay shared with the host, which the hooks and casts rely on.
            if(!name.startsWith("com.melranix.xqsbackground."))
                return super.loadClass(name, resolve);
            // The per-name lock and findLoadedClass keep one definition per name; a second
            // defineClass would throw LinkageError.
            synchronized(getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if(loaded != null)
                    return loaded;
                // The bytes are the host's own class files, so the same code gets a second,
                // separate Class.
                try(InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if(in == null)
                        throw new ClassNotFoundException(name);
                    byte[] bytes = in.readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch(IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
    }
}
