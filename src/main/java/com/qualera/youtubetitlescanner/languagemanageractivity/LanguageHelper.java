/*
 * Holds the fixed table of supported Tesseract language codes and their display names, answers
 * lookups on it, and lists which traineddata files sit in the app's external tessdata folder. The
 * map gives lookups in both directions, while the separate key list keeps the same twenty codes in
 * a stable order that a HashMap does not give. getInstalledLanguages works with DownloadHelper:
 * while its downloading flag is set, the file named by DownloadHelper.languageKey is not reported
 * as installed.
 */
package com.qualera.youtubetitlescanner.languagemanageractivity;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public abstract class LanguageHelper {

    /**
     * Display names must stay unique, since getKeyFromValue returns the first code whose name
     * matches.
     */
    static final HashMap<String, String> languages = new HashMap<>();

    static {
        languages.put("ara", "Arabic");
        languages.put("bel", "Belarusian");
        languages.put("ben", "Bengali");
        languages.put("bul", "Bulgarian");
        languages.put("bos", "Bosnian");
        languages.put("chi_sim", "Chinese simplified");
        languages.put("chi_tra", "Chinese traditional");
        languages.put("dan", "Danish");
        languages.put("deu", "German");
        languages.put("eng", "English");
        languages.put("fra", "French");
        languages.put("heb", "Hebrew");
        languages.put("hin", "Hindi");
        languages.put("hun", "Hungarian");
        languages.put("ita", "Italian");
        languages.put("jpn", "Japanese");
        languages.put("kor", "Korean");
        languages.put("pol", "Polish");
        languages.put("rus", "Russian");
        languages.put("spa", "Spanish");
    }

    /**
     * Must list exactly the codes in the map above, so adding a language means adding it to both.
     */
    final static ArrayList<String> keys = new ArrayList<>();

    static {
        keys.add("ara");
        keys.add("bel");
        keys.add("ben");
        keys.add("bul");
        keys.add("bos");
        keys.add("chi_sim");
        keys.add("chi_tra");
        keys.add("dan");
        keys.add("deu");
        keys.add("eng");
        keys.add("fra");
        keys.add("heb");
        keys.add("hin");
        keys.add("hun");
        keys.add("ita");
        keys.add("jpn");
        keys.add("kor");
        keys.add("pol");
        keys.add("rus");
        keys.add("spa");
    }

    static final ArrayList<String> installedLanguages = new ArrayList<>();
    static String currentLanguage;

    public static HashMap<String, String> getLanguages() {
        return languages;
    }


    /**
     * Returns codes taken from file names, or null when the folder is empty; the directory is
     * created on first use so listFiles has a folder to read.
     */
    public static String[] getInstalledLanguages(Context context) {
        File tessdata_dir = context.getExternalFilesDir("/tessdata/");
        Log.i("Files", "Path: " + tessdata_dir.getAbsolutePath() + " Exists: " + tessdata_dir.exists() + " isDir: " + tessdata_dir.isDirectory());
        if (!tessdata_dir.exists())
            tessdata_dir.mkdir();

        File[] files = tessdata_dir.listFiles();
        String[] result = null;
        if (files.length > 0 && !DownloadHelper.downloading) {
            result = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                Log.i("Files", "name " + name);
                // The code is the name up to its first dot, so chi_sim.traineddata gives chi_sim.
                name = name.substring(0, name.indexOf("."));
                Log.i("Files", "Installed language: " + languages.get(name) + " Path: " + files[i].getAbsolutePath());
                result[i] = name;
            }
        }else if(files.length > 0 && DownloadHelper.downloading){
            // the file currently being downloaded is left out
            result = new String[files.length];
            // j counts the kept names. The download's file may not exist yet, so the array is cut
            // to j at the end.
            int j = 0;
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                Log.i("Files", "name " + name);
                name = name.substring(0, name.indexOf("."));
                if(!name.equals(DownloadHelper.languageKey)) {
                    Log.i("Files", "Installed language: " + languages.get(name) + " Path: " + files[i].getAbsolutePath());
                    result[j] = name;
                    j++;
                }
            }
            // Example: three files with one of them being downloaded give j = 2 and a two-element
            // array.
            result = Arrays.copyOf(result, j);
        }
        else
            Log.i("Files", "No languages installed");
        return result;
    }


    /**
     * Builds the same path DownloadHelper.download writes to, whether or not the file exists yet.
     */
    public static File getLanguageFile(Context context, String key) {
        return new File(context.getExternalFilesDir("/tessdata/"), key+".traineddata");
    }

    public static String getValueFromKey(String key) {
        return languages.get(key);
    }

    /**
     * Scans the map linearly and returns the first matching code, e.g. German gives deu, or null
     * if no name matches.
     */
    public static String getKeyFromValue(String value) {
        String result = null;
        for (String key : languages.keySet()) {
            if (languages.get(key).equals(value)) {
                result = key;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the shared list itself, so a change made by one caller is seen by every later
     * caller.
     */
    public static ArrayList<String> getKeys() {
        return keys;
    }
}
