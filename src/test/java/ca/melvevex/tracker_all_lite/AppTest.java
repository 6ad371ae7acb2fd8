/*
 * Tests MainActivity as a user meets it. With preferences cleared the welcome dialog shows, and
 * once accepted a later start shows none. Tabs switch fragments, the menu opens Settings, the main
 * screen again and About, and Back must be pressed twice within a short window to leave.
 */
package ca.melvevex.tracker_all_lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import ca.melvevex.tracker_all_lite.settings.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppTest extends AppTestCase {

	@Test
	public void welcomeDialogShowsOnFirstStartOnly() {
		// Clearing drops the show_splash_screen flag that startApp set to false, so this start
		// counts as a first one.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Before you start...", shadowOf(welcome).getTitle().toString());
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the button's click handling run before the dialog is checked.
		idle();
		assertFalse(welcome.isShowing());
		first.pause().stop().destroy();

		// Reset so a dialog found afterwards can only come from the second start.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void tabsMenuAndBack() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		com.actionbarsherlock.app.ActionBar bar = activity.getSupportActionBar();
		assertEquals("My Tracks", bar.getTabAt(0).getText());
		assertEquals("Track Bus", bar.getTabAt(1).getText());
		assertEquals("Find Stop", bar.getTabAt(2).getText());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("myStops").isVisible());
		// Selecting Find Stop shows its fragment and detaches, not removes, My Tracks.
		bar.setSelectedNavigationItem(2);
		idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("findStop").isVisible());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("myStops").isDetached());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.actionbar_settings));
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
		// Building the started Settings screen checks that it really loads its preferences.
		assertNotNull(Robolectric.buildActivity(Settings.class, settings).setup().get()
				.findPreference("favorites_export"));
		// Home starts MainActivity again rather than only finishing.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.actionbar_about));
		Intent about = shadowOf(activity).getNextStartedActivity();
		String shown = texts(Robolectric.buildActivity(About.class, about).setup().get()
				.getWindow().getDecorView()).toString();
		assertTrue(shown, shown.contains("Transit Tracker Lite") && shown.contains("Version 1.0"));

		// Back once only warns; the warning lapses after 2 s; twice in a row leaves the app.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Press Back button again to exit", latestToast());
		assertFalse(activity.isFinishing());
		// Three seconds outlast the 2 s warning, so the next Back only warns again.
		idleFor(3);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A second Back within the window finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
