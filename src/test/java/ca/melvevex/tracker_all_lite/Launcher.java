package ca.melvevex.tracker_all_lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in its host here, Robolectric, against the replacement feed server of stubs/ on
 * 127.0.0.1, as on a first start, and prints what its screens show. Not part of the default test
 * run: see README.md.
 */
public class Launcher extends AppTestCase {

	@Test
	public void start() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		ActionBar bar = activity.getSupportActionBar();
		System.out.println("== " + activity.getTitle() + " (feed: " + feed.nextbusUrl() + ")");
		for (int i = 0; i < bar.getTabCount(); i++) {
			System.out.println("tab: " + bar.getTabAt(i).getText());
		}
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog: " + shadowOf(welcome).getTitle() + "\n" + shadowOf(welcome).getMessage());
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		System.out.println("== My Tracks: " + texts(activity.getWindow().getDecorView()));
		bar.setSelectedNavigationItem(1);
		idle();
		System.out.println("== Track Bus: " + texts(activity.getWindow().getDecorView()));
	}
}
