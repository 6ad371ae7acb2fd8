/*
 * Shows live arrival predictions for one stop and lets the user add it to or remove it from My
 * Tracks, place a launcher shortcut to it, and start an arrival alarm for any listed vehicle.
 * onCreate builds currentRow, an eleven-field String array, from a map pick, a shortcut row or a
 * saved track, and every later step reads its fields by index. onResume calls displaySchedule,
 * which installs a new Handler as mHandler: message 0 starts a DownloadPredictions task, message 1
 * counts one-second ticks up to pref_refreshRate, and any other message stops the count. Each
 * finished download renders its rows through createList and, if its timer is still the current
 * mHandler, starts the count toward the next download. onPause, onStop and onDestroy stop or drop
 * that timer.
 */
package ca.melvevex.tracker_all_lite;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ca.melvevex.tracker_all_lite.net.TrackerAPI;
import ca.melvevex.tracker_all_lite.service.AlarmService;
import ca.melvevex.tracker_all_lite.settings.Settings;
import ca.melvevex.tracker_all_lite.util.TrackerUtil;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class ArrivalInfoRS extends SherlockFragmentActivity {

	private TextView ui_stopId, ui_agency, ui_title, ui_asOfTime;
	private ImageView ui_addmytracks, ui_refresh, ui_createShortcut;
	private CheckBox ui_trackAll;
	private Handler handler = new Handler();
	/**
	 * Latest download result, written in doInBackground and read in onPostExecute; createList
	 * reads each entry by index (for example 4 vehicle or platform, 6 route, 8 and 9 direction, 10
	 * time value).
	 */
	private List<String[]> prd_stop;
	/**
	 * Cleared before each render and refilled by createList with route, formatted time, vehicle id
	 * and item[9] for each prediction shown.
	 */
	private List<String[]> vidsInSchedule = new ArrayList<String[]>();
	/**
	 * Database id of the shown row; set for SHORTCUT and DB launches and after a successful add,
	 * and left null for a MAP launch.
	 */
	private Long currentRowId;
	/**
	 * Filled by getPreferences; pref_refreshRate is in milliseconds and holds Integer.MAX_VALUE
	 * when the setting is 0.
	 */
	private int pref_timeDisplayFormat, pref_refreshRate, pref_numOfPredictions, pref_alarmTriggerTime;
	private LinearLayout ll_predictionList;
	private boolean pref_shortenedTitle;
	private String[] currentRow;
	private MyTracksDbAdapter mDbHelper;
	/**
	 * The current refresh timer. displaySchedule and onPause replace it and onDestroy nulls it; a
	 * DownloadPredictions task compares it with the handler that started it to decide whether to
	 * keep counting.
	 */
	private Handler mHandler;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws; it enables the title-bar spinner
		// that DownloadPredictions turns on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.arrival_info_rs);
		// With false, the defaults from R.xml.preferences are written only if they were never set,
		// before getPreferences parses the stored strings.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		getPreferences();
		
		
		//Enable navigation home button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Opened for the life of the activity and closed in onDestroy; each cursor taken from it
		// below is closed after use.
		mDbHelper = new MyTracksDbAdapter(this);
		mDbHelper.open();
		
		
		//View 초기화
		ui_agency = (TextView) findViewById(R.id.arrivalinfo_agency);
		ui_title = (TextView) findViewById(R.id.arrivalinfo_title);
		ui_addmytracks = (ImageView) findViewById(R.id.arrivalinfo_addmystop);
		ui_refresh = (ImageView) findViewById(R.id.arrivalinfo_refresh);
		ui_asOfTime = (TextView) findViewById(R.id.arrivalinfo_scheduleasoftime);
		ui_stopId = (TextView) findViewById(R.id.arrivalinfo_schedulestopid);
		ll_predictionList = (LinearLayout) findViewById(R.id.arrivalinfo_prediction_list);
		ui_trackAll = (CheckBox) findViewById(R.id.arrivalinfo_trackall);
		ui_createShortcut = (ImageView) findViewById(R.id.arrivalinfo_setas);
		
		
		// "DB", "SHORTCUT", "MAP"
		Bundle bundle = this.getIntent().getExtras();
		Cursor cur = null;
		final String bundleType = bundle.getString("BUNDLETYPE");
		TrackerUtil.debug("BundleType: " + bundleType);

		
		//쿼리해 오기
		if ("MAP".equals(bundleType)) {
			// A map launch passes the whole eleven-field array, so nothing is read from the
			// database.
			currentRow = bundle.getStringArray("STOPDATA");
		} else {
			if ("SHORTCUT".equals(bundleType)) {
				// Looked up by track type, save type and stop id, the same TRACKTYPE and STOPID
				// values the shortcut intent built below carries.
				cur = mDbHelper.fetchStop(bundle.getString("TRACKTYPE"), "SHORTCUT", bundle.getString("STOPID"));
				// The row may be gone, e.g. after an import of older tracks.
				if (cur.getCount() == 0) {
					cur.close();
					TrackerUtil.toast(this, "ERROR: This track no longer exists.");
					finish();
					return;
				}
				// The cursor is read without a move call, so this depends on fetchStop returning
				// it on its first row.
				currentRowId = cur.getLong(cur
						.getColumnIndexOrThrow("_id"));
				TrackerUtil.debug("Shortcut: " + currentRowId);
			} else if ("DB".equals(bundleType)) {
				currentRowId = bundle.getLong("DBROW");
				cur = mDbHelper.fetchTrack(currentRowId);
				TrackerUtil.debug("Fetched rowId: " + currentRowId);
				
				//즐겨찾기 추가 아이콘 설정
				ui_addmytracks.setImageResource(R.drawable.ic_star_filled);
			}
			// The field order here is the index contract used everywhere else: 0 type, 1 alias, 2
			// agency id, 3 agency title, 4 route id, 5 route title, 6 stop id, 7 stop title, 8
			// lat, 9 lon, 10 title.
			String[] row = {
					cur.getString(cur
						.getColumnIndexOrThrow("track_type")),
					cur.getString(cur
						.getColumnIndexOrThrow("alias")),
					cur.getString(cur
						.getColumnIndexOrThrow("agency_id")),
					cur.getString(cur
						.getColumnIndexOrThrow("agency_title")),
					cur.getString(cur
						.getColumnIndexOrThrow("route_id")),
					cur.getString(cur
						.getColumnIndexOrThrow("route_title")),
					cur.getString(cur
						.getColumnIndexOrThrow("stop_id")),
					cur.getString(cur
						.getColumnIndexOrThrow("stop_title")),
							cur.getString(cur
						.getColumnIndexOrThrow("stop_lat")),
					cur.getString(cur
						.getColumnIndexOrThrow("stop_lon")),
					cur.getString(cur
						.getColumnIndexOrThrow("title"))};
			cur.close();
			currentRow = row;
		}
		// Runs for every launch type, so it decides the star: a MYTRACK row with the same type and
		// stop id fills it, and when none exists getString throws and the catch shows the unfilled
		// star.
		Cursor stopExists = mDbHelper.fetchStop(currentRow[0], "MYTRACK",
				currentRow[6]);
		try {
			stopExists.getString(stopExists
					.getColumnIndexOrThrow("_id"));
			TrackerUtil.debug("ArrivalInfoRS: stopExists == true");
			ui_addmytracks.setImageResource(R.drawable.ic_star_filled);
		} catch (Exception e) {
			TrackerUtil.debug("ArrivalInfoRS: stopExists == false");
			ui_addmytracks.setImageResource(R.drawable.ic_star_unfilled);
		}
		stopExists.close();
		
		//Set APIs
		TrackerAPI.getInstance().setAgency(currentRow[2]);
		
		if (TrackerAPI.getInstance().isBart()) {
			setTitle("Departure Predictions");
		}
		
		//Set Views
		ui_agency.setText(currentRow[3]);
		// Label prefix, giving for example "Stop# " followed by the stop id from field 6.
		String stopId = TrackerAPI.getInstance().isBart() ? "Station ID: " : "Stop# ";
		// Only "sr" tracks offer the track-all toggle. Every other type is forced to show all
		// routes and the box is hidden. Stop-number tracks have an empty title, so they show
		// the stop title.
		if (currentRow[0].equals("sr")) {
			ui_title.setText(currentRow[10]);
			ui_stopId.setText(stopId + currentRow[6]);
		} else {
			ui_title.setText(currentRow[7]);
			// Checking the hidden box sends every non-"sr" track down the all-routes branch of
			// doInBackground.
			ui_trackAll.setChecked(true);
			ui_trackAll.setVisibility(View.GONE);
			ui_stopId.setText(stopId + currentRow[6]);
		}

		// Refresh clicked
		ui_refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button starts no download; the timer alone triggers refreshes.
				TrackerUtil
						.toast(ArrivalInfoRS.this,
								"Predictions will be refreshed every 30 seconds.");
			}
		});

		// ui_addmytracks clicked from schedule
		ui_addmytracks.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				//이미 존재하는 스탑인지 확인
				Cursor stopExistsInDb;
				// SHORTCUT and MAP launches search for a matching MYTRACK row; a DB launch checks
				// its own row id, which after an add here points at the new row.
				if ("SHORTCUT".equals(bundleType)
						|| "MAP".equals(bundleType)) {
					stopExistsInDb = mDbHelper.fetchStop(
							currentRow[0], "MYTRACK", currentRow[6]);
					TrackerUtil.debug("ArrivalInfoRS: addMyTracks() shortcut");
				} else {
					TrackerUtil
							.debug("ArrivalInfoRS: addMyTracks() mytrack");
					stopExistsInDb = mDbHelper.fetchTrack(currentRowId);
				}
				boolean stopExists = false;
				try {
					stopExistsInDb
							.getString(stopExistsInDb
									.getColumnIndexOrThrow("_id"));
					stopExists = true;
					TrackerUtil.debug("ArrivalInfoRS: stopExists == true");
				} catch (Exception e) {
					stopExists = false;
					TrackerUtil.debug("ArrivalInfoRS: stopExists == false");
				}

				if (!stopExists) {
					// Lite version allows at most 4 tracks
					Cursor test = mDbHelper.fetchAllTracks();
					// The add is refused only when fetchAllTracks returns exactly four rows; both
					// cursors are closed before the early return.
					if(test.getCount() == 4) {
						TrackerUtil.toast(ArrivalInfoRS.this, "You can't add more than 4 tracks in Lite version.");
						test.close();
						stopExistsInDb.close();
						return;
					}
					test.close();
					
					// The title field is shown as the hint; leaving the input empty saves a null
					// alias rather than the hint.
					final String hint = currentRow[10];
					FrameLayout fl = new FrameLayout(ArrivalInfoRS.this);
					final EditText input = new EditText(ArrivalInfoRS.this);
					fl.addView(input, new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT));
					input.setHint(hint);
					AlertDialog.Builder confirmAddTrack = new AlertDialog.Builder(
							ArrivalInfoRS.this);
					confirmAddTrack
							.setCancelable(false)
							.setView(fl)
							.setTitle("Add My Track")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											String alias = (input.getText()
													.toString().length() == 0) ? null : input
													.getText().toString();

											// The returned value is treated as the new row id;
											// zero or less counts as failure and leaves the star
											// unchanged.
											long rows = mDbHelper.createVehicleTrack(
													currentRow[0], // type
													"MYTRACK",
													alias, // title
													new String[] { currentRow[2],
															currentRow[3] },
													new String[] { currentRow[4],
															currentRow[5] },
													currentRow[6],
													currentRow[7],
													currentRow[8],
													currentRow[9],
													currentRow[10]);
											if (rows > 0) {
												TrackerUtil
														.toast(ArrivalInfoRS.this,
																getResources().getString(R.string.schedule_busstop_added_successfully));
												ui_addmytracks
														.setImageResource(R.drawable.ic_star_filled);
												// A DB launch looks its row up by this id, so it must
												// point at the row just added.
												currentRowId = rows;
											} else {
												TrackerUtil
														.toast(ArrivalInfoRS.this,
																"ERROR: This stop is not added to My Tracks");
											}
											dialog.dismiss();
										}
									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
					confirmAddTrack.show();
				} else {
					// The MYTRACK row found above, whatever the launch type.
					final long rowId = stopExistsInDb.getLong(stopExistsInDb
							.getColumnIndexOrThrow("_id"));
					AlertDialog.Builder confirmDelete = new AlertDialog.Builder(
							ArrivalInfoRS.this);
					confirmDelete
							.setMessage("Do you want to remove this track from My Tracks?")
							.setCancelable(false)
							.setTitle("Delete My Track")
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// The star is set to unfilled after either result,
											// since the branch below runs on success and on
											// failure alike.
											if (mDbHelper
													.deleteTrack(rowId)) {
												TrackerUtil
														.toast(ArrivalInfoRS.this,
																"This track is successfully removed from My Tracks");
												TrackerUtil
														.debug("Removed this stop from db");
											} else {
												TrackerUtil
														.toast(ArrivalInfoRS.this,
																"ERROR: Failed to delete this stop from db");
											}
											ui_addmytracks
													.setImageResource(R.drawable.ic_star_unfilled);
										}
									})
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					confirmDelete.show();
				}
				// Closed right after the dialog is shown; the delete branch copied the row id out
				// first, so its Yes handler does not need this cursor.
				stopExistsInDb.close();
			}
		});

		// ui_trackAll clicked
		ui_trackAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Message 2 stops the old timer's ticks, then displaySchedule installs a new timer
				// and downloads at once with the new checkbox state; an older task that finishes
				// later sees a different mHandler and does not restart counting.
				mHandler.sendEmptyMessage(2);
				displaySchedule();
			}
		});

		// ui_createShortcut clicked
		ui_createShortcut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// "s" tracks offer the stop title as name hint, all others the title field.
				final boolean isByStopId = (currentRow[0].equals("s"));
				String hint = isByStopId ? (currentRow[7]) : (currentRow[10]);
				
				
				FrameLayout fl = new FrameLayout(ArrivalInfoRS.this);
				final EditText input = new EditText(ArrivalInfoRS.this);
				fl.addView(input, new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
				input.setHint(hint);
				final String finalHint = hint;
				AlertDialog.Builder confirmShortcut = new AlertDialog.Builder(
						ArrivalInfoRS.this);
				confirmShortcut
						.setCancelable(false)
						.setView(fl)
						.setTitle("Create a Shortcut ")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Unlike the My Tracks dialog, an empty input falls back
										// to the hint, so the shortcut and its row get that name.
										String alias = (input.getText()
												.toString().length() == 0) ? finalHint
												: input.getText().toString();

										long rows = mDbHelper.createVehicleTrack(
												currentRow[0], // type
												"SHORTCUT",
												alias, // title
												new String[] { currentRow[2],
														currentRow[3] },
												new String[] { currentRow[4],
														currentRow[5] },
												currentRow[6], currentRow[7],
												currentRow[8], currentRow[9],
												currentRow[10]);
										if (rows > 0) {
											// These extras reproduce a SHORTCUT launch: onCreate
											// reads BUNDLETYPE, TRACKTYPE and STOPID to find the
											// row just saved.
											Intent shortcutIntent = new Intent(
													Intent.ACTION_MAIN);
											shortcutIntent.putExtra("BUNDLETYPE",
													"SHORTCUT");
											shortcutIntent
													.putExtra("TRACKTYPE",
															isByStopId ? "s"
																	: "sr");
											shortcutIntent.putExtra("SAVETYPE",
													"SHORTCUT");
											shortcutIntent.putExtra("STOPID",
													currentRow[6]);
											// The full class name: ComponentName does not
											// expand a leading ".".
											shortcutIntent
													.setComponent(new ComponentName(
															ArrivalInfoRS.this
																	.getPackageName(),
															ArrivalInfoRS.class.getName()));
											// NEW_TASK lets the launcher start it from outside any
											// task; CLEAR_TOP removes activities above an instance
											// already in the task.
											shortcutIntent
													.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											shortcutIntent
													.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

											// Create Intent to put to launcher
											Intent putShortCutIntent = new Intent();
											putShortCutIntent.putExtra(
													Intent.EXTRA_SHORTCUT_INTENT,
													shortcutIntent);
											putShortCutIntent
													.putExtra(
															Intent.EXTRA_SHORTCUT_NAME,
															alias);
											Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
													.fromContext(
															ArrivalInfoRS.this,
															R.drawable.ic_launcher);
											putShortCutIntent
													.putExtra(
															Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
															iconRes);
											// Asks the launcher not to add a second icon when one
											// with this name exists.
											putShortCutIntent.putExtra(
													"duplicate", false);
											putShortCutIntent
													.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

											// The toast follows the broadcast directly; the code
											// receives no reply from the launcher.
											ArrivalInfoRS.this
													.sendBroadcast(putShortCutIntent);

											TrackerUtil.toast(ArrivalInfoRS.this,
													"Shortcut is successfully created");
										} else {
											TrackerUtil.toast(ArrivalInfoRS.this,
													"ERROR: Couldn't create a shortcut");
										}

										dialog.dismiss();
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								});
				confirmShortcut.show();
			}
		});

	}

	// Cancels handler when user pauses screen
	public void onPause() {
		super.onPause();
		TrackerUtil.debug("onPause(): TrackBusFragment paused.");
		TrackerUtil.debug("Stopping timer in onPause()");
		// Stops the pending one-second ticks. The idle handler in its place keeps a download that
		// is already running from starting them again; onResume starts a new timer.
		mHandler.sendEmptyMessage(2);
		mHandler = new Handler();
	}

	@Override
	public void onStop() {
		super.onStop();
		TrackerUtil.debug("mHandler called from onStop - msg 2");
		// After onPause, mHandler is already the idle plain Handler, so this message has no effect
		// on it.
		mHandler.sendEmptyMessage(2);
	}

	protected void onResume() {
		super.onResume();
		// The result is ignored; the toast is shown when offline and the download below runs
		// anyway.
		isNetworkAvailable(true);
		// Each resume builds a new timer and downloads at once, so returning to the screen
		// refreshes immediately.
		displaySchedule();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With mHandler set to null, a task still running compares null with its own timer, finds
		// them different and does not start counting.
		mDbHelper.close();
		mDbHelper = null;
		mHandler = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;
		int itemId = menuItem.getItemId();
		// CLEAR_TOP returns to a MainActivity already in the task and closes the activities above
		// it, this one included.
		if (itemId == android.R.id.home) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);			
		} else if (itemId == R.id.actionbar_settings) {
			Intent intent = new Intent(this, Settings.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (itemId == R.id.actionbar_about) {
			Intent intent = new Intent(this, About.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (itemId == R.id.actionbar_pro) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.example.tracker_all"));
			startActivity(intent);
		} else {
			handled = false;
		}
		return handled;
	}
	
	
	/** SCHEDULE ========================================================================================================================== */

	private void displaySchedule() {

		// A new Handler on each call, so its tick counter starts at 0 and no tick from an earlier
		// timer can reach it.
		mHandler = new Handler() {

			private int value = 0;

			public void handleMessage(Message msg) {
				// Resets the counter and downloads; counting does not start here but in
				// onPostExecute once the data has arrived.
				if (msg.what == 0) {
					TrackerUtil.debug("msg.what=0, Retrieving predictions.");
					new DownloadPredictions().execute();
					value = 0;
				} else if (msg.what == 1) {
					// Example: a 30-second setting gives 30000; each tick adds 1000 and
					// reschedules itself, and at value 30000 message 0 fires about 30 s after the
					// last download ended. With Integer.MAX_VALUE, which is not a multiple of
					// 1000, the two are never equal and no automatic refresh happens.
					if (value != pref_refreshRate) {
						value += 1000;
						TrackerUtil.debug("msg.what=1, " + (value / 1000)
								+ "s elapsed.");
						TrackerUtil
								.debug("mHandler called from handler at timeelapse - msg 1");
						sendEmptyMessageDelayed(1, 1000);
					} else {
						TrackerUtil.debug("msg.what=1, value=" + (value / 1000)
								+ "=" + pref_refreshRate);
						TrackerUtil
								.debug("mHandler called from handler at match- msg 0");
						sendEmptyMessage(0);
					}
				} else {
					// Drops pending ticks only; a download already running still finishes and
					// renders.
					removeMessages(1);
					TrackerUtil.debug("Timer Stopped");
				}
			}

		};
		TrackerUtil.debug("mHandler called from displaySchedule() - msg 1");
		// Message 0 downloads right away instead of waiting one interval.
		mHandler.sendEmptyMessage(0);
	}

	private class DownloadPredictions extends AsyncTask<Integer, Integer, Integer> {

		// The timer that started this download.
		private final Handler timer = mHandler;

		@Override
		protected void onPreExecute() {
			// The controls stay disabled until onPostExecute, so the route choice cannot change
			// during a download.
			ui_refresh.setEnabled(false);
			ui_refresh.setClickable(false);
			ui_trackAll.setEnabled(false);
			ui_trackAll.setClickable(false);
			ui_asOfTime.setText(getResources().getString(R.string.schedule_loadingpredictions));
			setProgressBarIndeterminateVisibility(true);
			// Only non-isBart "sr" tracks show the route toggle; this repeats the choice onCreate
			// made.
			if (!TrackerAPI.getInstance().isBart() && currentRow[0].equals("sr")) {
				ui_trackAll.setVisibility(View.VISIBLE);
			} else {
				ui_trackAll.setVisibility(View.GONE);
			}
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Three sources: the isBart station predictions, all routes at the stop when the box
			// is checked, or only the track's route from field 4. The checkbox is read on the
			// background thread.
			if (TrackerAPI.getInstance().isBart()) {
				prd_stop = TrackerAPI.getInstance().getBartPredictionsForCurrLocSchedule(
								currentRow[6],
								null, pref_numOfPredictions);				
			} else if (ui_trackAll.isChecked()) {
				TrackerUtil.debug("ui_trackAll checked");
				prd_stop = TrackerAPI.getInstance().getPredictionsForCurrLocSchedule(
								-1,
								-1,
								currentRow[6],
								pref_numOfPredictions);
			} else {
				TrackerUtil.debug("ui_trackAll unchecked. getting route " + currentRow[4]);
				prd_stop = TrackerAPI.getInstance()
						.getPredictions(currentRow[4], null, currentRow[6],
								pref_numOfPredictions, false);
			}
			// The result value is unused; output goes through the prd_stop field.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Counting starts only after a download finishes, so the interval runs from completion
			// and not from the request. Only the timer that started this download counts on: after
			// onPause, onDestroy or a new displaySchedule, a task that finishes late must not start
			// a timer again.
			if (mHandler == timer) {
				mHandler.sendEmptyMessage(1);
			}
			ui_refresh.setEnabled(true);
			ui_refresh.setClickable(true);
			ui_trackAll.setEnabled(true);
			ui_trackAll.setClickable(true);
			ui_asOfTime.setText("As of " + TrackerAPI.getInstance().getSystemTime() + "  ");
			setProgressBarIndeterminateVisibility(false);
			// Cleared so that, after createList, it holds only this download's predictions.
			vidsInSchedule.clear();
			createList(prd_stop);
			ll_predictionList.setVisibility(View.VISIBLE);
		}
	}

	private void createList(List<String[]> prd_stop) {
		TrackerUtil.debug("Creating prediction whose size is "+ prd_stop.size());
		
		// Old rows are removed first, so each render replaces the list rather than adding to it.
		ll_predictionList.removeAllViews();
		
		// An empty result shows one message row whose text comes from a new network check; that
		// check also shows the no-network toast.
		if (prd_stop.size() == 0) {
			TextView empty = new TextView(this);
			empty.setBackgroundColor(Color.WHITE);
			empty.setLayoutParams(new TableRow.LayoutParams(
					LayoutParams.MATCH_PARENT, 60));
			if (isNetworkAvailable(true)) {
				empty.setText("No buses available. Try later.");
			} else
				empty.setText("Unable to access the network. Try later.");
			empty.setGravity(Gravity.CENTER);
			ll_predictionList.addView(empty);
		} else {
			for (final String[] item : prd_stop) {

				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Each prediction gets its own inflated row; the listeners set below capture that
				// row's item.
				View view = vi.inflate(R.layout.trackbus_item, null);

				TextView route = (TextView) view.findViewById(R.id.route);
				TextView timer = (TextView) view.findViewById(R.id.timer);
				TextView busId = (TextView) view
						.findViewById(R.id.vehicleId);
				TextView direction = (TextView) view.findViewById(R.id.dir);
				ImageView setAlarm = (ImageView) view
						.findViewById(R.id.trackbus_setalarm);

				if (route != null) {
					route.setText(item[6]);
				}
				if (timer != null) {
					String time;
					// Time values "-2" and "-1" become LEAVING and ARRIVED; rows with item[1] "D"
					// get departure wording. pref_timeDisplayFormat 0 shows remaining time, 1 the
					// clock time, and any other value both, e.g. "at <clock> (<remaining>)".
					if (item[10].equals("-2")) {
						time = "LEAVING";
					} else if (item[10].equals("-1")) {
						time = "ARRIVED";
					} else if (item[1].equals("D")) {
						time = "Departs ";
						String temp;
						if (pref_timeDisplayFormat == 0) {
							temp = "in " + TrackerAPI.getInstance().getRemainingTime(item[10], true, false, false);
						} else if (pref_timeDisplayFormat == 1) {
							temp = "at " + TrackerAPI.getInstance().getPredictedTime(item[10]);
						} else {
							temp = "at " + TrackerAPI.getInstance().getPredictedTime(item[10]) + " (" + TrackerAPI.getInstance().getRemainingTime(item[10], true, true, false) + ")";
						}
						// When the remaining-time text reports ARRIVED, the row shows "Departs
						// NOW" instead.
						time += (temp.contains("ARRIVED")) ? "NOW" : temp;
					} else {
						if (pref_timeDisplayFormat == 0) {
							time = TrackerAPI.getInstance().getRemainingTime(item[10], true, false, true);
						} else if (pref_timeDisplayFormat == 1) {
							time = TrackerAPI.getInstance().getPredictedTime(item[10]);
						} else {
							time = TrackerAPI.getInstance().getPredictedTime(item[10]) + " (" + TrackerAPI.getInstance().getRemainingTime(item[10], true, true, false) + ")";
						}
					}
					timer.setText(time);
				}
				if (busId != null) {
					// Values containing "Platform" are shown as they are; all others get the "Bus#
					// " prefix.
					if (item[4].contains("Platform")) {
						busId.setText(item[4]);
					} else {
						busId.setText("Bus# " + item[4]);
					}
				}
				if (direction != null) {
					// A value containing "bound" shows item[9] instead; otherwise the row reads
					// "To " plus item[8].
					direction.setText(item[8].contains("bound") ? item[9]
							: "To " + item[8]);
				}
				// The stored time uses the plain format switch, so for "-1", "-2" and "D" rows it
				// differs from the label shown.
				vidsInSchedule.add(new String[] {
						item[6],
						(pref_timeDisplayFormat == 0) ? TrackerAPI.getInstance().getRemainingTime(item[10], true, false, true) 
								: ((pref_timeDisplayFormat == 1) ? TrackerAPI.getInstance().getPredictedTime(item[10]) :
							TrackerAPI.getInstance().getPredictedTime(item[10]) + " (" + TrackerAPI.getInstance().getRemainingTime(item[10], true, true, false) + ")"), item[4],
						item[9] });
				setAlarm.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// The alarm service starts as soon as the icon is tapped, with the whole
						// prediction array, before the popup opens; Cancel stops it, while Close
						// only dismisses the popup.
						final Intent alarmIntent = new Intent(
								ArrivalInfoRS.this,
								AlarmService.class);
						alarmIntent.putExtra("prediction_item", item);
						TrackerUtil.debug("Service name: "
								+ startService(alarmIntent));

						Context mContext = ArrivalInfoRS.this;
						LayoutInflater inflater = (LayoutInflater) mContext
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(R.layout.alarm_popup,
								(ViewGroup) findViewById(R.id.popup_menu_root));
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						builder.setView(layout);

						final AlertDialog dialog = builder.create();
						Button ui_cancel = (Button) layout
								.findViewById(R.id.busarrivealarm_cancelalarm_button);
						Button ui_close = (Button) layout
								.findViewById(R.id.busarrivealarm_close_button);
						TextView ui_stopTitle = (TextView) layout
								.findViewById(R.id.busarrivealarm_stationname);
						TextView ui_routeTitle = (TextView) layout
								.findViewById(R.id.busarrivealarm_busnumber);
						TextView ui_busId = (TextView) layout
								.findViewById(R.id.busarrivealarm_bustype);
						TextView ui_direction = (TextView) layout
								.findViewById(R.id.busarrivealarm_direction);
						TextView ui_arrivalTime = (TextView) layout
								.findViewById(R.id.arriveinfo_eta);
						TextView ui_remainingTime = (TextView) layout
								.findViewById(R.id.arriveinfo_min_left);
						
						ui_stopTitle.setText(item[3] + " (#" + item[2] + ")");
						ui_routeTitle.setText(item[7]);
						ui_direction.setText(item[8]);
						
						
						String arrivalTime, remainingTime;
						
						// Under isBart, item[10] is shown as minutes to departure unless it is
						// "-2" or "-1"; other agencies always get the "ETA in" wording.
						if (TrackerAPI.getInstance().isBart()) {
							arrivalTime = "Will depart at ";
							ui_busId.setText(item[4]); // Platform Num 
							if (item[10].equals("-2")) {
								remainingTime = "LEAVING";
							} else if (item[10].equals("-1")) {
								remainingTime = "ARRIVED";
							} else {
								remainingTime = "ETD in " + item[10] + " minutes";
							}
						} else {
							arrivalTime = "Will arrive at ";
							ui_busId.setText("Bus # " + item[4]);
							remainingTime = "ETA in " + item[10] + " minutes";
						}
						
						// Appended in both branches, so the clock time is added for the "-1" and
						// "-2" values too.
						arrivalTime += TrackerAPI.getInstance().getPredictedTime(item[10]);
						
						ui_arrivalTime.setText(arrivalTime);
						ui_remainingTime.setText(remainingTime);

						ui_cancel
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										stopService(alarmIntent);
										dialog.dismiss();
									}
								});
						ui_close.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();

					}
				});

				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (TrackerAPI.getInstance().isBart()) {
							TrackerUtil.toast(ArrivalInfoRS.this, "Map is not available for BART.");
						} else {
							// Only tracks other than "s" open the vehicle map, which gets the
							// prediction, the stop's coordinates and the agency.
							if (currentRow[0].equals("s")) {
								TrackerUtil.toast(ArrivalInfoRS.this, "Map is not available for Stop track. To use the map, track by Route and Stop instead of Stop #.");
							} else {
								Intent intent = new Intent(
										ArrivalInfoRS.this,
										VehicleMap.class);
								intent.putExtra("VIEW", true); // tracking vs view
								intent.putExtra("PREDICTION", item);
								TrackerUtil.debug("item[6]:" + item[6] + " currentRow[4]: " + currentRow[4]);
								// True only when this prediction's route matches the track's
								// route, so when all routes are shown the other routes' rows pass
								// false.
								intent.putExtra("PATHAVAILABLE", item[6].equals(currentRow[4])); // path unavailable if show all routes chosen
								intent.putExtra("STOPLOCATION", new String[] {
										currentRow[8], currentRow[9] });
								intent.putExtra("AGENCY",
										new String[] { currentRow[2], currentRow[3] });
								ArrivalInfoRS.this.startActivity(intent);
							}
						}
					}
				});
				ll_predictionList.addView(view);
			}
		}
	}

	/** Main Switches ========================================================================== */

	private void getPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String scheduleRefreshRate = prefs.getString("scheduleRefreshRate",
				null);
		String numOfPredictions = prefs.getString("numOfPredictions", null);
		String alarmTriggerTime = prefs.getString("alarmTriggerTime", null);
		String timeDisplayFormat = prefs.getString("timeDisplayFormat", null);
		pref_shortenedTitle = prefs.getBoolean("shortenedTitle", false);
		// Example: "30" becomes 30000 ms, while "0" becomes 0 and is replaced by Integer.MAX_VALUE
		// below. parseInt throws NumberFormatException on a missing or non-numeric value.
		pref_refreshRate = Integer.parseInt(scheduleRefreshRate) * 1000;
		pref_refreshRate = (pref_refreshRate == 0) ? Integer.MAX_VALUE : pref_refreshRate;
		pref_numOfPredictions = Integer.parseInt(numOfPredictions);
		pref_timeDisplayFormat = Integer.parseInt(timeDisplayFormat);
	}

	/** Utilities ============================================================================== */

	private boolean isNetworkAvailable(boolean showToast) {
		// Returns false when there is no active network or it is not connected, showing the
		// no-network toast only when showToast is true.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		if (networkInfo == null || !networkInfo.isConnected()) {
			if (showToast)
				TrackerUtil.toast(this, getResources().getString(R.string.nonetwork));
			return false;
		}
		return true;
	}

}
