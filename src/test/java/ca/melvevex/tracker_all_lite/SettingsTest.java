/*
 * Tests backing up and restoring tracks through the favorites_export and favorites_import
 * preferences, in both the Settings activity and a SettingsFragment. Before each test the app's
 * data directory is linked where a device path built from Environment.getDataDirectory() would
 * find it, and external storage is marked mounted. The yes helper runs a preference's click
 * listener, confirms the dialog and returns the toast that results.
 */
package ca.melvevex.tracker_all_lite;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.Preference;
import android.widget.ListView;

import ca.melvevex.tracker_all_lite.settings.Settings;
import ca.melvevex.tracker_all_lite.settings.SettingsFragment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class SettingsTest extends AppTestCase {

	/** As on a device: the app's data dir under Environment.getDataDirectory(), an SD card mounted. */
	@Before
	public void deviceStorage() throws IOException {
		// The link is data/data/<package> under getDataDirectory(), pointing at the directory that
		// contains the databases directory Robolectric made.
		Path link = Paths.get(Environment.getDataDirectory().getPath(), "data", app.getPackageName());
		Files.createDirectories(link.getParent());
		// An existing link is removed first, since createSymbolicLink throws if the path already
		// exists.
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, app.getDatabasePath("TrackerDB").getParentFile().getParentFile().toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Clicks the preference and answers Yes. */
	private static String yes(Preference pref) {
		// The click listener is called directly instead of clicking through a preference screen.
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return latestToast();
	}

	private static long store(MyTracksDbAdapter db, String stopId) {
		// The alias is null and latitude and longitude are empty strings; the new row id is
		// returned.
		return db.createVehicleTrack("sr", "MYTRACK", null, new String[] { "sf-muni", "San Francisco Muni" },
				new String[] { "N", "N-Judah" }, stopId, "Stop " + stopId, "", "", "N @ Stop " + stopId);
	}

	@SuppressWarnings("deprecation")
	@Test
	public void exportThenImportRestoresTracks() {
		MyTracksDbAdapter db = new MyTracksDbAdapter(app).open();
		store(db, "14006");
		// The id of 14007 is kept so the track can be deleted after the export and brought back by
		// the import.
		long deleted = store(db, "14007");
		db.close();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		Preference export = settings.findPreference("favorites_export");
		Preference restore = settings.findPreference("favorites_import");
		assertEquals("Your tracks are successfully backed up.", yes(export));
		// The closed adapter is reopened for the delete.
		db.open().deleteTrack(deleted);
		db.close();
		assertEquals("Your tracks are successfully restored.", yes(restore));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("myStops").getView()
				.findViewById(android.R.id.list);
		// Both tracks are listed after the restore, including 14007, which was deleted after the
		// backup.
		assertEquals(Arrays.asList("N @ Stop 14006", "San Francisco Muni", "N @ Stop 14007", "San Francisco Muni"),
				texts(list));

		// With the card unmounted, export and restore both fail and show their error toasts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("ERROR: Failed to export track data.", yes(export));
		assertEquals("ERROR: Failed to restore track data.", yes(restore));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsFragmentExports() {
		// Opening and closing the adapter creates the database, so an export has a file to back
		// up.
		new MyTracksDbAdapter(app).open().close();
		// Deleting the backup first means the length check at the end proves this export wrote it.
		DbExportImport.IMPORT_FILE.delete();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		SettingsFragment settings = new SettingsFragment();
		// commitNow creates the fragment synchronously, so its startup toast is already shown for
		// the next line.
		host.getFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
		assertEquals("There are several setting items with a single default value in Lite version.", latestToast());
		assertEquals("Your tracks are successfully backed up.", yes(settings.findPreference("favorites_export")));
		assertTrue(DbExportImport.IMPORT_FILE.length() > 0);
	}
}
