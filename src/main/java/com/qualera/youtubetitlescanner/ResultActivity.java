package com.qualera.youtubetitlescanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.qualera.youtubetitlescanner.resultactivity.TessOCR;

public class ResultActivity extends AppCompatActivity {
    /**
     * The scanned band, already black and white. MainActivity sets it before it starts this
     * screen, so the picture does not have to fit in an intent.
     */
    public static Bitmap band;
    /** The key the engine was last asked for, which is the key TessOCR caches it under. */
    public static String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The engine is cached per language and outlives this screen; MainActivity ends it.
        language = prefs.getString("selected_language", null);
        TessOCR tessOCR = TessOCR.getTessOCR(getApplicationContext(), language);
        ((TextView) findViewById(R.id.result_text)).setText(tessOCR.getOCRResult(band));
    }
}
