package ca.melvevex.tracker_all_lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import feedserver.FeedServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app against the replacement feed server in stubs/ on 127.0.0.1, with AsyncTasks run
 * in place, the welcome dialog already seen and a GPS fix in San Francisco.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestCase.CityGeocoder.class)
public abstract class AppTestCase {

	protected static FeedServer feed;
	protected Application app;
	protected MainActivity main;
	protected ActivityController<MainActivity> mainScreen;

	@Before
	public void startApp() throws IOException {
		if (feed == null) {
			feed = FeedServer.start(0);
		}
		System.setProperty("tracker.nextbus.url", feed.nextbusUrl());
		System.setProperty("tracker.bart.url", feed.bartUrl());
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				command.run();
			}
		});
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("show_splash_screen", false).commit();
		setLocation(37.7694, -122.4290, "San Francisco");
	}

	/** The last known GPS fix, and the place the geocoder names for it. */
	protected void setLocation(double lat, double lon, String locality) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		CityGeocoder.locality = locality;
	}

	protected int listeners() {
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.getLocationUpdateListeners().size();
	}

	/** From now on each download waits in the list until finish runs it. */
	protected static List<Runnable> holdDownloads() {
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				held.add(command);
			}
		});
		return held;
	}

	/** Runs the downloads held and lets their results reach the screen. */
	protected static void finish(List<Runnable> downloads) {
		while (!downloads.isEmpty()) {
			downloads.remove(0).run();
		}
		idle();
	}

	/**
	 * The screen, refreshing every 30 s, is paused while a refresh downloads, and again while the
	 * download of its resume runs: no refresh runs while it is paused, then one every 30 s.
	 */
	protected static void pauseDuringRefresh(ActivityController<?> screen, List<Runnable> downloads) {
		finish(downloads);
		idleFor(31);
		org.junit.Assert.assertEquals(1, downloads.size());
		screen.pause();
		finish(downloads);
		idleFor(61);
		org.junit.Assert.assertEquals(0, downloads.size());
		screen.resume();
		idle();
		screen.pause().resume();
		idle();
		org.junit.Assert.assertEquals(2, downloads.size());
		finish(downloads);
		idleFor(16);
		org.junit.Assert.assertEquals(0, downloads.size());
		idleFor(15);
		org.junit.Assert.assertEquals(1, downloads.size());
	}

	/** The device's geocoder: names the city set by setLocation for any point. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		static String locality;

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address address = new Address(Locale.US);
			address.setLocality(locality);
			return new ArrayList<Address>(Arrays.asList(address));
		}
	}

	/** Starts the app's main screen afresh. */
	protected MainActivity startMain() {
		mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainScreen.get();
		return main;
	}

	/** Shows the main screen's tab at that position; the view of its fragment. */
	protected View tab(int position, String tag) {
		main.getSupportActionBar().setSelectedNavigationItem(position);
		idle();
		return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** Track Bus, started afresh, showing the predictions of N-Judah outbound at that stop. */
	protected View trackN(String stop) {
		startMain();
		View v = tab(1, "trackBus");
		choose((Spinner) v.findViewById(R.id.track_scheduleRoute), "N-Judah");
		choose((Spinner) v.findViewById(R.id.track_scheduleDirection), "Outbound to Ocean Beach");
		choose((Spinner) v.findViewById(R.id.track_scheduleStop), stop);
		return v;
	}

	/** Runs what the main looper has due, plus a short while for layout passes. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	protected static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Picks the spinner entry as a user would, and lets the app react. setSelection(i) would fire
	 * the listener twice here (at once, then on layout); a device fires it once.
	 */
	protected static void choose(Spinner spinner, String title) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (title.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i, false);
				idle();
				return;
			}
		}
		throw new AssertionError(title + " not in " + spinner.getCount() + " entries");
	}

	protected static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The prediction rows in the list, each "route|time|vehicle|direction", all matching regex. */
	protected static List<String> rows(View list, String regex) {
		ViewGroup rows = (ViewGroup) list;
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			out.add(String.join("|", texts(rows.getChildAt(i))));
			org.junit.Assert.assertTrue(out.toString(), out.get(i).matches(regex));
		}
		org.junit.Assert.assertFalse(out.isEmpty());
		return out;
	}

	/** The texts of the TextViews shown under the view, in order. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				out.addAll(texts(group.getChildAt(i)));
			}
		}
		return out;
	}
}
