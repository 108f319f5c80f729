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
}
