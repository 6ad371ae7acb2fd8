/*
 * Preference screen built from R.xml.preferences whose "favorites_export" and "favorites_import"
 * entries each open a Yes/No confirmation. Yes runs DbExportImport.exportDb or restoreDb on the UI
 * thread and shows a toast with the boolean result, while No only dismisses the dialog. The
 * action-bar Home button closes the activity.
 */
package ca.melvevex.tracker_all_lite.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import ca.melvevex.tracker_all_lite.DbExportImport;
import ca.melvevex.tracker_all_lite.R;
import ca.melvevex.tracker_all_lite.util.TrackerUtil;

public class Settings extends PreferenceActivity {

    /**
     * addPreferencesFromResource and findPreference on PreferenceActivity are deprecated APIs,
     * hence the suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable Home button in Action Bar (HoneyComb and up)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The XML must be loaded before findPreference, or both lookups below return null.
        addPreferencesFromResource(R.xml.preferences);


        //Database export preference
        final Preference export_pref = findPreference("favorites_export");
        export_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                TrackerUtil.debug("Export selected");

                AlertDialog.Builder confirmExport = new AlertDialog.Builder(Settings.this);
                // setCancelable(false) means Back and outside touches do not close the dialog, so
                // the user must pick Yes or No.
                confirmExport.setMessage("Do you want to overwrite on the existing backup data?")
                        .setCancelable(false).setTitle("Export My Tracks")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The export runs synchronously inside the click callback, and its
                                // boolean result selects the toast.
                                if (DbExportImport.exportDb() == true) {
                                    TrackerUtil.toast(Settings.this, "Your tracks are successfully backed up.");
                                } else {
                                    TrackerUtil.toast(Settings.this, "ERROR: Failed to export track data.");
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                confirmExport.show();

                // Returning true tells the framework that the click has been handled.
                return true;
            }
        });

        // Database import preference
        final Preference import_pref = findPreference("favorites_import");
        import_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                TrackerUtil.debug("Import selected");

                AlertDialog.Builder confirmImport = new AlertDialog.Builder(Settings.this);
                // Same dialog pattern as export; the message warns that the current tracks will be
                // replaced.
                confirmImport.setMessage("Your current tracks will be removed. Do you want to continue?")
                        .setCancelable(false).setTitle("Import My Tracks")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // restoreDb's boolean result selects the success or error toast.
                                if (DbExportImport.restoreDb() == true) {
                                    TrackerUtil.toast(Settings.this, "Your tracks are successfully restored.");
                                } else {
                                    TrackerUtil.toast(Settings.this, "ERROR: Failed to restore track data.");
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                confirmImport.show();

                return true;
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for every other item, so the framework goes on with its default handling.
        boolean is_consumed = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes this screen and returns to the previous activity rather than
                // starting a new one.
                finish();
                is_consumed = true;
                break;
        }

        return is_consumed;
    }
}
