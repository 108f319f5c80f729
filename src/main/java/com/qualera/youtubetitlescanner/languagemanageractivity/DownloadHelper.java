/*
 * Starts and cancels the download of one Tesseract traineddata file through the system
 * DownloadManager. It keeps the download id, key and busy flag in static fields that
 * LanguageHelper.getInstalledLanguages reads. download registers the caller's completion receiver
 * and a notification-click receiver, then enqueues the request. cancel removes the request by the
 * stored id and clears the flag.
 */
package com.qualera.youtubetitlescanner.languagemanageractivity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import com.qualera.youtubetitlescanner.LanguageManagerActivity;

public class DownloadHelper {

    public static String languageKey;
    public static boolean downloading = false;
    public static long downloadId;
    public static BroadcastReceiver onComplete;
    /**
     * Reopens the language manager when the download notification is tapped, but only if that
     * activity isn't already active; the new-task flag is needed because the receiver's context is
     * not an activity.
     */
    public static BroadcastReceiver onNotificationClick = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctxt, Intent intent) {
            Log.i("onNotificationClick", "onNotificationClick");
            if(!LanguageManagerActivity.active){
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(ctxt, LanguageManagerActivity.class);//This is Used to Open App
                ctxt.startActivity(intent);
            }
        }
    };

    public static void download(Context context, String key, BroadcastReceiver in){
        DownloadManager downloadmanager = (DownloadManager) context.
                getSystemService(Context.DOWNLOAD_SERVICE);

        // Kept in a static field so the completion receiver stays reachable after this call; both
        // receivers are registered again on every call.
        onComplete = in;
        context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        context.registerReceiver(onNotificationClick, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));

        Uri uri = Uri.parse("https://github.com/tesseract-ocr/tessdata/raw/master/"+key+".traineddata");
        // The destination matches the path LanguageHelper.getLanguageFile builds, and the request
        // only runs on Wi-Fi and never while roaming.
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
                .setAllowedOverRoaming(false)
                .setTitle("Title Scanner for YouTube")
                .setDescription("Downloading " + LanguageHelper.getValueFromKey(key) + " language file.")
                .setDestinationInExternalFilesDir(context,"/tessdata/", "/"+key+".traineddata")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);


        downloadId = downloadmanager.enqueue(request);

        // Set only after enqueue succeeds. getInstalledLanguages reads this flag to leave out the
        // partly written file.
        downloading = true;
    }

     public static void cancel(Context context){
         DownloadManager downloadmanager = (DownloadManager) context.
                 getSystemService(Context.DOWNLOAD_SERVICE);
         // Uses the id from the last enqueue, so only the most recent download can be cancelled.
         downloadmanager.remove(downloadId);
         downloading = false;
     }
}
