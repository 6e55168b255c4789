/*
 * Asserts what the module does to SystemUI's views, and how it answers the settings app's
 * broadcasts, on Android 5 and later and on KitKat. Each test writes prefs and an image and loads
 * the module with ModuleExample's host steps. It then runs the hooked SystemUI methods and checks
 * the image views the module added, their bitmaps and the alphas. Slices are checked through
 * Robolectric's record of which bitmap a bitmap was cut from, and at which row.
 */
package com.melranix.xqsbackground.mod;

import static com.melranix.xqsbackground.mod.ModuleExample.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.systemui.statusbar.phone.NotificationPanelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchModuleTest {
    /**
     * The background file; tests delete it, or overwrite the same path, to act as the settings app
     * removing or replacing the image.
     */
    private File image;
    /**
     * Set by startFromAndroid5 from the panel's private fields.
     */
    private ViewGroup header;
    private ViewGroup qs;

    @After
    public void restoreSdk() {
        // SDK_INT is a static field that reportSdk overwrites, so after the KITKAT tests this puts
        // back the runner's level.
        reportSdk(RuntimeEnvironment.getApiLevel());
    }

    private void startFromAndroid5() throws Throwable {
        // Android 5 keys, in the order alphas() prints them; the values 200 to 203 keep each alpha
        // apart. They are written before loadModule, so they exist whenever the module reads them.
        prefs().putInt("alphaheader", 200).putInt("alphaheaderimage", 201).putInt("alphapanel", 202).putInt("alphapanelimage", 203).commit();
        image = writeImage(720, 1280);
        loadModule("com.android.systemui");
        NotificationPanelView panel = inflatePanel();
        header = field(panel, "mHeader");
        qs = field(panel, "mQsContainer");
    }

    private ViewGroup startBelowAndroid5() throws Throwable {
        // KitKat uses other keys. The SDK is lowered before loadModule, which picks its hooks by
        // it.
        prefs().putInt("alphaPanel", 200).putInt("alphaImage", 201).commit();
        image = writeImage(720, 1280);
        reportSdk(Build.VERSION_CODES.KITKAT);
        loadModule("com.android.systemui");
        return field(makeStatusBarView(), "mNotificationPanel");
    }

    private static int actions(Object module) {
        // loadModule defined the module class anew, so this static filter holds only what that
        // load added.
        return ((IntentFilter) ReflectionHelpers.getStaticField(module.getClass(), "filter")).countActions();
    }

    private static int padding(View view) {
        // Sum of all four sides, so 0 means every side was cleared.
        return view.getPaddingLeft() + view.getPaddingTop() + view.getPaddingRight() + view.getPaddingBottom();
    }

    /** The slice's size, the row of the scaled image where it was cut, and that image's size. */
    private static void assertSlice(String expected, Bitmap slice) {
        // Robolectric records the bitmap a slice was cut from and its first row. For example, the
        // header slice reads "400x96 at 0 of 400x696".
        Bitmap scaled = shadowOf(slice).getCreatedFromBitmap();
        assertEquals(expected, slice.getWidth() + "x" + slice.getHeight() + " at " + shadowOf(slice).getCreatedFromY() + " of " + scaled.getWidth() + "x" + scaled.getHeight());
    }

    /** The alphas of header background, header image, panel background and panel image. */
    private String alphas() {
        // Needs startFromAndroid5; a group without an image view throws here.
        return header.getBackground().getAlpha() + " " + imageView(header).getImageAlpha() + " " + qs.getBackground().getAlpha() + " " + imageView(qs).getImageAlpha();
    }

    @Test
    public void entryHooksSystemUiByVersion() throws Throwable {
        // At the runner's SDK level, SystemUI gets 9 actions and an image view in the header.
        assertEquals(9, actions(loadModule("com.android.systemui")));
        assertNotNull(imageView(field(inflatePanel(), "mHeader")));

        // Another package gets no hooks: loadModule cleared the old ones, so neither group gains
        // an image view.
        loadModule("com.android.settings");
        NotificationPanelView panel = inflatePanel();
        assertNull(imageView(field(panel, "mHeader")));
        assertNull(imageView(field(panel, "mQsContainer")));

        // At KITKAT only 4 actions are registered and the image goes into the status bar's panel,
        // while the Android 5 panel hook is absent.
        reportSdk(Build.VERSION_CODES.KITKAT);
        assertEquals(4, actions(loadModule("com.android.systemui")));
        assertNotNull(imageView(field(makeStatusBarView(), "mNotificationPanel")));
        assertNull(imageView(field(inflatePanel(), "mQsContainer")));
    }

    @Test
    public void layoutSplitsTheImageBetweenHeaderAndQs() throws Throwable {
        startFromAndroid5();
        layOut(qs, 400, 600);
        assertEquals(0, header.indexOfChild(imageView(header)));
        assertEquals(0, qs.indexOfChild(imageView(qs)));
        // The container's own two children plus the image view, which sits at index 0 so the
        // FrameLayout draws it beneath them; the 8 px padding is gone.
        assertEquals(3, qs.getChildCount());
        assertEquals(0, padding(qs));
        // The image is scaled to 400 wide by 96 + 600 = 696 tall and cut at row 96: header above,
        // container below.
        assertSlice("400x96 at 0 of 400x696", image(header));
        assertSlice("400x600 at 96 of 400x696", image(qs));
        assertEquals("200 201 202 203", alphas());

        // A new container height rescales the image to 96 + 500 = 596, still cut at row 96.
        layOut(qs, 400, 500);
        assertSlice("400x500 at 96 of 400x596", image(qs));
    }

    @Test
    public void headerHeightIsCollapsedOnLge() throws Throwable {
        startFromAndroid5();
        layOut(qs, 400, 600);
        assertEquals(96, image(header).getHeight());

        // Reported as LGE, the header slice takes loadDimens' collapsed height of 48 instead of
        // the expanded 96.
        ShadowBuild.setManufacturer("LGE");
        startFromAndroid5();
        layOut(qs, 400, 600);
        assertEquals(48, image(header).getHeight());
    }

    @Test
    public void backgroundBroadcastsRebuildBothSlices() throws Throwable {
        startFromAndroid5();
        // Before any layout, a change broadcast leaves the container without an image.
        broadcast("PANEL_BACKGROUND_CHANGED", null);
        assertNull(image(qs));

        layOut(qs, 400, 600);
        // Deleted before REMOVED is sent, so both slices end null.
        image.delete();
        broadcast("PANEL_BACKGROUND_REMOVED", null);
        assertNull(image(header));
        assertNull(image(qs));

        // Same path, new size; the rebuild still uses the last laid-out 400x600, not the file's
        // size.
        writeImage(1080, 1920);
        broadcast("PANEL_BACKGROUND_CHANGED", null);
        assertSlice("400x96 at 0 of 400x696", image(header));
        assertSlice("400x600 at 96 of 400x696", image(qs));
        assertEquals(" of a 1080x1920 file", source(image(qs)));
    }

    @Test
    public void transparencyBroadcastsSetTheirOwnAlpha() throws Throwable {
        startFromAndroid5();
        broadcast("HEADER_TRANSPARENCY_CHANGED", 150);
        assertEquals("150 201 202 203", alphas());
        broadcast("IMAGE_HEADER_TRANSPARENCY_CHANGED", 151);
        assertEquals("150 151 202 203", alphas());
        broadcast("PANEL_TRANSPARENCY_CHANGED", 152);
        assertEquals("150 151 152 203", alphas());
        broadcast("IMAGE_PANEL_TRANSPARENCY_CHANGED", 153);
        assertEquals("150 151 152 153", alphas());
        // With no alpha extra, the panel background goes to 255, fully opaque.
        broadcast("PANEL_TRANSPARENCY_CHANGED", null);
        assertEquals("150 151 255 153", alphas());
    }

    @Test
    public void appOpenIsAnsweredWithWidthAndHeight() throws Throwable {
        startFromAndroid5();
        layOut(qs, 400, 600);
        List<String> answers = new ArrayList<>();
        // Registered before APP_OPEN so the reply is caught; the height given is the combined 96 +
        // 600.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getIntExtra("width", -1) + "x" + intent.getIntExtra("height", -1));
            }
        }, new IntentFilter(ACTION + "SEND_WIDTH_AND_HEIGHT"), Context.RECEIVER_EXPORTED);
        broadcast("APP_OPEN", null);
        assertEquals(List.of("400x696"), answers);
    }

    @Test
    public void qsDetailTakesThePanelAlpha() throws Throwable {
        startFromAndroid5();
        ViewGroup detail = field(makeQSPanel(), "mDetail");
        assertEquals(0, padding(detail));
        // The hooked constructor gives the detail's child 202 as a 0 to 1 float (202/255) and its
        // background 202 on the 0 to 255 scale, and clears its 16 px padding.
        assertEquals(202 / 255f, detail.getChildAt(0).getAlpha(), 0f);
        assertEquals(202, detail.getBackground().getAlpha());
    }

    @Test
    public void panelBelowAndroid5ShowsTheImageAtDisplaySize() throws Throwable {
        ViewGroup panel = startBelowAndroid5();
        // Below Android 5, the image is scaled to the display's real size, not to a laid-out size.
        Point size = new Point();
        ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        assertEquals(0, panel.indexOfChild(imageView(panel)));
        assertEquals(3, panel.getChildCount());
        assertEquals(size.x + "x" + size.y, image(panel).getWidth() + "x" + image(panel).getHeight());
        assertEquals(200, panel.getBackground().getAlpha());
        assertEquals(201, imageView(panel).getImageAlpha());
    }

    @Test
    public void broadcastsBelowAndroid5() throws Throwable {
        ViewGroup panel = startBelowAndroid5();
        // Each alpha takes its own broadcast, under the Android 5 action names.
        broadcast("IMAGE_PANEL_TRANSPARENCY_CHANGED", 150);
        assertEquals("150 200", imageView(panel).getImageAlpha() + " " + panel.getBackground().getAlpha());
        broadcast("PANEL_TRANSPARENCY_CHANGED", 151);
        assertEquals("150 151", imageView(panel).getImageAlpha() + " " + panel.getBackground().getAlpha());

        image.delete();
        broadcast("PANEL_BACKGROUND_REMOVED", null);
        assertNull(image(panel));
    }
}
