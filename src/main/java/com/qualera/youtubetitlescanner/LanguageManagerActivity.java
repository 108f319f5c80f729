/*
 * Shows the installed languages in a list and lets the user download another one, cancel a running
 * download or delete an installed one; it returns to MainActivity only once at least one language
 * is installed. Each action opens a confirmation dialog whose OK button runs a Runnable. That
 * Runnable either calls DownloadHelper or deletes the language file, then re-reads the installed
 * list and rebuilds the adapter. Download state lives in static DownloadHelper fields, so a
 * recreated activity can restore its download banner. The chosen language is stored as a key under
 * "selected_language" in the "settings" preferences.
 */
package com.qualera.youtubetitlescanner;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualera.youtubetitlescanner.languagemanageractivity.DownloadHelper;
import com.qualera.youtubetitlescanner.languagemanageractivity.LanguageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LanguageManagerActivity extends AppCompatActivity {
    /**
     * Static flag that is true from onStart until onStop, so other code can tell whether this
     * screen is currently visible.
     */
    public static boolean active = false;

    /**
     * Holds language keys, not display names; the adapter and the delete logic map each key to its
     * name through LanguageHelper when they need one.
     */
    List<String> installedLanguages;

    ListView languageListView;
    FloatingActionButton addButton;
    FloatingActionButton doneButton;
    LinearLayout downloadSection;
    TextView downloadTextView;
    ImageButton downloadCancelButton;
    LanguageListAdapter languageListAdapter;
    /**
     * The most recently shown dialog, kept only so that onPause can dismiss it.
     */
    DialogFragment openDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_manager);

        // Must run before the adapter is built, because the adapter is given this list.
        getInstalledLanguages();

        languageListView = (ListView)findViewById(R.id.language_list);
        languageListAdapter = new LanguageListAdapter(getApplicationContext(), R.layout.list_language_entry, installedLanguages);
        languageListView.setAdapter(languageListAdapter);

        addButton = (FloatingActionButton) findViewById(R.id.language_add);
        doneButton = (FloatingActionButton) findViewById(R.id.language_done);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLanguage();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        downloadSection = (LinearLayout)findViewById(R.id.download_section);
        downloadTextView = (TextView)findViewById(R.id.download_name);
        downloadCancelButton = (ImageButton)findViewById(R.id.download_cancel);

        downloadCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDownload();
            }
        });

        // DownloadHelper's flags are static, so they outlive this activity; if a download started
        // in an earlier instance is still running, its banner is shown again with the language's
        // name.
        if(DownloadHelper.downloading) {
            downloadSection.setVisibility(View.VISIBLE);
            downloadTextView.setText(LanguageHelper.getValueFromKey(DownloadHelper.languageKey));
        } else {
            downloadSection.setVisibility(View.GONE);
        }
        openDialog = null;
    }

    /**
     * The chosen entry reaches download() through the dialog's positive button.
     */
    private void addLanguage() {
        DialogFragment newFragment = new LanguageSelectionDialog();
        newFragment.show(getSupportFragmentManager(), "select_language");
        openDialog = newFragment;
    }

    /**
     * Receives a display name, which is converted back to a key for DownloadHelper and for the
     * preference.
     */
    private void download(final String name) {
        Log.i("Download", "Downloading "+name);
        DialogFragment newFragment = new ConfirmationDialog(
                getResources().getString(R.string.language_manager_label),
                getResources().getString(R.string.confirmation_start_dialog)+" "+name+"?",
                new Runnable() {
                    @Override
                    public void run() {
                        // The key is stored before the download starts so that a recreated
                        // activity can show its name in onCreate.
                        DownloadHelper.languageKey = LanguageHelper.getKeyFromValue(name);
                        downloadSection.setVisibility(View.VISIBLE);
                        downloadTextView.setText(name);
                        DownloadHelper.downloading = true;
                        // The receiver runs when DownloadHelper's broadcast arrives. It clears the
                        // downloading flag and hides the banner, then reloads the list from
                        // storage so the new language appears.
                        DownloadHelper.download(getApplicationContext(), DownloadHelper.languageKey, new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context ctxt, Intent intent) {
                                Log.i("onNotificationClick", "onNotificationClick");
                                DownloadHelper.downloading = false;
                                downloadSection.setVisibility(View.GONE);
                                getInstalledLanguages();
                                languageListAdapter = new LanguageListAdapter(getApplicationContext(), R.layout.list_language_entry, installedLanguages);
                                languageListView.setAdapter(languageListAdapter);
                                Log.i("Files", "Download completed!");
                                // A size of exactly one means this download produced the only
                                // installed language, so it becomes the selected one. With more
                                // than one, the existing selection is left alone.
                                if (installedLanguages.size() == 1) {
                                    SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

                                    SharedPreferences.Editor editor = prefs.edit();

                                    editor.putString("selected_language",
                                            LanguageHelper.getKeyFromValue(name));

                                    editor.commit();
                                }
                            }
                        });
                    }
                }
        );
        newFragment.show(getSupportFragmentManager(), "confirmation_dialog");
        openDialog = newFragment;
    }

    /**
     * Only OK in the confirmation cancels; the download keeps running if the user picks Cancel.
     */
    private void cancelDownload() {
        DialogFragment newFragment = new ConfirmationDialog(
                getResources().getString(R.string.language_manager_label),
                getResources().getString(R.string.confirmation_cancel_dialog),
                new Runnable() {
                    @Override
                    public void run() {
                        // The static flag is cleared right after asking DownloadHelper to cancel,
                        // so onCreate will not restore the banner afterwards.
                        DownloadHelper.cancel(getApplicationContext());
                        DownloadHelper.downloading = false;
                        downloadSection.setVisibility(View.GONE);
                    }
                }
        );
        newFragment.show(getSupportFragmentManager(), "confirmation_dialog");
        openDialog = newFragment;
    }

    /**
     * Receives the display name shown in the row; the file to delete is found through its key.
     */
    private void deleteLanguage(final String name) {
        DialogFragment newFragment = new ConfirmationDialog(
                getResources().getString(R.string.language_manager_label),
                getResources().getString(R.string.confirmation_delete_dialog)+" "+name+"?",
                new Runnable() {
                    @Override
                    public void run() {
                        File f = LanguageHelper.getLanguageFile(getApplicationContext(), LanguageHelper.getKeyFromValue(name));
                        boolean deleted = f.delete();
                        Log.i("Deleting", "Deleting "+name+" path "+f.getAbsolutePath()+" deleted: "+deleted);
                        // The list is rebuilt from storage rather than by removing one entry. This
                        // reflects whether the delete actually succeeded.
                        getInstalledLanguages();
                        languageListAdapter = new LanguageListAdapter(getApplicationContext(), R.layout.list_language_entry, installedLanguages);
                        languageListView.setAdapter(languageListAdapter);
                        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
                        // The preference stores a language key, so it is mapped back to its
                        // display name before comparing with the deleted name. An unset preference
                        // is read as the empty string, which has no name.
                        if(name.equals(LanguageHelper.getValueFromKey(prefs.getString("selected_language", "")))) {
                            // If the selected language was deleted, the last remaining key becomes
                            // the selection; for example, with installed keys [a, b] it becomes b.
                            // If none remain, the stale preference stays, and done() then refuses
                            // to leave.
                            if(installedLanguages.size() >= 1) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("selected_language", installedLanguages.get(installedLanguages.size()-1));
                                editor.commit();
                            }
                        }
                    }
                }
        );
        newFragment.show(getSupportFragmentManager(), "confirmation_dialog");
        openDialog = newFragment;
    }

    private class LanguageListAdapter extends ArrayAdapter<String> {
        private int layout;
        private List<String> mObjects;
        private LanguageListAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            mObjects = objects;
            layout = resource;
        }
        /**
         * Rows are recycled. The ViewHolder is created and tagged only when a row is first
         * inflated, and every later call reuses it instead of looking the views up again. The
         * delete listener is replaced on each call because a recycled row may now show a different
         * position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder mainViewholder = null;
            if(convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(layout, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.language_name = convertView.findViewById(R.id.language_name);
                viewHolder.language_delete = convertView.findViewById(R.id.language_delete);
                convertView.setTag(viewHolder);
            }
            mainViewholder = (ViewHolder) convertView.getTag();
            mainViewholder.language_name.setText(LanguageHelper.getValueFromKey(getItem(position)));
            mainViewholder.language_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Converts the row's key to its display name, since deleteLanguage expects a
                    // name.
                    deleteLanguage(LanguageHelper.getValueFromKey(mObjects.get(position)));
                }
            });
            return convertView;
        }
    }

    /**
     * Caches a row's two child views in its tag.
     */
    public class ViewHolder {
        ImageButton              language_delete;
        TextView                 language_name;
    }

    /**
     * Offers only the languages that are not yet installed. The positive button passes the chosen
     * display name to download().
     */
    public class LanguageSelectionDialog extends DialogFragment {
        /**
         * Display names, filled in onCreateDialog; selectedIndex tracks the radio choice and
         * starts at 0 to match the item checked initially.
         */
        public  String[]    selectableLanguages;
        public int            selectedIndex;
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.language_selection_dialog)
                    .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // With every language installed the array is empty, so Download does
                            // nothing.
                            if (selectableLanguages.length > 0)
                                download(selectableLanguages[selectedIndex]);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User canceled
                        }
                    });
            String[] installedLanguages = LanguageHelper.getInstalledLanguages(getApplicationContext());
            if(installedLanguages != null) {
                // The array is sized as all languages minus installed ones; for example, 5 known
                // languages with 2 installed give 3 slots. Keys matching an installed entry skip
                // to the next outer key and are never added.
                selectableLanguages = new String[LanguageHelper.getLanguages().size()-installedLanguages.length];
                int index = 0;
                outer:
                for (String key: LanguageHelper.getKeys()) {
                    for(int i=0; i<installedLanguages.length; i++) {
                        if(key.equals(installedLanguages[i])) {
                            /* File already downloaded*/
                            continue outer;
                        }
                    }
                    selectableLanguages[index] = LanguageHelper.getValueFromKey(key);
                    index++;
                }
            } else {
                // No installed list is available, so every known language is offered in key order.
                selectableLanguages = new String[LanguageHelper.getLanguages().size()];
                for(int i=0; i<LanguageHelper.getKeys().size(); i++) {
                    selectableLanguages[i] = LanguageHelper.getValueFromKey(LanguageHelper.getKeys().get(i));
                }
            }
            // Item 0 is checked initially, which matches the default selectedIndex; tapping
            // another item overwrites it.
            builder.setSingleChoiceItems(selectableLanguages, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedIndex = which;
                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Generic yes/no dialog: OK runs the given Runnable, while Cancel only closes the dialog.
     */
    public class ConfirmationDialog extends DialogFragment {
        String title;
        String message;
        Runnable onClick;
        public ConfirmationDialog(String _title, String _message, Runnable _onClick) {
            title = _title;
            message = _message;
            onClick = _onClick;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onClick.run();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Informational dialog. setCancelable(false) keeps it from being dismissed by back or an
     * outside tap, so the user must press OK.
     */
    public class MessageDialog extends DialogFragment {
        String title;
        String message;
        public MessageDialog(String _title, String _message) {
            title = _title;
            message = _message;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
    /**
     * Back navigation is swallowed. The Done button is the only way out of this screen, and it
     * requires an installed language.
     */
    @Override
    public void onBackPressed() {
      // Do nothing
    }

    /**
     * Closes the last dialog that was shown so it is not left open while the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(openDialog != null) {
            openDialog.dismiss();
        }
    }

    /**
     * If the lookup throws, the list becomes empty; this includes a null array, which
     * Arrays.asList rejects. Callers can therefore always call size() on the result.
     */
    private void getInstalledLanguages() {
        try {
            installedLanguages = Arrays.asList(LanguageHelper.getInstalledLanguages(getApplicationContext()));
        } catch(Exception e) {
            installedLanguages = new ArrayList<>();
        }
    }

    /**
     * The list is re-read first so the check reflects the files on disk. With none installed, a
     * message dialog is shown and the activity stays open.
     */
    private void done() {
        getInstalledLanguages();
        if(installedLanguages.size() > 0) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        } else {
            DialogFragment newFragment = new MessageDialog(
                    getResources().getString(R.string.language_manager_label),
                    getResources().getString(R.string.atleast_one_language)
            );
            newFragment.show(getSupportFragmentManager(), "message_dialog");
            openDialog = newFragment;
        }
    }
    /**
     * active is set in onStart and cleared in onStop, matching the period when the activity is
     * visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }
    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }
}
