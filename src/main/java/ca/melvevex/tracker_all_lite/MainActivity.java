/*
 * Hosts three tabs (My Tracks, Track Bus, Find Stop), each fragment attached through a
 * TabListener, and restores the tab index saved in onSaveInstanceState. On first run a
 * non-cancelable welcome dialog appears until its button stores show_splash_screen as false. Back
 * must be pressed twice within two seconds to exit: onKeyDown sets mFlag and posts a delayed
 * message that mHandler uses to clear it. The options menu routes to settings, about, a store
 * listing, or back to this activity.
 */
package ca.melvevex.tracker_all_lite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import ca.melvevex.tracker_all_lite.settings.Settings;
import ca.melvevex.tracker_all_lite.util.TrackerUtil;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class MainActivity extends SherlockFragmentActivity {
	
	/**
	 * Kept so onSaveInstanceState can read the selected tab index.
	 */
	private ActionBar ab;
	private Handler mHandler;
	/**
	 * True during the two seconds after a first Back press.
	 */
	private boolean mFlag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final PreferencesProvider prefs = PreferencesProvider.getInstance(this);
		
		final String welcomeTitle = "Before you start...";
		final String welcomeMessage = "Hello!\n" + "First of all, thank you for choosing Ultimate NextBus Tracker(UNT) LITE for the first time. Before you start using UNT LITE, I'd like to briefly let you know about some features in Lite.\n\n" + "1. You can save up to 4 tracks in your favorite stops.\n" + "2. When viewing bus predictions, maximum 3 predictions will be shown for a selected route and stop.\n" + "3. Predictions will automatically refresh every 30 seconds.\n" + "4. In Map view, viewing all buses on a particular route is not available. Only a selected bus will be shown.\n" + "5. When finding nearby stops, the search radius is 1 mile.\n\n" + "If you want unrestricted add-free version, you can get Ultimate NextBus Tracker Pro on Google Play. \n" + "For concerns or suggestions, feel free to email me at tracker@tracker.example.\n\n" + "Happy Tracking!";
		
		// A missing key counts as true, so a fresh install shows the dialog.
		if(prefs.getBoolean("show_splash_screen", true)) {
			final AlertDialog.Builder welcomeDialog = new AlertDialog.Builder(this);
			// Not cancelable, so Back cannot dismiss it; only the button does, and it records that
			// the dialog was seen.
			welcomeDialog.setCancelable(false).setTitle(welcomeTitle)
				.setMessage(welcomeMessage)
				.setPositiveButton("Start using this app!", new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int id) {
						prefs.write("show_splash_screen", false);
				    	dialog.dismiss();
				    }
				});
			welcomeDialog.show();
		}
				
		final ActionBar actionBar = getSupportActionBar();
		ab = actionBar;
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(true);
		
		// Tabs are added in the order 0, 1, 2, which is the index space the saved "Tab" value
		// uses.
		ActionBar.Tab tab = actionBar.newTab()
		 				.setText("My Tracks")
		 				.setIcon(R.drawable.ic_menu_star)
		 				.setTabListener(new TabListener<MyTracksFragment>(this, "myStops", MyTracksFragment.class));
		actionBar.addTab(tab);
		
		tab = actionBar.newTab()
 				.setText("Track Bus")
 				.setIcon(R.drawable.ic_menu_find_holo_dark)
 				.setTabListener(new TabListener<TrackBusFragment>(this, "trackBus", TrackBusFragment.class));
		actionBar.addTab(tab);

		tab = actionBar.newTab()
 				.setText("Find Stop")
 				.setIcon(R.drawable.ic_menu_compass)
 				.setTabListener(new TabListener<FindStopFragment>(this, "findStop", FindStopFragment.class));
		actionBar.addTab(tab);
		
		if(savedInstanceState != null) {
			// Applied only after all three tabs exist, since the index refers to them; a missing
			// key selects tab 0.
			actionBar.setSelectedNavigationItem(savedInstanceState.getInt("Tab", 0));
		}
		
		// Message 0 is the delayed reset posted from onKeyDown; other codes are ignored.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case 0:
						mFlag = false;
				}
			}
		};
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		final int currentTabPosition = ab.getSelectedNavigationIndex();
		TrackerUtil.debug("Selected ActionBar: " + currentTabPosition);
		outState.putInt("Tab", currentTabPosition);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Example: Back at 0 ms shows the toast and schedules the reset for 2000 ms; Back
				// at 1500 ms finishes the activity, while Back at 2500 ms starts the cycle over.
				// The first press returns false without calling super.
				if(!mFlag) {
					TrackerUtil.toast(this, "Press Back button again to exit");
					mFlag = true;
					mHandler.sendEmptyMessageDelayed(0, 2000);
				} else {
					finish();
					result = super.onKeyDown(keyCode, event);
				}
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		final int itemId = item.getItemId();
		if(itemId == android.R.id.home) {
			// My Tracks is a tab of this activity, which starts on it.
			final Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if(itemId == R.id.actionbar_settings) {
			final Intent intent = new Intent(this, Settings.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if(itemId == R.id.actionbar_about) {
			final Intent intent = new Intent(this, About.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if(itemId == R.id.actionbar_pro) {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
   		 	intent.setData(Uri.parse("market://details?id=ca.example.tracker_all"));
   		 	startActivity(intent);
		} else {
			// Unmatched items return false so they are left to other handling.
			result = false;
		}
		
		return result;
	}
}
