package com.qualera.youtubetitlescanner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.qualera.youtubetitlescanner.languagemanageractivity.LanguageHelper;
import com.qualera.youtubetitlescanner.mainactivity.IntelligentBlackWhite;
import com.qualera.youtubetitlescanner.mainactivity.OverlayView;
import com.qualera.youtubetitlescanner.resultactivity.TessOCR;

import java.io.IOException;

public class MainActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    Camera camera;
    SurfaceHolder previewHolder;
    boolean cameraPermissionAsked = false;
    // Clockwise turn of the preview on screen: the back camera's frames are landscape.
    int rotation;
    OverlayView overlayView;
    Spinner languageSpinner;
    String[] installedLanguages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        previewHolder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
        previewHolder.addCallback(this);
        // Between the preview and the controls.
        overlayView = new OverlayView(this);
        ((FrameLayout) findViewById(R.id.preview_frame)).addView(overlayView, 1);

        languageSpinner = (Spinner) findViewById(R.id.language_spinner);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor editor = getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                editor.putString("selected_language", installedLanguages[position]);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.languages_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLanguageManager();
            }
        });
        findViewById(R.id.scan_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        installedLanguages = LanguageHelper.getInstalledLanguages(getApplicationContext());
        if (installedLanguages == null || installedLanguages.length == 0) {
            openLanguageManager();
            return;
        }
        String selected = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("selected_language", "");
        String[] names = new String[installedLanguages.length];
        int selectedIndex = 0;
        for (int i = 0; i < installedLanguages.length; i++) {
            names[i] = LanguageHelper.getValueFromKey(installedLanguages[i]);
            if (installedLanguages[i].equals(selected)) {
                selectedIndex = i;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(adapter);
        languageSpinner.setSelection(selectedIndex);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            rotation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0;
            camera = Camera.open();
            camera.setDisplayOrientation(rotation);
            startPreview();
        } else if (!cameraPermissionAsked) {
            // Asked once: the answer resumes this screen, which opens the camera if it was granted.
            cameraPermissionAsked = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The OCR engine is kept across results and released when the app leaves this screen. It
        // is asked for under the key it is cached by, which after a fallback is not the stored one.
        if (isFinishing() && !TessOCR.isNull()) {
            TessOCR.getTessOCR(getApplicationContext(), ResultActivity.language).onDestroy();
        }
    }

    private void openLanguageManager() {
        startActivity(new Intent(getApplicationContext(), LanguageManagerActivity.class));
    }

    private void startPreview() {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(previewHolder);
                camera.startPreview();
            } catch (IOException e) {
                Log.e("Camera", "Preview failed", e);
            }
        }
    }

    private void scan() {
        if (camera == null) {
            return;
        }
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                Bitmap band = cutBand(data, size.width, size.height, rotation,
                        overlayView.width, overlayView.height, overlayView.getRect());
                ResultActivity.band = IntelligentBlackWhite.execute(band, 0, 10, 2);
                startActivity(new Intent(getApplicationContext(), ResultActivity.class));
            }
        });
    }

    /**
     * Cuts the part of an NV21 frame that lies under rect, on a view of viewWidth x viewHeight that
     * shows the frame turned clockwise by rotation (0 or 90) degrees. The result is upright as the
     * user sees it: a mutable grey bitmap made from the frame's luminance, in frame pixels.
     */
    static Bitmap cutBand(byte[] nv21, int frameWidth, int frameHeight, int rotation,
                          int viewWidth, int viewHeight, Rect rect) {
        boolean turned = rotation == 90;
        int shownWidth = turned ? frameHeight : frameWidth;
        int shownHeight = turned ? frameWidth : frameHeight;
        int left = rect.left * shownWidth / viewWidth;
        int top = rect.top * shownHeight / viewHeight;
        int width = rect.right * shownWidth / viewWidth - left;
        int height = rect.bottom * shownHeight / viewHeight - top;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int shownX = left + x;
                int shownY = top + y;
                // Turned clockwise, frame row r shows as column frameHeight - 1 - r.
                int index = turned ? (frameHeight - 1 - shownX) * frameWidth + shownY : shownY * frameWidth + shownX;
                pixels[y * width + x] = 0xFF000000 | (nv21[index] & 0xFF) * 0x010101;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // IntelligentBlackWhite writes pixels with zero alpha: unpremultiplied, they keep their colour.
        bitmap.setPremultiplied(false);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Started in onResume too: a camera that gets its display before the surface exists
        // waits for it, and this hands it the surface once there is one.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
