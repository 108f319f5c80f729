/*
 * Checks that ResultActivity reads with the stored language's engine and falls back to an
 * installed language when that one is missing, and that TessOCR keeps one cached engine per key
 * until it is released. Each test releases the engine it made, since the cache is static and
 * MainActivityTest checks TessOCR.isNull().
 */
package com.qualera.youtubetitlescanner;

import static com.qualera.youtubetitlescanner.languagemanageractivity.LanguageHelperTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.qualera.youtubetitlescanner.resultactivity.TessOCR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);

    @Test
    public void readsInTheFirstInstalledLanguageWhenTheSelectedOneIsMissing() throws Exception {
        settings.edit().putString("selected_language", "fra").commit();
        ResultActivity.band = BitmapFactory.decodeStream(getClass().getResourceAsStream("/never.png"));
        // With none installed, there is no text to show.
        ResultActivity result = Robolectric.setupActivity(ResultActivity.class);
        // With nothing installed the text is empty; the engine is released under fra, the key it
        // was asked for.
        assertEquals("", ((TextView) result.findViewById(R.id.result_text)).getText().toString());
        TessOCR.getTessOCR(app, "fra").onDestroy();
        install("eng");
        result = Robolectric.setupActivity(ResultActivity.class);
        // With English installed, the stored selection becomes eng, but the engine is still asked
        // for and cached under fra, so it is released under that key.
        assertEquals("Never Gonna Give You Up", ((TextView) result.findViewById(R.id.result_text)).getText().toString().trim());
        assertEquals("eng", settings.getString("selected_language", null));
        TessOCR.getTessOCR(app, "fra").onDestroy();
    }

    @Test
    public void keepsOneEnginePerLanguageUntilReleased() throws Exception {
        install("eng", "deu");
        TessOCR english = TessOCR.getTessOCR(app, "eng");
        assertSame(english, TessOCR.getTessOCR(app, "eng"));
        TessOCR german = TessOCR.getTessOCR(app, "deu");
        assertNotSame(english, german);
        german.onDestroy();
        assertTrue(TessOCR.isNull());
        assertNotSame(german, TessOCR.getTessOCR(app, "deu"));
        TessOCR.getTessOCR(app, "deu").onDestroy();
    }
}
