/*
 * Checks the band rectangle OverlayView reports after its surface announces a tall size and then a
 * wide one. reportSize gives the overlay a fake holder whose canvas is backed by a bitmap of the
 * given size, then calls surfaceChanged with that size.
 */
package com.qualera.youtubetitlescanner.mainactivity;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class OverlayViewTest {

    /** Plays the overlay's surface reporting its size; Robolectric's own holder has no canvas. */
    public static void reportSize(OverlayView overlay, final int width, final int height) {
        overlay.mHolder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
            }
        };
        // The holder is swapped in first because the same object is handed to surfaceChanged.
        overlay.surfaceChanged(overlay.mHolder, PixelFormat.RGBA_8888, width, height);
    }

    @Test
    public void bandIsAcrossThePortraitAndInsideTheLandscape() {
        OverlayView overlay = new OverlayView(RuntimeEnvironment.getApplication());
        reportSize(overlay, 310, 1550);
        // A 310 by 1550 surface expects a band spanning the full width, 100 pixels high.
        assertEquals(new Rect(0, 700, 310, 800), overlay.getRect());
        // The same overlay is reused, so the second size must replace the first band.
        reportSize(overlay, 2000, 1100);
        // A 2000 by 1100 surface expects the band inset by 100 pixels on each side.
        assertEquals(new Rect(100, 500, 1900, 600), overlay.getRect());
    }
}
