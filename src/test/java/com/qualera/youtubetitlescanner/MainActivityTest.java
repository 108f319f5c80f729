/*
 * Checks the camera screen under Robolectric: launch routing on a fresh install, the camera's
 * lifecycle, storing the spinner choice, and the scan path from a preview frame through cutBand
 * and the black-and-white step to ResultActivity's OCR text. Camera permission is granted before
 * every test so onResume opens the camera, and most tests install a language first, because with
 * none installed onResume opens the language manager and returns before the camera is opened.
 * cutBand is also tried directly on a tiny frame in both orientations.
 */
package com.qualera.youtubetitlescanner;

import static com.qualera.youtubetitlescanner.languagemanageractivity.LanguageHelperTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualera.youtubetitlescanner.mainactivity.OverlayViewTest;
import com.qualera.youtubetitlescanner.resultactivity.TessOCR;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantCamera() {
        // Without the grant, onResume asks for the permission instead, and main.camera stays null.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The README's start command: a fresh install, started from the launcher entry. */
    @Test
    @SuppressWarnings("unchecked")
    public void startsInTheLanguageManagerOnAFreshInstall() throws Exception {
        // Follows the launcher entry to whatever activity it names and checks that, with nothing
        // installed, it goes on to the language manager.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity start = Robolectric.buildActivity(launcher, launch).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LanguageManagerActivity.class.getName(), next.getComponent().getClassName());

        LanguageManagerActivity manager = Robolectric.buildActivity(LanguageManagerActivity.class, next).setup().get();
        // Prints the screen reached and its list for the test output; nothing is asserted here.
        System.out.println("Screen: " + manager.getTitle() + " (" + manager.getClass().getSimpleName()
                + "), languages listed: " + LanguageManagerActivityTest.listed(manager));
    }

    @Test
    public void opensTheLanguageManager() throws Exception {
        install("eng");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.languages_button).performClick();
        assertEquals(LanguageManagerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void previewsTheCameraUnderTheOverlayAndReleasesIt() throws Exception {
        install("eng");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The test configuration is portrait, so the preview is turned by 90; the overlay sits at
        // index 1 of the frame layout, and pausing releases the camera.
        ShadowCamera camera = shadowOf(main.camera);
        assertTrue(camera.isPreviewing());
        assertEquals(90, camera.getDisplayOrientation());
        assertSame(((SurfaceView) main.findViewById(R.id.camera_preview)).getHolder(), camera.getPreviewDisplay());
        assertSame(main.overlayView, ((FrameLayout) main.findViewById(R.id.preview_frame)).getChildAt(1));
        controller.pause();
        assertTrue(camera.isReleased());
    }

    @Test
    public void storesTheChosenLanguage() throws Exception {
        install("eng", "deu");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Spinner spinner = main.languageSpinner;
        // The installed order follows the files found, so German's index is worked out; idling
        // lets the selection listener commit.
        spinner.setSelection(main.installedLanguages[0].equals("deu") ? 0 : 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("German", spinner.getSelectedItem());
        assertEquals("deu", app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("selected_language", null));
    }

    @Test
    public void scanReadsTheBandOfThePreviewFrame() throws Exception {
        install("eng");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // 640x480 frames turned upright on a 480x640 surface: the band is rows 280 to 320.
        OverlayViewTest.reportSize(main.overlayView, 480, 640);
        Bitmap title = BitmapFactory.decodeStream(getClass().getResourceAsStream("/never.png"));
        // An NV21 frame is width × height luminance bytes plus half as many chroma bytes; filling
        // with 255 makes the background white.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < title.getHeight(); y++) {
            for (int x = 0; x < title.getWidth(); x++) {
                // The inverse of cutBand's turned mapping: shown column 20 + x is frame row 479 −
                // (20 + x), and shown row 280 + y is frame column 280 + y. The cast keeps the low
                // byte of the ARGB value, its blue channel.
                frame[(479 - (20 + x)) * 640 + 280 + y] = (byte) title.getPixel(x, y);
            }
        }
        main.findViewById(R.id.scan_button).performClick();
        // Delivers the frame to the one-shot callback the scan click registered; it sets
        // ResultActivity.band and starts the result screen.
        shadowOf(main.camera).invokePreviewCallback(frame);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, next).setup().get();
        assertEquals("Never Gonna Give You Up", ((TextView) result.findViewById(R.id.result_text)).getText().toString().trim());

        // Leaving the app releases the OCR engine.
        main.finish();
        // finish() comes first because MainActivity releases the engine in onDestroy only when the
        // activity is finishing.
        controller.pause().stop().destroy();
        assertTrue(TessOCR.isNull());
    }

    /**
     * Landscape: an 8x4 view scales to frame pixels by a half, so rect (4,0,8,4) becomes left 2,
     * width 2, height 2, giving indices 2, 3, 6 and 7. Portrait: index = (1 − shownX) × 4 +
     * shownY, so (0,0)→4, (1,0)→0, (0,1)→5, (1,1)→1.
     */
    @Test
    public void cutsTheBandUprightInBothOrientations() {
        // A 4x2 frame whose luminance is its pixel's index.
        byte[] frame = {0, 1, 2, 3, 4, 5, 6, 7, 0, 0, 0, 0};
        // Landscape, shown at twice its size: the view's right half.
        assertPixels(new int[]{2, 3, 6, 7}, MainActivity.cutBand(frame, 4, 2, 0, 8, 4, new Rect(4, 0, 8, 4)));
        // Portrait, turned clockwise: row 1 shows as column 0, so the view's top half is the left half.
        assertPixels(new int[]{4, 0, 5, 1}, MainActivity.cutBand(frame, 4, 2, 90, 2, 4, new Rect(0, 0, 2, 2)));
    }

    /**
     * Each pixel must be opaque grey of the expected luminance. The length is checked after the
     * loop, which runs over the band's own pixels, so a band that is too small is caught as well,
     * and it must be mutable because the black-and-white step writes into it.
     */
    private static void assertPixels(int[] luminance, Bitmap band) {
        int[] pixels = new int[band.getWidth() * band.getHeight()];
        band.getPixels(pixels, 0, band.getWidth(), 0, 0, band.getWidth(), band.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            assertEquals(0xFF000000 | luminance[i] * 0x010101, pixels[i]);
        }
        assertEquals(luminance.length, pixels.length);
        assertTrue(band.isMutable());
    }
}
