package com.qualera.youtubetitlescanner.resultactivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.qualera.youtubetitlescanner.languagemanageractivity.LanguageHelper;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TessOCR {

    private TessBaseAPI mTess;
    private Context context;
    private static TessOCR tessOCR;
    private String language;

    public TessOCR(Context context, String language) {
        this.context = context;
        this.language = language;

        mTess = new TessBaseAPI();

        try {
            // Tesseract expects this directory to contain the tessdata folder, so it ends with a
            // slash.
            mTess.init(context.getExternalFilesDir("").getAbsolutePath() + "/", language);
        } catch (Exception e){
            // If the requested language fails to load, the first installed one is used and saved
            // as the selected language.
            String[] installed_language = LanguageHelper.getInstalledLanguages(context);

            if(installed_language != null && installed_language.length > 0){
                SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("selected_language", installed_language[0]);
                editor.commit();

                mTess.init(context.getExternalFilesDir("").getAbsolutePath() + "/", installed_language[0]);
            } else {
                // With no installed languages the engine stays null, which getOCRResult and
                // onDestroy check before using it.
                mTess = null;
            }
        }
    }

    public static synchronized TessOCR getTessOCR(Context context, String languagekey) {
        // A cached engine is reused only for the same key, with null matching a null key; after a
        // fallback the requested key is still stored, so it keeps the fallback engine.
        if(tessOCR == null
                || (languagekey == null ? tessOCR.language != null : !languagekey.equals(tessOCR.language))){
            // The engine it replaces is ended, so its native memory is freed.
            if (tessOCR != null)
                tessOCR.onDestroy();
            tessOCR = new TessOCR(context, languagekey);
        }

        return tessOCR;
    }

    public String getOCRResult(Bitmap bitmap) {
        if (mTess == null)
            return "";
        mTess.setImage(bitmap);
        return mTess.getUTF8Text();
    }

    public void onDestroy() {
        if (mTess != null)
            mTess.end();
        // Clearing the shared instance makes the next getTessOCR call build a new engine.
        tessOCR = null;
    }

    public static boolean isNull(){
        return tessOCR == null;
    }

    private void initFile() throws IOException {
        File path = context.getExternalFilesDir("/tessdata/");
        File dest = new File(path, "/eng.traineddata");
        Log.i("File", "initFile");
        // Create destination file if it does not already exist.
        if (!dest.exists()) {
            try {
                // Create destination file.
                dest.createNewFile();
            }
            catch (Exception e) {
                throw e;
            }
            Log.i("File", "Path: " + dest.getAbsolutePath() + " Exists: " + dest.exists());
            // Obtain the raw resource stream.
            InputStream ins = context.getResources()
                    .openRawResource(0);
            // Obtain the file output stream for the destination file.
            OutputStream outs = new FileOutputStream(dest);
            // Allocate an I/O buffer.
            byte[] buf = new byte[1024];
            int len;
            try {
                // Transfer data from raw file to destination file.
                while ((len = ins.read(buf)) > 0) {
                    outs.write(buf, 0, len);
                }
                // Close the raw file stream.
                ins.close();
                // Flush the destination file output stream and close it.
                outs.flush();
                outs.close();
            }
            catch (Exception e) {
                throw e;
            }
        }
    }
}
