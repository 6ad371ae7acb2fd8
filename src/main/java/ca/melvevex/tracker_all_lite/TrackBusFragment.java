/*
 * Drives a transit-arrival screen: a chain of spinners (agency, route, direction, stop) where each
 * real selection starts an AsyncTask that fetches the next list through the TrackerAPI singleton,
 * plus a stop-number box that skips the chain. Once a stop is chosen, displaySchedule installs a
 * Handler that downloads predictions, counts one-second ticks up to the refresh preference, then
 * downloads again; the message 2 sent from many places stops those ticks. DownloadPredictions
 * fills thisStop and prd_stop, and createList turns them into rows that open a vehicle map or
 * start AlarmService. The star and shortcut buttons save the current stop through
 * MyTracksDbAdapter, which is open from onCreate to onDestroy.
 */
package ca.melvevex.tracker_all_lite;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import ca.melvevex.tracker_all_lite.mapstuff.LocationItemizedOverlay;
import ca.melvevex.tracker_all_lite.net.TrackerAPI;
import ca.melvevex.tracker_all_lite.service.AlarmService;
import ca.melvevex.tracker_all_lite.util.TrackerUtil;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TrackBusFragment extends Fragment {

	/**
	 * Set in onCreate and again in onCreateView to the host activity; used for system services,
	 * toasts, dialogs and adapters throughout.
	 */
	private Context context;

	/**
	 * Spinner contents returned by TrackerAPI; after each download, element 0 is overwritten with
	 * a prompt string, so spinner position 0 means nothing chosen and the listeners act only on
	 * position != 0.
	 */
	private String[] directionList;
	private String[] stopList;
	private String[] agencyList;
	private String[] routeList;

	private Spinner ui_direction;
	private Spinner ui_transit;
	private Spinner ui_route;
	private Spinner ui_stop;
	private EditText ui_stopNo;
	private CheckBox ui_trackAll;
	private Button ui_search;

	private ImageView ui_refresh;
	private ImageView ui_myTracks;
	private ImageView ui_createShortcut;
	private TextView ui_asOfTime;

	/**
	 * Refresh interval in milliseconds, from the scheduleRefreshRate preference times 1000; the
	 * Handler tick counter is compared against it to decide when to fetch again.
	 */
	private int pref_refreshRate;
	private int pref_numOfPredictions;
	private int pref_alarmTriggerTime;
	private int pref_timeDisplayFormat;
	private boolean pref_shortenedTitle;
	private boolean pref_locationBasedSearch;

	private ArrayAdapter<String> transitAdapter;
	private ArrayAdapter<String> routeAdapter;
	private ArrayAdapter<String> directionAdapter;
	private ArrayAdapter<String> stopAdapter;

	/**
	 * Predictions from the last DownloadPredictions run; per row, index 10 holds minutes ("-1"
	 * arrived, "-2" leaving), 4 the vehicle or platform, 6 the route shown, 8 the direction, and
	 * index 3 of the first row carries the stop title or "invalid stopId".
	 */
	private List<String[]> prd_stop;
	/**
	 * One entry per displayed row: route, formatted time, vehicle id and direction; cleared before
	 * each createList so it mirrors the rows on screen.
	 */
	private List<String[]> vidsInSchedule = new ArrayList<String[]>();
	/**
	 * Non-null only while tracking by a typed stop number; DownloadPredictions uses it to choose
	 * the stop-number query over spinner positions. Set by the search button, cleared by a stop
	 * selection and by the route, direction and stop downloads.
	 */
	private String searchBystopId;
	/**
	 * Current stop: index 1 title, 3 and 4 latitude and longitude, 5 stop id, 6 also stored with a
	 * saved track. For a stop-number search the latitude and longitude are empty strings, which is
	 * how the map buttons tell that case apart.
	 */
	private String[] thisStop;

	private LinearLayout ll_searchBox;
	private LinearLayout ll_predictionList;
	private LinearLayout ll_results;
	private LinearLayout ll_stopHeader;
	private TextView tv_unavailable;
	private TextView tv_route;
	private TextView tv_direction;
	private TextView tv_stop;
	private TextView tv_stopTitle;
	private TextView tv_stopId;

	/**
	 * The refresh timer. displaySchedule replaces it; message 0 fetches now, 1 is a one-second
	 * tick, any other value (the 2 sent across this class) drops pending ticks. Becomes a plain
	 * Handler in onPause and null in onDestroy.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Shared by all download tasks; each onPreExecute that shows a dialog stores it here and the
	 * matching onPostExecute dismisses it.
	 */
	private ProgressDialog loadingDialog;

	private MyTracksDbAdapter mDbHelper; // database adapter 
	/**
	 * Holds a short-lived My Tracks lookup; opened, read and closed within the star button handler
	 * and DownloadPredictions.onPostExecute, and closed in onDestroy if still open.
	 */
	private Cursor cursor;

	private LocationManager locationManager;
	private Location currentLocation;
	private LocationListener locationListener;
	private LocationItemizedOverlay overlayHere;
	GeoPoint currentStopPosition;

	NotificationManager mNotificationManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.trackbus_fragment, container,
				false);

		context = getActivity();

		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		ui_transit = (Spinner) view.findViewById(R.id.track_scheduleTransit);
		ll_searchBox = (LinearLayout) view
				.findViewById(R.id.track_scheduleSearchBox);
		ui_route = (Spinner) view.findViewById(R.id.track_scheduleRoute);
		ui_direction = (Spinner) view.findViewById(R.id.track_scheduleDirection);
		ui_stop = (Spinner) view.findViewById(R.id.track_scheduleStop);
		tv_unavailable = (TextView) view
				.findViewById(R.id.track_scheduleEmpty);
		tv_route = (TextView) view
				.findViewById(R.id.track_scheduleRouteLabel);
		tv_direction = (TextView) view
				.findViewById(R.id.track_scheduleDirectionLabel);
		tv_stop = (TextView) view
				.findViewById(R.id.track_scheduleStopLabel);
		ll_results = (LinearLayout) view
				.findViewById(R.id.track_scheduleResults);
		ui_trackAll = (CheckBox) view
				.findViewById(R.id.track_scheduleTrackAll);
		tv_stopTitle = (TextView) view.findViewById(R.id.track_scheduleStopTitle);
		tv_stopId = (TextView) view.findViewById(R.id.track_scheduleStopId);
		ui_asOfTime = (TextView) view.findViewById(R.id.track_scheduleAsOfTime);
		ui_stopNo = (EditText) view
				.findViewById(R.id.track_scheduleStopNoText);
		ui_search = (Button) view
				.findViewById(R.id.track_scheduleStopNoButton);

		ui_refresh = (ImageView) view
				.findViewById(R.id.trackbus_refresh);
		ui_myTracks = (ImageView) view
				.findViewById(R.id.trackbus_addmystop);
		ui_createShortcut = (ImageView) view
				.findViewById(R.id.trackbus_setas);

		ll_predictionList = (LinearLayout) view.findViewById(R.id.predictionList);
		ll_stopHeader = (LinearLayout) view.findViewById(R.id.track_scheduleStopHeader);

		// Setting search criteria
		ui_transit
				.setPrompt(getResources().getString(R.string.schedule_transit));
		ui_transit
				.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View v,
							int position, long id) {
						// A new agency invalidates everything below it: ticks stop, every lower
						// spinner and label hides, and results clear before anything is fetched.
						if (isNetworkAvailable(true)) {
							TrackerUtil.debug("Stopping timer in ui_transit.set...");
							mHandler.sendEmptyMessage(2);
							ll_searchBox.setVisibility(View.GONE);
							tv_unavailable.setVisibility(View.GONE);
							ui_route.setVisibility(View.GONE);
							tv_route.setVisibility(View.GONE);
							ui_direction.setVisibility(View.GONE);
							tv_direction.setVisibility(View.GONE);
							ui_stop.setVisibility(View.GONE);
							tv_stop.setVisibility(View.GONE);
							hideSchedule();

							// setAgencyURL points the TrackerAPI singleton at the chosen agency
							// before DownloadRoutes starts; the later TrackerAPI list and
							// prediction calls in this class take no agency argument of their own.
							if (position != 0) {
								TrackerAPI.getInstance().setAgencyURL(
										position);

								TrackerUtil
										.toast(getActivity(),
												"Predictions are based on the real-time GPS data.");
								new DownloadRoutes().execute();
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		// Agencies load once per view; DownloadAgencies installs the transit adapter and may
		// preselect an agency by location, which fires the listener above.
		new DownloadAgencies().execute();

		ui_route.setPrompt(getResources().getString(R.string.schedule_route));
		ui_route.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				if (isNetworkAvailable(true)) {
					// The search button resets this spinner to 0 while the stop-number box holds
					// text; in that one case the timer and results are left alone, so the
					// stop-number predictions just requested stay on screen.
					if (position != 0
							|| ui_stopNo.getText().length() == 0) {
						TrackerUtil.debug("Stopping timer in ui_route.set...");
						mHandler.sendEmptyMessage(2);
					}
					ui_direction.setVisibility(View.GONE);
					tv_direction.setVisibility(View.GONE);
					ui_stop.setVisibility(View.GONE);
					tv_stop.setVisibility(View.GONE);
					if (ui_stopNo.getText().length() == 0) {
						hideSchedule();
					}

					// A real route loads its directions; DownloadDirections also clears the
					// stop-number box and searchBystopId.
					if (position != 0) {
						new DownloadDirections().execute();

					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		ui_direction.setPrompt(getResources().getString(
				R.string.schedule_direction));
		ui_direction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				if (isNetworkAvailable(true)) {
					TrackerUtil.debug("Stopping timer in ui_direction.set...");
					mHandler.sendEmptyMessage(2);
					ui_stop.setVisibility(View.GONE);
					tv_stop.setVisibility(View.GONE);
					hideSchedule();
					if (position != 0) {

						// Index 2 of the selected route entry is the key handed to
						// DownloadBARTStops, which reads stations from a bundled asset instead of
						// calling DownloadStops.
						String selectedRoute = TrackerAPI.getInstance()
								.getSelectedRouteForSchedule(
										ui_route.getSelectedItemPosition())[2];
						if (TrackerAPI.getInstance().isBart()) {
							new DownloadBARTStops(selectedRoute).execute();
						} else {
							new DownloadStops().execute();
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		ui_stop.setPrompt(getResources()
				.getString(R.string.schedule_stop));
		ui_stop.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				if (isNetworkAvailable(true)) {
					TrackerUtil.debug("Stopping timer in ui_stop.set...");
					mHandler.sendEmptyMessage(2);
					hideSchedule();
					// A real stop switches to route-and-stop mode: clearing the box and
					// searchBystopId makes DownloadPredictions use spinner positions, and the
					// blocking dialog shown here is dismissed by its onPostExecute.
					if (position != 0) {

						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(ui_stopNo.getWindowToken(), 0); 
						ui_stopNo.setText("");
						searchBystopId = null;
						loadingDialog = ProgressDialog.show(
								getActivity(), null,
								"loading predictions", true, false);
						displaySchedule();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		ui_trackAll
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Toggling track-all restarts the timer at once; DownloadPredictions reads
						// the checkbox to decide whether route and direction are passed as -1
						// instead of the selected positions.
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(ui_stopNo.getWindowToken(), 0); 
						TrackerUtil.debug("Stopping timer in ui_trackAll.set...");
						mHandler.sendEmptyMessage(2);
						displaySchedule();
					}
				});

		// Add to or remove from My Tracks
		ui_myTracks.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				// A non-empty stop-number box means the results came from a stop-number search,
				// stored as track type "s"; otherwise the route-and-stop type "sr" is used.
				final boolean isByStopId;

				if (ui_stopNo.getText().length() > 0) {
					isByStopId = true;
				}
				else {
					isByStopId = false;
				}

				cursor = null;

				if (!isByStopId) {
					cursor = mDbHelper.fetchStop("sr", "MYTRACK", thisStop[5]);
					TrackerUtil.debug("1 is cursor null? " + (cursor == null));

				}
				else {
					cursor = mDbHelper.fetchStop("s", "MYTRACK", thisStop[5]);
				}

				boolean stopExists = false;

				// Reading _id doubles as an existence test: any exception, such as from a cursor
				// with no row, leaves stopExists false and the star acts as add.
				try {
					cursor.getString(cursor
							.getColumnIndexOrThrow("_id"));
					stopExists = true;
				}
				catch (Exception e) {
				}

				TrackerUtil.debug("2 is cursor null? " + (cursor == null));	


				TrackerUtil.debug("DB: stopId(thisStop[5]) : " + thisStop[5] + " stopExists: " + stopExists);
				TrackerUtil.debug("DB: stopTitle : " + thisStop[1] + " stopLat: " + thisStop[3] + " stopLon: " + thisStop[4]);

				if (!stopExists) {
					// Lite version allows at most 4 tracks in My Tracks
					Cursor c = mDbHelper.fetchAllTracks();
					// Adding is refused when the saved tracks number exactly four; both cursors
					// are closed here because the early return skips the close at the end of the
					// handler.
					if(c.getCount() == 4) {
						TrackerUtil.toast(context, "You can't add more than 4 tracks in Lite version.");
						c.close();
						cursor.close();
						cursor = null;
						return;
					}
					else {
						
						c.close();

						final TrackerAPI api = TrackerAPI.getInstance();

						FrameLayout fl = new FrameLayout(context);
						final EditText input = new EditText(context);
						fl.addView(input, new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));

						// The hint suggests route name index 0 plus " @ " plus the stop title, or
						// only the stop title for a stop-number track.
						if (!isByStopId) {
							input.setHint(api.getSelectedRouteForSchedule(ui_route.getSelectedItemPosition())[0]
									+ " @ " + thisStop[1]);
						}
						else {
							input.setHint(thisStop[1]);
						}

						AlertDialog.Builder confirmAddTrack = new AlertDialog.Builder(context);
						confirmAddTrack
						.setCancelable(false)
						.setView(fl)
						.setTitle("Add My Track")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// An empty input stores no alias (null) rather than the hint shown
								// in the box.
								String alias = null;

								if (input.getText().toString().length() == 0) {
									alias = null;
								}
								else {
									alias = input.getText().toString();
								}

								long id;
								// Route-and-stop tracks store the agency, route entry and stop
								// coordinates; stop-number tracks store an empty route pair and
								// empty coordinates since only the id and title are known.
								if (!isByStopId) {
									id = mDbHelper.createVehicleTrack("sr", "MYTRACK", alias, 
											api.getAgency(ui_transit.getSelectedItemPosition()), 
											api.getSelectedRouteForSchedule(ui_route.getSelectedItemPosition()),
											thisStop[5],
											thisStop[1],
											thisStop[3],
											thisStop[4],
											thisStop[6]
											);
								}
								else {
									id = mDbHelper.createVehicleTrack("s", "MYTRACK", alias, 
											api.getAgency(ui_transit.getSelectedItemPosition()), 
											new String[] {"", ""},
											thisStop[5],
											thisStop[1],
											"",
											"",
											""
											);
								}

								// A row id above zero counts as success and fills the star; any
								// other value leaves the star as it was.
								if(id > 0) {
									TrackerUtil.debug("DB: rowId of new stopId " + thisStop[5] + " is " + id);
									TrackerUtil.toast(context, getResources().getString(R.string.schedule_busstop_added_successfully));
									ui_myTracks.setImageResource(R.drawable.ic_star_filled);
								}

								else {
									TrackerUtil.toast(context, "ERROR: This stop is not added to My Tracks");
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
						confirmAddTrack.show();
					}

				}
				else {
					// rowId is read now because the cursor is closed at the end of this handler,
					// before the user answers the dialog; show does not wait for an answer.
					final Long rowId = cursor.getLong(cursor
							.getColumnIndexOrThrow("_id"));

					AlertDialog.Builder confirmDelete = new AlertDialog.Builder(
							context);
					confirmDelete
					.setMessage(
							"Do you want to remove this track from My Tracks?")
							.setCancelable(false)
							.setTitle("Delete My Track")
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
									TrackerUtil.debug("DB: (to be deleted) rowId of stopId " + thisStop[5] + " is " + id);
									if(mDbHelper.deleteTrack(rowId)) {
										TrackerUtil.toast(getActivity(), 
												"This track is successfully removed from My Tracks");	
										TrackerUtil.debug("Removed this stop from db");
									}
									else
										TrackerUtil.toast(context, "ERROR: Failed to delete this stop from db");

									// The star is emptied after the Yes answer whether or not the
									// delete succeeded.
									ui_myTracks.setImageResource(R.drawable.ic_star_unfilled);
								}
							})
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
					confirmDelete.show();

				}
				// Both the add and delete paths reach here right after show returns, so the cursor
				// is closed while the dialog is still open.
				cursor.close(); // Close a cursor
				cursor = null;
			}
		});

		ui_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TrackerUtil.toast(context, "Predictions will be refreshed every 30 seconds.");
			}
		});

		ui_createShortcut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mirrors the star button, but the same track row is saved under "SHORTCUT"
				// instead of "MYTRACK" and then offered to the launcher.
				final TrackerAPI api = TrackerAPI.getInstance();

				final boolean isByStopId;

				if (ui_stopNo.getText().length() > 0) {
					isByStopId = true;
				}
				else {
					isByStopId = false;
				}

				FrameLayout fl = new FrameLayout(context);
				final EditText input = new EditText(context);
				String hint = null;

				if (isByStopId) {
					hint = thisStop[1];
				}
				else {
					hint = api.getSelectedRouteForSchedule(ui_route.getSelectedItemPosition())[0] + " @ " + thisStop[1];
				}
				fl.addView(input, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

				input.setHint(hint);
				final String finalHint = hint;

				AlertDialog.Builder confirmShortcut = new AlertDialog.Builder(context);
				confirmShortcut
				.setCancelable(false)
				.setView(fl)
				.setTitle("Create a Shortcut ")
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {

						String alias = null;

						// Unlike My Tracks, an empty name falls back to the hint, so the launcher
						// label is the suggested route and stop text.
						if (input.getText().toString().length() == 0) {
							alias = finalHint;
						}
						else {
							alias = input.getText().toString();
						}

						long id;

						if (!isByStopId) {
							id = mDbHelper.createVehicleTrack("sr", "SHORTCUT", alias, 
									api.getAgency(ui_transit.getSelectedItemPosition()), 
									api.getSelectedRouteForSchedule(ui_route.getSelectedItemPosition()),
									thisStop[5],
									thisStop[1],
									thisStop[3],
									thisStop[4],
									thisStop[6]
									);
						}
						else {
							id = mDbHelper.createVehicleTrack("s", "SHORTCUT", alias, 
									api.getAgency(ui_transit.getSelectedItemPosition()), 
									new String[] {"", ""},
									thisStop[5],
									thisStop[1],
									"",
									"",
									""
									);
						}

						if(id > 0) {
							// The intent a tap on the shortcut sends: it targets ArrivalInfoRS in
							// this package and carries BUNDLETYPE, TRACKTYPE and STOPID extras
							// that match the row just saved.
							Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
							shortcutIntent.putExtra("BUNDLETYPE","SHORTCUT");
							shortcutIntent.putExtra("TRACKTYPE", (isByStopId ? "s" : "sr"));
							shortcutIntent.putExtra("STOPID", thisStop[5]);
							shortcutIntent.setComponent(new ComponentName(getActivity().getPackageName(), ArrivalInfoRS.class.getName()));
							shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							// Ask the launcher to install the shortcut via a broadcast
							Intent putShortCutIntent = new Intent();
							putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
							putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, alias);
							Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher);
							putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
							// "duplicate" false asks the launcher not to place a second icon with
							// the same name and intent.
							putShortCutIntent.putExtra("duplicate", false);
							putShortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
							getActivity().sendBroadcast(putShortCutIntent);

							TrackerUtil.toast(context, "Shortcut is successfully created");
						}

						else {
							TrackerUtil.toast(context, "ERROR: This stop is not added to My Tracks");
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

		ui_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(ui_stopNo.getWindowToken(), 0); 

				// Blank or whitespace-only input gets only a toast; otherwise ticks stop, the
				// route spinner returns to its prompt and the lower spinners hide before
				// predictions for the typed number load.
				searchBystopId = ui_stopNo.getText().toString();
				if (searchBystopId.trim().length() == 0) {
					TrackerUtil.toast(context,
							"Enter a stop number!");
				} else {
					TrackerUtil.debug("Stopping timer in ui_search.set...");
					mHandler.sendEmptyMessage(2);
					ui_route.setSelection(0);
					ui_direction.setVisibility(View.GONE);
					tv_direction.setVisibility(View.GONE);
					ui_stop.setVisibility(View.GONE);
					tv_stop.setVisibility(View.GONE);
					hideSchedule();
					loadingDialog = ProgressDialog.show(getActivity(),
							null, "loading predictions", true, false);
					displaySchedule();
				}
			}
		});




		return view;

	}

	/**
	 * Linear search returning the index of the first element equal to keyword, or -1 when none
	 * matches; an empty array also gives -1.
	 */
	private int indexInArray(String[] array, String keyword) {
		int index = -1;
		for (int i = 0; i < array.length; i++) {
			if (keyword.equals(array[i])) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Reads a last known location from the best enabled provider, falling back to the network
	 * provider when none is enabled, and asks TrackerAPI for an agency entry whose index 1 is
	 * matched against the agency names.
	 */
	private String[] getLocationBasedTransit() {
		// Get Location Based Transit
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		String provider = locationManager.getBestProvider(new Criteria(),
				true);
		if (provider == null) {
			provider = LocationManager.NETWORK_PROVIDER;
		}

		// Only this last-known fix feeds the lookup; it may be null when the provider has no fix.
		// MyLocationListener does not store new fixes, so the updates requested below leave
		// currentLocation unchanged.
		currentLocation = locationManager.getLastKnownLocation(provider);

		// Each time agencies load, the listener of the load before is replaced.
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		locationListener = new MyLocationListener();
		// This requests updates every 10 s or 100 m.
		locationManager.requestLocationUpdates(provider, 10000, 100,
				locationListener);

		return TrackerAPI.getInstance()
				.getLocationBasedTransit(currentLocation);
	}

	/**
	 * Sends the stop message to the current Handler; pending ticks are dropped, but because
	 * mHandler is not replaced, a DownloadPredictions still running sends 1 to it on completion.
	 */
	public void stopTimer() {
		TrackerUtil.debug("stopTimer(): TrackBusFragment paused.");
		TrackerUtil.debug("Stopping timer in stopTimer()");
		mHandler.sendEmptyMessage(2);

	}

	/**
	 * Restarts only when the stop header is visible, that is, a schedule was showing;
	 * displaySchedule fetches at once and then ticks again.
	 */
	public void resumeTimer() {
		if (ll_stopHeader.getVisibility() == View.VISIBLE) {
			TrackerUtil.debug("resumeTrimer(): TrackBusFragment resumed. "
					+ "Timer triggered.");
			displaySchedule();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Default values are written first so getPreferences finds a string for each key;
		// Integer.parseInt would throw on a null.
		PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
		getPreferences();
		// Called here only for its toast; the result is not used.
		isNetworkAvailable(true);
		// Returning with results shown starts a fresh timer and an immediate fetch, since onPause
		// left only an idle Handler.
		if (ll_stopHeader.getVisibility() == View.VISIBLE) {
			TrackerUtil.debug("onResume(): TrackBusFragment resumed. "
					+ "Timer triggered.");
			displaySchedule();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		TrackerUtil.debug("onPause(): TrackBusFragment paused.");
		TrackerUtil.debug("Stopping timer in onPause()");
		mHandler.sendEmptyMessage(2);
		// Idle until onResume: a download still running must not start the ticks again.
		mHandler = new Handler();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The listener belongs to this view's agency load; the next view registers its own.
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// enableDefaults turns on the platform's default StrictMode thread and VM checks, which
		// log violations.
		StrictMode.enableDefaults();
		context = getActivity();

		// The database adapter is opened here and closed in onDestroy, so it outlives view
		// recreation; the star and shortcut handlers and DownloadPredictions all use it.
		mDbHelper = new MyTracksDbAdapter(context);
		mDbHelper.open();
	}

	@Override
	public void onStop() {
		super.onStop();
		TrackerUtil.debug("mHandler called from onStop - msg 2");
		TrackerUtil.debug("Stopping timer in onStop()");
		// Stops pending ticks only; unlike onPause it keeps the same Handler.
		mHandler.sendEmptyMessage(2);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler = null;
		mDbHelper.close();
		mDbHelper = null;
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}

		// Stops any AlarmService started from a row's alarm button; stopService returns whether
		// the service was running, which the debug line logs.
		Intent alarmIntent = new Intent(context,
				AlarmService.class);
		TrackerUtil.debug("Service name: " + context.stopService(alarmIntent));
	}

	// Hide the results and the prediction list
	private void hideSchedule() {
		TrackerUtil.debug("Hiding Schedule");
		ll_results.setVisibility(LinearLayout.GONE);
		// Unchecking track-all means the next fetch after a new selection is made for the selected
		// route only.
		ui_trackAll.setChecked(false);
		ll_predictionList.setVisibility(LinearLayout.GONE);
		ll_predictionList.removeAllViewsInLayout();	
	}

	/**
	 * Installs a new timer Handler whose value counter belongs to that instance, then sends 0 for
	 * an immediate fetch. Example with a 30 s preference: after a fetch completes, each 1 arrives
	 * a second apart and adds 1000 until value equals 30000, which sends 0 and starts the next
	 * fetch.
	 */
	private void displaySchedule() {

		mHandler = new Handler() {
			private int value = 0;

			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					TrackerUtil.debug("msg.what=0, Retrieving predictions.");
					new DownloadPredictions().execute();
					// The counter restarts at every fetch; ticking resumes only when
					// DownloadPredictions.onPostExecute sends 1 to this same Handler.
					value = 0; // reset timer to zero	  			
				} else if (msg.what == 1) {
					// With refresh off, pref_refreshRate is Integer.MAX_VALUE, an odd number;
					// value only ever changes by 1000 in int arithmetic and so stays even, never
					// matching it, so ticks continue but no fetch is sent.
					if (value != pref_refreshRate) {
						value += 1000;
						TrackerUtil.debug("msg.what=1, " + value / 1000
								+ "s elapsed.");
						TrackerUtil.debug("mHandler called from handler at timeelapse - msg 1");
						sendEmptyMessageDelayed(1, 1000);
					} else {
						TrackerUtil.debug("msg.what=1, value=" + value
								/ 1000 + "=" + pref_refreshRate);
						TrackerUtil.debug("mHandler called from handler at match- msg 0");
						sendEmptyMessage(0);
					}
				} else {

					// Handles message 2: removing queued ticks ends the chain, while a fetch
					// already running is not cancelled.
					removeMessages(1);
					TrackerUtil.debug("Timer Stopped");
				}
			}
		};

		TrackerUtil.debug("mHandler called from displaySchedule() - msg 1");
		mHandler.sendEmptyMessage(0);
	}

	private void createList(List<String[]> items, String message) {

		ll_predictionList.removeAllViews();

		if (items.size() == 0 || message != null) {

			// Show the given message, or a "no buses" / "no network" notice

			TextView empty = new TextView(context);
			empty.setBackgroundColor(Color.WHITE);
			empty.setLayoutParams(new
					TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
							60));

			// Among the empty outcomes, the stop header stays visible only for "No buses
			// available", where the network is up and no message was given.
			if (message != null) {

				ll_stopHeader.setVisibility(LinearLayout.GONE);
				empty.setText(message);
			}
			else if (isNetworkAvailable(false)) {
				ll_stopHeader.setVisibility(LinearLayout.VISIBLE);
				empty.setText("No buses available. Try later.");
			}
			else {
				ll_stopHeader.setVisibility(LinearLayout.GONE);
				empty.setText("Unable to access the network. Try later.");
			}
			empty.setGravity(Gravity.CENTER);

			ll_predictionList.addView(empty);
		}
		else {
			ll_stopHeader.setVisibility(LinearLayout.VISIBLE);
			for (final String[] item : items) {

				LayoutInflater vi = (LayoutInflater) context. getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = vi.inflate(R.layout.trackbus_item, null);

				TextView route = (TextView) view.findViewById(R.id.route);
				TextView timer = (TextView) view.findViewById(R.id.timer);
				TextView busId = (TextView) view.findViewById(R.id.vehicleId);
				TextView direction = (TextView) view.findViewById(R.id.dir);

				ImageView viewRouteMap = (ImageView) view.findViewById(R.id.trackbus_viewroutemap);
				ImageView setAlarm = (ImageView) view.findViewById(R.id.trackbus_setalarm);

				if (route != null) {
					route.setText(item[6]);
				}

				if (timer != null) {
					String time;
					// "-2" and "-1" are checked first so leaving and arrived rows ignore the time
					// format; rows with "D" in index 1 read as departures, all others as plain
					// times.
					if (item[10].equals("-2")) {
						time = "LEAVING";
					} else if (item[10].equals("-1")) {
						time = "ARRIVED";
					} else if ("D".equals(item[1])) {
						time = "Departs ";
						String temp;
						// pref_timeDisplayFormat 0 shows remaining time, 1 the predicted clock
						// time, and any other value both as clock time followed by remaining time
						// in brackets.
						if (pref_timeDisplayFormat == 0) {
							temp = "in " + TrackerAPI.getInstance()
									.getRemainingTime(item[10],
											true, false, false);
						} else if (pref_timeDisplayFormat == 1) {
							temp = "at " + TrackerAPI.getInstance()
									.getPredictedTime(item[10]);
						} else {
							temp = "at "
									+ TrackerAPI
									.getInstance()
									.getPredictedTime(
											item[10])
											+ " ("
											+ TrackerAPI
											.getInstance()
											.getRemainingTime(
													item[10],
													true,
													true,
													false) + ")";
						}
						// A departure whose remaining-time text contains "ARRIVED" is shown as
						// "Departs NOW" rather than with that text appended.
						if (temp.contains("ARRIVED")) {
							time += "NOW";
						} else {
							time += temp;
						}
					} else {
						if (pref_timeDisplayFormat == 0) {
							time = TrackerAPI.getInstance()
									.getRemainingTime(item[10],
											true, false, true);
						} else if (pref_timeDisplayFormat == 1) {
							time = TrackerAPI.getInstance()
									.getPredictedTime(item[10]);
						} else {
							time = TrackerAPI.getInstance()
									.getPredictedTime(item[10])
									+ " ("
									+ TrackerAPI
									.getInstance()
									.getRemainingTime(
											item[10],
											true,
											true,
											false) + ")";
						}

					}
					timer.setText(time);
				}

				if (busId != null) {
					// Values that already name a platform are shown as given; all others are
					// prefixed as bus numbers.
					if (item[4].contains("Platform")) {
						busId.setText(item[4]);
					}
					else {
						busId.setText("Bus# " + item[4]);
					}

					TrackerUtil.debug("size of bus id is " + vidsInSchedule.size());
				}

				if (direction != null) {
					// A direction containing "bound" is replaced by the text in index 9; any other
					// is shown as a destination, "To " plus the text.
					direction.setText((item[8].contains("bound") ? item[9]
							: "To " + item[8]));
				}

				// The stored time follows the same format choice as the row, but without the
				// leaving, arrived or departure wording applied above.
				vidsInSchedule.add(new String[] {
						item[6],
						(pref_timeDisplayFormat == 0 ? TrackerAPI
								.getInstance().getRemainingTime(
										item[10], true, false, true)
										: pref_timeDisplayFormat == 1 ? TrackerAPI
												.getInstance().getPredictedTime(
														item[10])
														: TrackerAPI.getInstance()
														.getPredictedTime(item[10])
														+ " ("
														+ TrackerAPI.getInstance()
														.getRemainingTime(
																item[10], true,
																true, false) + ")"),
																item[4], item[8] });

				// Empty latitude or longitude in thisStop marks a stop-number search, whose
				// thisStop DownloadPredictions builds without coordinates; for route-and-stop
				// tracks performClick runs the row listener below.
				viewRouteMap.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						//Map is not available for BART
						if (TrackerAPI.getInstance().isBart()) {
							TrackerUtil.toast(context, "Map is not available for BART.");
						}
						// Map is not available for Stop Track
						else if (thisStop[3].equals("") || thisStop[4].equals("")) {
							TrackerUtil.toast(context, "Map is not available for Stop track. To use the map, track by Route and Stop instead of Stop #.");
						}
						// A route and stop track opens the same vehicle map as a tap on the row.
						else {
							view.performClick();
						}
					}
				});


				setAlarm.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The whole prediction row goes to AlarmService as an extra and the
						// service is started before the popup appears; Cancel stops the service,
						// Close only dismisses the popup.
						final Intent alarmIntent = new Intent(context,
								AlarmService.class);
						alarmIntent.putExtra("prediction_item", item);

						TrackerUtil.debug("Service name: " + context.startService(alarmIntent));

						LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(R.layout.alarm_popup,
								(ViewGroup) getActivity().findViewById(R.id.popup_menu_root));

						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setView(layout);
						final AlertDialog alertDialog = builder.create();

						Button ui_cancel = (Button) layout
								.findViewById(R.id.busarrivealarm_cancelalarm_button);
						Button ui_close = (Button) layout
								.findViewById(R.id.busarrivealarm_close_button);

						TextView ui_stopTitle = (TextView) layout.findViewById(R.id.busarrivealarm_stationname);
						TextView ui_routeTitle = (TextView) layout.findViewById(R.id.busarrivealarm_busnumber);
						TextView ui_busId = (TextView) layout.findViewById(R.id.busarrivealarm_bustype);
						TextView ui_direction = (TextView) layout.findViewById(R.id.busarrivealarm_direction);

						TextView ui_arrivalTime = (TextView) layout.findViewById(R.id.arriveinfo_eta);
						TextView ui_remainingTime = (TextView) layout.findViewById(R.id.arriveinfo_min_left);

						ui_stopTitle.setText(item[3] + " (#" + item[2] + ")");
						ui_routeTitle.setText(item[7]);
						ui_direction.setText(item[8]);

						final String arrivalTime, time;
						// BART rows use departure wording and show index 4 as given; others use
						// arrival wording with a bus prefix. Index 10 appears as minutes in the
						// countdown line and goes to getPredictedTime for the clock time.
						if (TrackerAPI.getInstance().isBart()) {
							arrivalTime = "Will depart at ";
							ui_busId.setText(item[4]);

							if (item[10].equals("-2")) {
								time = "LEAVING";
							} else if (item[10].equals("-1")) {
								time = "ARRIVED";
							} else {
								time = "ETD in " + item[10] + " minutes";
							}
						}
						else {
							arrivalTime = "Will arrive at ";
							ui_busId.setText("Bus # " + item[4]);
							time = "ETA in " + item[10] + " minutes";
						}

						ui_arrivalTime.setText(arrivalTime + TrackerAPI.getInstance()
								.getPredictedTime(item[10]));
						ui_remainingTime.setText(time);

						ui_cancel.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								//Stop alarm service
								context.stopService(alarmIntent);
								alertDialog.dismiss();
							}
						});

						ui_close.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								alertDialog.dismiss();
							}
						});

						alertDialog.show();

					}
				});// End setAlarm Listener

				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Map is not available for BART
						if (TrackerAPI.getInstance().isBart()) {
							TrackerUtil.toast(context, "Map is not available for BART.");
						}
						else if (thisStop[3].equals("") || thisStop[4].equals("")) {
							TrackerUtil.toast(context, "Map is not available for Stop track. To use the map, track by Route and Stop instead of Stop #.");
						}
						else {
							Intent intent = new Intent(context,
									VehicleMap.class);
							intent.putExtra("VIEW", true);
							intent.putExtra("PREDICTION", item);
							TrackerUtil.debug("item[6]:" + item[6] + " selectedRoute: " + TrackerAPI.getInstance().getSelectedRouteForSchedule(ui_route.getSelectedItemPosition())[0]);
							// PATHAVAILABLE is true only when the row's route equals name index 0
							// of the selected route entry, so rows of other routes listed under
							// track-all pass false.
							intent.putExtra("PATHAVAILABLE", item[6].equals(TrackerAPI
									.getInstance()
									.getSelectedRouteForSchedule(
											ui_route.getSelectedItemPosition())[0]));
							// STOPLOCATION carries thisStop's latitude and longitude strings;
							// AGENCY carries the first two fields of the selected agency entry.
							intent.putExtra("STOPLOCATION",
									new String[] { thisStop[3], thisStop[4] });

							String[] agency = new String[] {
									TrackerAPI.getInstance().getAgency(ui_transit.getSelectedItemPosition())[0],
									TrackerAPI.getInstance().getAgency(ui_transit.getSelectedItemPosition())[1] };

							intent.putExtra("AGENCY", agency);

							startActivity(intent);
						}
					}
				});

				TrackerUtil.debug("-- bus id " + item[4] + " is added to the list");
				ll_predictionList.addView(view);
				TrackerUtil.debug("ll_prediction children count" + ll_predictionList.getChildCount());

			} // End For Loop
		}
	}

	/**
	 * Reads settings stored as strings and converts them; for example scheduleRefreshRate "30"
	 * gives 30000 ms, thirty one-second ticks between fetches, while "0" is mapped to
	 * Integer.MAX_VALUE so automatic refresh never fires.
	 */
	private void getPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String scheduleRefreshRate = prefs.getString("scheduleRefreshRate",
				null);
		String numOfPredictions = prefs.getString("numOfPredictions", null);
		String alarmTriggerTime = prefs.getString("alarmTriggerTime", null);
		String timeDisplayFormat = prefs.getString("timeDisplayFormat", null);
		pref_shortenedTitle = prefs.getBoolean("shortenedTitle", false);
		// Location-based agency preselection defaults to on when the key is absent.
		pref_locationBasedSearch = prefs.getBoolean("locationBasedTransit", true);

		pref_refreshRate = Integer.parseInt(scheduleRefreshRate) * 1000;
		if (pref_refreshRate == 0) {
			pref_refreshRate = Integer.MAX_VALUE;
		}
		pref_numOfPredictions = Integer.parseInt(numOfPredictions);
		pref_timeDisplayFormat = Integer.parseInt(timeDisplayFormat);
	}

	/**
	 * Returns true only when an active network exists and reports connected; a null NetworkInfo,
	 * meaning no active network, counts as offline. showToast false lets createList test without a
	 * toast.
	 */
	private boolean isNetworkAvailable(boolean showToast) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean connAvailable = false;
		if (info == null || !info.isConnected()) {
			if (showToast)
				TrackerUtil.toast(context, getResources().getString(R.string.nonetwork));
			connAvailable = false;
		} else {
			connAvailable = true;
		}
		return connAvailable;
	}

	/**
	 * Only logs provider and status changes; onLocationChanged is empty, so new fixes are not
	 * stored anywhere.
	 */
	private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onProviderDisabled(String provider) {
			TrackerUtil.debug("GPS disabled : " + provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			TrackerUtil.debug("GPS Enabled : " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			TrackerUtil.debug("onStatusChanged : " + provider + " & status = "
					+ status);
		}

	} // End MyLocationListener

	private class DownloadAgencies extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			getActivity().setProgressBarIndeterminateVisibility(true);
			loadingDialog = ProgressDialog.show(getActivity(), null,
					"loading agencies", true, false);
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			// Runs off the UI thread; the Integer result is unused, so the list reaches
			// onPostExecute through the agencyList field.
			agencyList = TrackerAPI.getInstance().getAgenciesForSchedule();
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The fragment has left its activity (Back, rotation) while this loaded.
			if (getActivity() == null) return;
			getActivity().setProgressBarIndeterminateVisibility(
					false);
			loadingDialog.dismiss();

			if (agencyList != null && agencyList.length != 0) {

				// Index 0 becomes the transit prompt, which the transit listener skips.
				agencyList[0] = getResources().getString(R.string.schedule_spinner_transit);

				transitAdapter = new ArrayAdapter<String>(context,
						android.R.layout.simple_spinner_item, agencyList);
				transitAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				ui_transit
				.setAdapter(transitAdapter);

				// The location lookup and listener registration happen whenever agencies load,
				// even with the preference off; only the preselection depends on it, and a
				// preselection fires the transit listener, which loads routes.
				String[] locationBasedTransit = getLocationBasedTransit();

				if (pref_locationBasedSearch) {
					ui_transit.setSelection(indexInArray(agencyList,
							locationBasedTransit[1]));
				}
			}
			else {
				TrackerUtil.toast(context,
						"Agency list is unavailable.");
			}

		}
	} // End DownloadAgencies

	private class DownloadRoutes extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {

			// Show progress bar while downloading routes
			getActivity().setProgressBarIndeterminateVisibility(true);
			loadingDialog = ProgressDialog.show(getActivity(), null,
					"loading routes", true, false);
			// Routes for a new agency discard the stop-number entry and the direction and stop
			// lists of the previous choice.
			ui_stopNo.setText("");
			searchBystopId = null;
			directionList = null;
			stopList = null;
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			routeList = TrackerAPI.getInstance().getRoutesForSchedule();
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The fragment has left its activity (Back, rotation) while this loaded.
			if (getActivity() == null) return;
			getActivity().setProgressBarIndeterminateVisibility(
					false);
			loadingDialog.dismiss();
			if (routeList != null && routeList.length != 0) {
				routeList[0] = getResources().getString(R.string.schedule_spinner_route);
				routeAdapter = new ArrayAdapter<String>(context,
						android.R.layout.simple_spinner_item, routeList);
				routeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				ui_route.setAdapter(routeAdapter);

				// The stop-number search box is shown only for non-BART agencies.
				if (!TrackerAPI.getInstance().isBart()) {
					ll_searchBox.setVisibility(View.VISIBLE);
				}
				ui_route.setVisibility(View.VISIBLE);
				tv_route.setVisibility(View.VISIBLE);
			}
			else {

				TrackerUtil.toast(context,
						"Route list is unavailable.");
				// tv_unavailable is the shared notice for an empty route, direction or stop list.
				tv_unavailable.setVisibility(View.VISIBLE);
			}
		}
	} // End DownloadRoutes

	private class DownloadDirections extends
	AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {

			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(ui_stopNo.getWindowToken(), 0); 
			ui_stopNo.setText("");
			searchBystopId = null;

			// Show progress bar while downloading directions
			getActivity().setProgressBarIndeterminateVisibility(true);
			loadingDialog = ProgressDialog.show(getActivity(), null,
					"loading directions", true, false);

			stopList = null;
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {

			// Directions are requested for the route position read here; the stop-number box was
			// cleared in onPreExecute so the next prediction fetch uses spinner positions.
			directionList = TrackerAPI.getInstance()
					.getDirectionsForSchedule(
							ui_route.getSelectedItemPosition());

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The fragment has left its activity (Back, rotation) while this loaded.
			if (getActivity() == null) return;

			getActivity().setProgressBarIndeterminateVisibility(
					false);
			loadingDialog.dismiss();

			if (directionList != null && directionList.length != 0) {

				directionList[0] = getResources().getString(R.string.schedule_spinner_bound);

				directionAdapter = new ArrayAdapter<String>(context,
						android.R.layout.simple_spinner_item, directionList);
				directionAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				ui_direction.setAdapter(directionAdapter);
				ui_direction.setVisibility(View.VISIBLE);
				tv_direction.setVisibility(View.VISIBLE);
			}
			else {
				TrackerUtil.toast(context,
						"Direction list is unavailable.");
				tv_unavailable.setVisibility(View.VISIBLE);
			}
		}
	} // End DownloadDirections

	private class DownloadStops extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {

			// If ui_stopNo has text, user is tracking by "search by stop #"
			// instead of "route" / "direction" / "stop".

			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(ui_stopNo.getWindowToken(), 0); 
			ui_stopNo.setText("");
			searchBystopId = null;


			// Show progress bar while downloading stops
			getActivity().setProgressBarIndeterminateVisibility(true);
			loadingDialog = ProgressDialog.show(getActivity(), null,
					"loading stops", true, false);
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {

			// Stops are requested with both the route and the direction positions.
			stopList = TrackerAPI.getInstance().getStopsForSchedule(
					ui_route.getSelectedItemPosition(),
					ui_direction.getSelectedItemPosition());
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The fragment has left its activity (Back, rotation) while this loaded.
			if (getActivity() == null) return;

			getActivity().setProgressBarIndeterminateVisibility(
					false);
			loadingDialog.dismiss();

			if (stopList != null && stopList.length != 0) {

				stopList[0] = getResources().getString(R.string.schedule_spinner_stop);

				// The label is set back to "STOP" because DownloadBARTStops renames the same view
				// to "STATION".
				tv_stop.setText("STOP");
				stopAdapter = new ArrayAdapter<String>(context,
						android.R.layout.simple_spinner_item, stopList);
				stopAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				ui_stop.setAdapter(stopAdapter);
				ui_stop.setVisibility(View.VISIBLE);
				tv_stop.setVisibility(View.VISIBLE);
			}
			else {
				TrackerUtil.toast(context,
						"Stop list is unavailable.");
				tv_unavailable.setVisibility(View.VISIBLE);
			}
		}
	} // End DownloadStops

	private class DownloadBARTStops extends
	AsyncTask<Integer, Integer, Integer> {

		private String route;

		/**
		 * Keeps the BART route key, index 2 of the selected route entry, for use in
		 * doInBackground.
		 */
		DownloadBARTStops(String route) {
			super();
			this.route = route;
		}

		@Override
		protected void onPreExecute() {

			// Show progress bar while downloading stops
			getActivity().setProgressBarIndeterminateVisibility(true);
			loadingDialog = ProgressDialog.show(getActivity(), null,
					"loading stops", true, false);
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			InputStream bartStn;
			try {
				// The bundled station file is parsed into TrackerAPI before the route's stations
				// are asked for; an IOException leaves stopList null, which onPostExecute reports
				// as unavailable.
				bartStn = getResources().getAssets().open("bartstn.xml");
				TrackerAPI.getInstance().getBartDetailedStops(bartStn);
				stopList = TrackerAPI.getInstance()
						.getBartStopsForSchedule(route);
			} catch (IOException e) {
				stopList = null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The fragment has left its activity (Back, rotation) while this loaded.
			if (getActivity() == null) return;

			getActivity().setProgressBarIndeterminateVisibility(
					false);
			loadingDialog.dismiss();

			if (stopList != null && stopList.length != 0) {

				// The placeholder here is a fixed "STATION" rather than a resource string.
				stopList[0] = "STATION";

				tv_stop.setText("STATION");
				stopAdapter = new ArrayAdapter<String>(context,
						android.R.layout.simple_spinner_item, stopList);
				stopAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				ui_stop.setAdapter(stopAdapter);
				ui_stop.setVisibility(View.VISIBLE);
				tv_stop.setVisibility(View.VISIBLE);
			}
			else {
				TrackerUtil.toast(context,
						"Stop list is unavailable.");
			}
		}
	} // End DownloadBARTStops

	private class DownloadPredictions extends
	AsyncTask<Integer, Integer, Integer> {
		/**
		 * Set in doInBackground only for a rejected stop number; createList then shows it in place
		 * of rows and hides the stop header.
		 */
		private String message;
		// The timer that started this download.
		private final Handler timer = mHandler;

		@Override
		protected void onPreExecute() {
			message = null;

			ui_refresh.setEnabled(false);
			ui_refresh.setClickable(false);
			ui_trackAll.setEnabled(false);
			ui_trackAll.setClickable(false);

			ui_asOfTime
			.setText(getResources()
					.getString(R.string.schedule_loadingpredictions));
			getActivity().setProgressBarIndeterminateVisibility(true);

			// Track-all is offered only for route-and-stop tracking outside BART.
			if (searchBystopId == null && !TrackerAPI.getInstance().isBart()) {
				ui_trackAll.setVisibility(View.VISIBLE);
			}
			else {
				ui_trackAll.setVisibility(View.GONE);
			}
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			// Three cases: route-and-stop with track-all (non-BART passes -1 for route and
			// direction), route-and-stop without it, and a typed stop number; BART uses the
			// spinner positions in every case, and the first two read thisStop from
			// getStopInquiry.
			if (searchBystopId == null) {
				if (ui_trackAll.isChecked()) {
					if (TrackerAPI.getInstance().isBart()) {
						prd_stop = TrackerAPI
								.getInstance().getBartPredictionsForSchedule(
										ui_stop.getSelectedItemPosition(),
										ui_direction.getSelectedItemPosition(),
										pref_numOfPredictions);
					} else {
						prd_stop = TrackerAPI
								.getInstance().getPredictionsForSchedule(-1,
										-1,
										ui_stop.getSelectedItemPosition(),
										pref_numOfPredictions);
					}
					thisStop = TrackerAPI.getInstance().getStopInquiry(
							ui_stop.getSelectedItemPosition());
				} else {
					if (TrackerAPI.getInstance().isBart()) {
						prd_stop = TrackerAPI
								.getInstance().getBartPredictionsForSchedule(
										ui_stop.getSelectedItemPosition(),
										ui_direction.getSelectedItemPosition(),
										pref_numOfPredictions);
					} else {
						prd_stop = TrackerAPI
								.getInstance().getPredictionsForSchedule(
										ui_route.getSelectedItemPosition(),
										ui_direction.getSelectedItemPosition(),
										ui_stop.getSelectedItemPosition(),
										pref_numOfPredictions);
					}
					thisStop = TrackerAPI.getInstance().getStopInquiry(
							ui_stop.getSelectedItemPosition());
				}
			} else {
				if (TrackerAPI.getInstance().isBart()) {
					prd_stop = TrackerAPI
							.getInstance().getBartPredictionsForSchedule(
									ui_stop.getSelectedItemPosition(),
									ui_direction.getSelectedItemPosition(),
									pref_numOfPredictions);
					TrackerUtil.debug("stopId != null && isBart() && prd_stop.size(): " + prd_stop.size());
				}
				else {
					prd_stop = TrackerAPI
							.getInstance().getPredictions(null, null,
									searchBystopId, pref_numOfPredictions,
									false);
					TrackerUtil.debug("stopId != null && !isBart() && prd_stop.size(): " + prd_stop.size());
				}

				// A single row whose index 3 reads "invalid stopId" is the rejection marker;
				// otherwise the first row's title and the typed number form thisStop with empty
				// coordinates, e.g. {"", title, "", "", "", "1234"} for input 1234.
				if (prd_stop.size() == 1
						&& prd_stop.get(0)[3].equals("invalid stopId")) {
					message = "No matching stop. Make sure that you entered a correct stop number.";
				}
				else if (prd_stop.size() > 0) {
					thisStop = new String[] {
							"",
							prd_stop.get(0)[3],
							"",
							"",
							"",
							searchBystopId
					};
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The fragment has left its activity (Back, rotation) while this loaded.
			if (getActivity() == null) return;
			if (mHandler == timer) {
				// The tick chain starts only after a fetch completes, so the refresh interval is
				// counted from the end of the previous request. Only the timer that started this
				// fetch counts on: mHandler is another one after a new selection or onPause, and
				// null once onDestroy has run.
				mHandler.sendEmptyMessage(1);
			}
			ui_refresh.setEnabled(true);
			ui_refresh.setClickable(true);
			ui_trackAll.setEnabled(true);
			ui_trackAll.setClickable(true);

			loadingDialog.dismiss();

			String stopLabel;

			if (TrackerAPI.getInstance().isBart()) {
				stopLabel = "Station ID: "; 
			}
			else {
				stopLabel = "Stop# ";
			}

			// In route mode the header comes from thisStop; in stop-number mode from the first
			// prediction row, and it is left unchanged when there are no rows.
			if (searchBystopId == null) {
				tv_stopTitle.setText(thisStop[1]);
				tv_stopId.setText( stopLabel + thisStop[5]);
			}
			else if (prd_stop.size() > 0) {
				tv_stopTitle.setText(prd_stop.get(0)[3]);
				tv_stopId.setText( stopLabel + prd_stop.get(0)[2]);
			}

			ui_asOfTime.setText("As of "
					+ TrackerAPI.getInstance().getSystemTime() + "  ");
			getActivity().setProgressBarIndeterminateVisibility(
					false);

			// Cleared right before createList refills it, so it holds only the rows now on screen.
			vidsInSchedule.clear();

			TrackerUtil.debug("message: " + message);
			createList(prd_stop, message);

			cursor = null;

			boolean isByStopId = false;

			if (ui_stopNo.getText().length() > 0) {
				isByStopId = true;
			}
			else {
				isByStopId = false;
			}

			// Sets the star: stop-number tracks are looked up by the typed text, route-and-stop
			// ones by thisStop index 5, both in MYTRACK, and the same any-exception test as the
			// star button decides filled or empty.
			if (!isByStopId) {
				cursor = mDbHelper.fetchStop("sr", "MYTRACK", thisStop[5]);
			}
			else {
				cursor = mDbHelper.fetchStop("s", "MYTRACK", ui_stopNo.getText().toString());
			}

			TrackerUtil.debug("isByStopId: " + isByStopId + " stopId: " + ui_stopNo.getText().toString());
			boolean stopExists = false;

			try {
				cursor.getString(cursor.getColumnIndexOrThrow("_id"));
				stopExists = true;
			}
			catch (Exception e) {
			}

			TrackerUtil.debug("stopExists: " + stopExists);

			if (!stopExists) {
				ui_myTracks.setImageResource(R.drawable.ic_star_unfilled);
			}
			else {
				ui_myTracks.setImageResource(R.drawable.ic_star_filled);
			}

			cursor.close();	
			cursor = null;
			// Results appear only after the list is built; hideSchedule hides these same two
			// layouts.
			ll_predictionList.setVisibility(View.VISIBLE);
			ll_results.setVisibility(LinearLayout.VISIBLE);

		}
	} // End DownloadPredictions

}
