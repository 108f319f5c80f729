/*
 * Tests LanguageHelper's installed list and its key-to-name table, and provides install(), which
 * the other test classes use to put language files where the app looks for them.
 */
package com.qualera.youtubetitlescanner.languagemanageractivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LanguageHelperTest {

    /**
     * Puts language files where the app downloads them: Debian's real data where it has it (eng,
     * deu), else an empty file.
     */
    public static void install(String... keys) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Files.copy fails if the target already exists, so each key is installed once per test;
        // the real data lets OCR tests read text, while an empty file is enough for listing.
        for (String key : keys) {
            File file = new File(context.getExternalFilesDir("/tessdata/"), key + ".traineddata");
            File debian = new File("/usr/share/tesseract-ocr/5/tessdata", key + ".traineddata");
            if (debian.exists()) {
                Files.copy(debian.toPath(), file.toPath());
            } else {
                file.createNewFile();
            }
        }
    }

    @After
    public void endDownload() {
        DownloadHelper.downloading = false;
    }

    @Test
    public void installedListLeavesOutTheRunningDownload() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        install("eng");
        DownloadHelper.languageKey = "fra";
        DownloadHelper.downloading = true;
        // Not written yet, and asking for another one's file creates nothing; then partly written.
        LanguageHelper.getLanguageFile(context, "deu");
        assertArrayEquals(new String[]{"eng"}, LanguageHelper.getInstalledLanguages(context));
        install("fra");
        assertArrayEquals(new String[]{"eng"}, LanguageHelper.getInstalledLanguages(context));
    }

    @Test
    public void everyKeyHasItsOwnName() {
        assertEquals(LanguageHelper.getLanguages().size(), LanguageHelper.getKeys().size());
        for (String key : LanguageHelper.getKeys()) {
            assertEquals(key, LanguageHelper.getKeyFromValue(LanguageHelper.getValueFromKey(key)));
        }
    }
}
