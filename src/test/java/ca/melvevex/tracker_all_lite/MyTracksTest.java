/*
 * Tests saving, aliasing, shortcutting and removing tracks from Track Bus, from ArrivalInfoRS
 * opened as a map balloon or a shortcut opens it, and from the My Tracks list. Helpers click an
 * icon and answer its confirmation dialog, optionally typing an alias, then read the icon's
 * drawable resource to see whether the star is filled. They also query MyTracksDbAdapter by save
 * type and stop id to see what was stored. Rows written in a test persist within that test, so
 * later steps see earlier saves.
 */
package ca.melvevex.tracker_all_lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MyTracksTest extends AppTestCase {

	/**
	 * Route tag, "@" and stop title: the title stored and shown for 14007 when it is saved from
	 * Track Bus without an alias.
	 */
	private static final String TITLE = "N @ Duboce Ave & Noe St";
	private ListView myTracks() {
		// Tab 0 of the main screen is My Tracks.
		return (ListView) tab(0, "myStops").findViewById(android.R.id.list);
	}

	/** Taps the first row of My Tracks and opens the screen it starts. */
	private View openFirst(ListView list) {
		// A row click starts ArrivalInfoRS; Robolectric records the intent and it is replayed into
		// a built activity.
		shadowOf(list).performItemClick(0);
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ArrivalInfoRS.class, next).setup().get().getWindow().getDecorView();
	}

	/** Track Bus showing N-Judah outbound at Duboce Ave & Noe St (14007). */
	private View trackBusStop() {
		return trackN("Duboce Ave & Noe St");
	}

	/** ArrivalInfoRS opened as a map balloon opens it, on an N-Judah stop. */
	private View mapStop(String stopId) {
		Intent intent = new Intent(app, ArrivalInfoRS.class);
		intent.putExtra("BUNDLETYPE", "MAP");
		// STOPDATA layout: 2 to 6 are agency tag, agency title, route tag, route title and stop
		// id; 7 is the stop title, 8 and 9 latitude and longitude, and 10 the displayed title,
		// matching the indexes MapsTest reads.
		intent.putExtra("STOPDATA", new String[] { "sr", "alias", "sf-muni", "San Francisco Muni", "N",
				"N-Judah", stopId, "Stop " + stopId, "37.77", "-122.43", "N @ Stop " + stopId });
		return Robolectric.buildActivity(ArrivalInfoRS.class, intent).setup().get().getWindow().getDecorView();
	}

	/** Taps the icon and answers its dialog with OK/Yes, after typing the text if any. */
	private static void tap(View v, int id, String typed) {
		v.findViewById(id).performClick();
		// The latest dialog is taken to be the one this click opened.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (typed != null) {
			((EditText) ((FrameLayout) shadowOf(d).getView()).getChildAt(0)).setText(typed);
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static int star(View v, int id) {
		// getCreatedFromResId gives the drawable's resource id, which is compared with
		// ic_star_filled or ic_star_unfilled.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The alias of the stored row, "" when the row has none, null when there is no row. */
	private String alias(String saveType, String stopId) {
		MyTracksDbAdapter db = new MyTracksDbAdapter(app).open();
		Cursor c = db.fetchStop("sr", saveType, stopId);
		// String.valueOf turns a null alias column into the text "null", which is what the tests
		// expect for tracks saved without an alias.
		String alias = c.getCount() == 0 ? null : String.valueOf(c.getString(c.getColumnIndex("alias")));
		c.close();
		db.close();
		return alias;
	}

	/** Checks the launcher broadcast; the intent that the shortcut starts. */
	private Intent shortcut(String name) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The install request is the last broadcast sent, so call this right after a set-as
		// action.
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals(name, install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(app.getResources().getResourceName(R.drawable.ic_launcher), icon.resourceName);
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The shortcut must open ArrivalInfoRS; its intent is returned for launch.
		assertEquals(ArrivalInfoRS.class.getName(), shortcut.getComponent().getClassName());
		return shortcut;
	}

	private static ArrivalInfoRS launch(Intent shortcut) {
		return Robolectric.buildActivity(ArrivalInfoRS.class, shortcut).setup().get();
	}

	@Test
	public void addFromTrackBusOpenAndRemove() {
		View v = trackBusStop();
		// No text is typed, so the track is stored with no alias.
		tap(v, R.id.trackbus_addmystop, null);
		assertEquals(R.drawable.ic_star_filled, star(v, R.id.trackbus_addmystop));
		// "null" means a MYTRACK row exists with no alias.
		assertEquals("null", alias("MYTRACK", "14007"));
		ListView list = myTracks();
		assertEquals(Arrays.asList(TITLE, "San Francisco Muni"), texts(list));

		// The saved row opens with a filled star, because the track is known there.
		View info = openFirst(list);
		List<String> shown = texts(info);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList(TITLE, "Stop# 14007", "Outbound to Ocean Beach")));
		assertTrue(shown.toString().contains("Bus# 15"));
		assertEquals(R.drawable.ic_star_filled, star(info, R.id.arrivalinfo_addmystop));

		// Back on Track Bus, still showing 14007, a second tap on the filled star removes the
		// track.
		v = tab(1, "trackBus");
		tap(v, R.id.trackbus_addmystop, null);
		assertEquals(R.drawable.ic_star_unfilled, star(v, R.id.trackbus_addmystop));
		assertEquals(0, myTracks().getCount());
	}

	@Test
	public void addFromMapWithAliasUpToFour() {
		View info = mapStop("14006");
		// The typed alias replaces the title in the list, as the "Home" row below shows.
		tap(info, R.id.arrivalinfo_addmystop, "Home");
		assertEquals(R.drawable.ic_star_filled, star(info, R.id.arrivalinfo_addmystop));
		// Three more saves bring the total to four.
		for (String stopId : new String[] { "14010", "14012", "14015" }) {
			tap(mapStop(stopId), R.id.arrivalinfo_addmystop, null);
		}
		// A fifth save is refused with a toast and stores no row.
		mapStop("14018").findViewById(R.id.arrivalinfo_addmystop).performClick();
		assertEquals("You can't add more than 4 tracks in Lite version.", latestToast());
		assertNull(alias("MYTRACK", "14018"));
		startMain();
		ListView list = myTracks();
		assertEquals(4, list.getCount());
		// The list is in saved order, so the first row is the aliased 14006.
		assertEquals(Arrays.asList("Home", "San Francisco Muni"), texts(list).subList(0, 2));

		// A map launch has no row id of its own: the star removes the stop's track.
		tap(mapStop("14006"), R.id.arrivalinfo_addmystop, null);
		assertNull(alias("MYTRACK", "14006"));
	}

	@Test
	public void shortcutsOpenTheirStop() {
		// Setting a shortcut with no typed name stores a SHORTCUT row whose alias is the title,
		// and the shortcut is named after that title.
		tap(trackBusStop(), R.id.trackbus_setas, null);
		assertEquals(TITLE, alias("SHORTCUT", "14007"));
		View info = launch(shortcut(TITLE)).getWindow().getDecorView();
		assertTrue(texts(info).containsAll(Arrays.asList(TITLE, "Stop# 14007")));

		// Typing "Work" adds a second shortcut broadcast named Work, checked by the shortcut
		// helper.
		tap(info, R.id.arrivalinfo_setas, "Work");
		Intent work = shortcut("Work");
		info = launch(work).getWindow().getDecorView();
		// Within a shortcut launch the star toggles only the MYTRACK row; the SHORTCUT row stays.
		tap(info, R.id.arrivalinfo_addmystop, null);
		assertEquals("null", alias("MYTRACK", "14007"));
		tap(info, R.id.arrivalinfo_addmystop, null);
		assertEquals(R.drawable.ic_star_unfilled, star(info, R.id.arrivalinfo_addmystop));
		assertNull(alias("MYTRACK", "14007"));
		assertEquals(TITLE, alias("SHORTCUT", "14007"));

		// Its row gone, as after an import of older tracks, a shortcut closes with a message.
		SQLiteDatabase db = app.openOrCreateDatabase("TrackerDB", 0, null);
		// Deletes every SHORTCUT row directly in TrackerDBTable, leaving the Work shortcut with no
		// row.
		db.delete("TrackerDBTable", "save_type=?", new String[] { "SHORTCUT" });
		db.close();
		// Only create() is run, because the activity finishes during onCreate.
		assertTrue(Robolectric.buildActivity(ArrivalInfoRS.class, work).create().get().isFinishing());
		assertEquals("ERROR: This track no longer exists.", latestToast());
	}

	@Test
	public void stopNumberTrackShowsStopTitle() {
		startMain();
		View v = tab(1, "trackBus");
		((EditText) v.findViewById(R.id.track_scheduleStopNoText)).setText("14007");
		v.findViewById(R.id.track_scheduleStopNoButton).performClick();
		idle();
		tap(v, R.id.trackbus_addmystop, null);
		ListView list = myTracks();
		assertEquals(Arrays.asList("Duboce Ave & Noe St", "San Francisco Muni"), texts(list));
		List<String> shown = texts(openFirst(list));
		assertEquals(Arrays.asList("San Francisco Muni", "Duboce Ave & Noe St", "Stop# 14007"), shown.subList(0, 3));
		// A track opened by stop number offers no "Track all routes at this stop".
		assertFalse(shown.contains("Track all routes at this stop"));
	}
}
