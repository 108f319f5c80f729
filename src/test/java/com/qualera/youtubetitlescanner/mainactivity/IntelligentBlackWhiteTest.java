/*
 * Checks that IntelligentBlackWhite.execute turns dark pixels into 0 and light pixels into
 * 0xFFFFFF, both with zero alpha, and that its threshold follows nearby samples rather than one
 * value for the whole picture. The stroke helper builds the same picture along either axis so both
 * directions are exercised.
 */
package com.qualera.youtubetitlescanner.mainactivity;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntelligentBlackWhiteTest {

    @Test
    public void darkTextTurnsBlackAndItsBackgroundWhite() {
        Bitmap title = BitmapFactory.decodeStream(getClass().getResourceAsStream("/never.png"));
        Bitmap result = IntelligentBlackWhite.execute(title.copy(Bitmap.Config.ARGB_8888, true), 0, 10, 2);
        for (int x = 0; x < title.getWidth(); x++) {
            for (int y = 0; y < title.getHeight(); y++) {
                int grey = title.getPixel(x, y) & 0xFF;
                if (grey < 64) {
                    assertEquals(0, result.getPixel(x, y));
                } else if (grey > 192) {
                    assertEquals(0xFFFFFF, result.getPixel(x, y));
                }
            }
        }
    }

    /**
     * A grey stroke 10 pixels into a light half, with a dark half beyond, along x or along y.
     */
    private static Bitmap strokeBeforeADarkHalf(int width, int height, boolean alongY) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int p = alongY ? y : x;
                // Position 10 is grey 150, the rest of the first half 240, the second half 40.
                int grey = p == 10 ? 150 : p < (alongY ? height : width) / 2 ? 240 : 40;
                bitmap.setPixel(x, y, 0xFF000000 | grey * 0x010101);
            }
        }
        return bitmap;
    }

    @Test
    public void thresholdFollowsTheNearestSamplesInEveryColumn() {
        Bitmap result = IntelligentBlackWhite.execute(strokeBeforeADarkHalf(100, 20, false), 0, 2, 2);
        assertEquals(0, result.getPixel(10, 10));
        assertEquals(0xFFFFFF, result.getPixel(5, 10));

        result = IntelligentBlackWhite.execute(strokeBeforeADarkHalf(20, 100, true), 0, 2, 3);
        assertEquals(0, result.getPixel(10, 10));
        assertEquals(0xFFFFFF, result.getPixel(10, 5));
    }
}
