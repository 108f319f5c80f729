/*
 * Drives the language manager screen under Robolectric through its buttons and dialogs, checking
 * the installed list, downloads through the shadowed DownloadManager, the stored selection, the
 * back and Done rules and notification clicks. Most tests first put files in place with install(),
 * then build the screen. The helpers chain: download() taps "+", clicks a name by its index in the
 * offered list, presses Download and confirms; complete() then creates the requested file and
 * broadcasts completion. Dialog and broadcast work runs as main-looper messages, so helpers idle
 * the looper before anything is asserted, and the After hook clears the static download flag.
 */
package com.qualera.youtubetitlescanner;

import static com.qualera.youtubetitlescanner.languagemanageractivity.LanguageHelperTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualera.youtubetitlescanner.languagemanageractivity.DownloadHelper;
import com.qualera.youtubetitlescanner.languagemanageractivity.LanguageHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file that MainActivity and ResultActivity read the selected_language
     * key from.
     */
    private final SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    private final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

    /**
     * DownloadHelper.downloading is a static field, so it is reset after each test rather than
     * left set for the next one.
     */
    @After
    public void endDownload() {
        DownloadHelper.downloading = false;
    }

    /**
     * Runs every message queued on the main looper, so dialogs that were shown, clicks and
     * broadcast receivers have all taken effect before the next step or assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so a dialog shown by a posted step already exists; the cast assumes the latest
     * dialog is a support AlertDialog.
     */
    private static AlertDialog shownDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Confirms the latest dialog, then idles so the effects of the click are processed before the
     * caller checks them.
     */
    private static void clickOk() {
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Collects each entry's text so the offered names can be counted, searched and clicked by
     * name.
     */
    private static List<String> items(ListAdapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    /** Shown names, as the rows display them. */
    static List<String> listed(LanguageManagerActivity manager) {
        List<String> names = new ArrayList<>();
        ListView list = manager.languageListView;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.language_name)).getText().toString());
        }
        return names;
    }

    /** "+", the language, Download, then OK in the confirmation. */
    private static List<String> download(LanguageManagerActivity manager, String name) {
        // The name must be among the offered entries, since it is clicked by its index in them;
        // the last click confirms the second dialog, and the offered list is returned so callers
        // can check what was offered.
        manager.addButton.performClick();
        AlertDialog selection = shownDialog();
        List<String> offered = items(selection.getListView().getAdapter());
        selection.getListView().performItemClick(null, offered.indexOf(name), 0);
        selection.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        clickOk();
        return offered;
    }

    /** What the download service does when the file has arrived. */
    private void complete() throws Exception {
        // Finds the request by the id DownloadHelper recorded, creates an empty file at its
        // destination, broadcasts completion and idles so the receiver runs.
        DownloadManager.Request request = shadowOf(downloads).getRequest(DownloadHelper.downloadId);
        new File(shadowOf(request).getDestination().getPath()).createNewFile();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
    }

    @Test
    public void listsInstalledLanguagesByName() throws Exception {
        install("eng", "deu");
        LanguageManagerActivity manager = Robolectric.setupActivity(LanguageManagerActivity.class);
        assertEquals(2, listed(manager).size());
        assertTrue(listed(manager).containsAll(List.of("English", "German")));
    }

    @Test
    public void downloadsAnOfferedLanguageOverWifi() throws Exception {
        install("eng", "deu");
        LanguageManagerActivity manager = Robolectric.setupActivity(LanguageManagerActivity.class);
        List<String> offered = download(manager, "French");
        // With English and German installed, 18 names are offered and neither installed one is
        // among them. The destinations are compared as canonical files, so only the location
        // counts, not how the path is spelled.
        assertEquals(18, offered.size());
        assertFalse(offered.contains("English") || offered.contains("German"));
        DownloadManager.Request request = shadowOf(downloads).getRequest(DownloadHelper.downloadId);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        assertTrue(shadowOf(request).getUri().toString().endsWith("/fra.traineddata"));
        assertEquals(new File(app.getExternalFilesDir("/tessdata/"), "fra.traineddata"),
                new File(shadowOf(request).getDestination().getPath()).getCanonicalFile());
        assertEquals(View.VISIBLE, manager.downloadSection.getVisibility());
        assertEquals("French", manager.downloadTextView.getText().toString());

        complete();
        // Completion hides the download bar and adds French to the list, giving three rows.
        assertEquals(View.GONE, manager.downloadSection.getVisibility());
        assertEquals(3, listed(manager).size());
        assertTrue(listed(manager).contains("French"));
    }

    @Test
    public void downloadWithNothingLeftToOfferStartsNothing() throws Exception {
        // Every key is installed, so the selection list is empty; pressing Download starts
        // nothing, and the latest dialog is still the selection, so no confirmation was shown.
        install(LanguageHelper.getKeys().toArray(new String[0]));
        LanguageManagerActivity manager = Robolectric.setupActivity(LanguageManagerActivity.class);
        manager.addButton.performClick();
        AlertDialog selection = shownDialog();
        assertEquals(0, selection.getListView().getAdapter().getCount());
        selection.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSame(selection, shownDialog());
    }

    /**
     * Nothing is installed at first, so the first finished download, French, becomes the stored
     * selection; the second, German, is listed but leaves the selection at fra.
     */
    @Test
    public void onlyTheFirstDownloadBecomesTheSelection() throws Exception {
        LanguageManagerActivity manager = Robolectric.setupActivity(LanguageManagerActivity.class);
        download(manager, "French");
        complete();
        assertEquals("fra", settings.getString("selected_language", null));
        download(manager, "German");
        complete();
        assertEquals(2, listed(manager).size());
        assertEquals("fra", settings.getString("selected_language", null));
    }

    @Test
    public void cancelRemovesTheDownloadAndHidesTheBar() {
        LanguageManagerActivity manager = Robolectric.setupActivity(LanguageManagerActivity.class);
        download(manager, "French");
        manager.downloadCancelButton.performClick();
        clickOk();
        assertEquals(0, shadowOf(downloads).getRequestCount());
        assertEquals(View.GONE, manager.downloadSection.getVisibility());
    }

    /**
     * Only rows the ListView has laid out are searched; the delete button of each row showing the
     * name is clicked, then the confirmation is accepted.
     */
    private static void delete(LanguageManagerActivity manager, String name) {
        ListView list = manager.languageListView;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.language_name)).getText().toString().equals(name)) {
                row.findViewById(R.id.language_delete).performClick();
            }
        }
        clickOk();
    }

    @Test
    public void deletingTheSelectedLanguageMovesTheSelection() throws Exception {
        install("eng", "deu");
        settings.edit().putString("selected_language", "deu").commit();
        LanguageManagerActivity manager = Robolectric.setupActivity(LanguageManagerActivity.class);
        delete(manager, "German");
        assertFalse(new File(app.getExternalFilesDir("/tessdata/"), "deu.traineddata").exists());
        assertEquals(List.of("English"), listed(manager));
        assertEquals("eng", settings.getString("selected_language", null));
    }

    @Test
    public void deletingAnotherLanguageKeepsTheSelection() throws Exception {
        install("eng", "deu");
        LanguageManagerActivity manager = Robolectric.setupActivity(LanguageManagerActivity.class);
        delete(manager, "German");
        assertEquals(List.of("English"), listed(manager));
        assertNull(settings.getString("selected_language", null));
    }

    @Test
    public void doneNeedsALanguageAndBackStays() throws Exception {
        LanguageManagerActivity manager = Robolectric.setupActivity(LanguageManagerActivity.class);
        manager.onBackPressed();
        assertFalse(manager.isFinishing());

        manager.doneButton.performClick();
        TextView message = (TextView) shownDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.atleast_one_language), message.getText().toString());
        assertNull(shadowOf(manager).getNextStartedActivity());

        install("eng");
        manager.doneButton.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationClickOpensTheManagerWhenItIsNotShowing() {
        ActivityController<LanguageManagerActivity> controller = Robolectric.buildActivity(LanguageManagerActivity.class).setup();
        download(controller.get(), "French");
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        controller.pause().stop();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        idle();
        assertEquals(LanguageManagerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recreatedManagerShowsTheRunningDownload() {
        ActivityController<LanguageManagerActivity> controller = Robolectric.buildActivity(LanguageManagerActivity.class).setup();
        download(controller.get(), "French");
        LanguageManagerActivity recreated = controller.recreate().get();
        assertEquals(View.VISIBLE, recreated.downloadSection.getVisibility());
        assertEquals("French", recreated.downloadTextView.getText().toString());
    }
}
