/*
 * Fragment form of the settings screen, with the same export and import confirmations, using the
 * host activity for dialogs and toasts. It shows a notice toast each time it is created and has no
 * Home-button handling.
 */
package ca.melvevex.tracker_all_lite.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import ca.melvevex.tracker_all_lite.DbExportImport;
import ca.melvevex.tracker_all_lite.R;
import ca.melvevex.tracker_all_lite.util.TrackerUtil;

public class SettingsFragment extends PreferenceFragment {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown on every fragment creation, including when the fragment is created again, before
        // the preferences load.
        TrackerUtil.toast(this.getActivity(), "There are several setting items with a single default value in Lite version.");
        // Must come before findPreference, or the lookups below return null.
        addPreferencesFromResource(R.xml.preferences);


        //Database export preference
        final Preference export_pref = findPreference("favorites_export");
        export_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                TrackerUtil.debug("Export selected");

                // The dialog needs an activity context, taken from the host activity at click
                // time.
                AlertDialog.Builder confirmExport = new AlertDialog.Builder(SettingsFragment.this.getActivity());
                confirmExport.setMessage("Do you want to overwrite on the existing backup data?")
                        .setCancelable(false).setTitle("Export My Tracks")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Export runs synchronously on the UI thread when Yes is pressed;
                                // the boolean result selects the toast.
                                if (DbExportImport.exportDb() == true) {
                                    TrackerUtil.toast(SettingsFragment.this.getActivity(), "Your tracks are successfully backed up.");
                                } else {
                                    TrackerUtil.toast(SettingsFragment.this.getActivity(), "ERROR: Failed to export track data.");
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                confirmExport.show();

                // Returning true marks the preference click as handled.
                return true;
            }
        });

        // Database import preference
        final Preference import_pref = findPreference("favorites_import");
        import_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                TrackerUtil.debug("Import selected");

                AlertDialog.Builder confirmImport = new AlertDialog.Builder(SettingsFragment.this.getActivity());
                // Non-cancelable like export, so only Yes or No closes it; Yes replaces the
                // current tracks.
                confirmImport.setMessage("Your current tracks will be removed. Do you want to continue?")
                        .setCancelable(false).setTitle("Import My Tracks")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The restore result selects the success or error toast shown
                                // through the host activity.
                                if (DbExportImport.restoreDb() == true) {
                                    TrackerUtil.toast(SettingsFragment.this.getActivity(), "Your tracks are successfully restored.");
                                } else {
                                    TrackerUtil.toast(SettingsFragment.this.getActivity(), "ERROR: Failed to restore track data.");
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
}
