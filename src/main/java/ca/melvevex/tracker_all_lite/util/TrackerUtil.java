/*
 * Static helpers that write a message to logcat under one fixed tag, only when the build's DEBUG
 * flag is set, or show it on screen as a short toast.
 */
package ca.melvevex.tracker_all_lite.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import ca.melvevex.tracker_all_lite.BuildConfig;

public class TrackerUtil {

	private static final String TAG = "Tracker";

	/**
	 * Logs only in debug builds.
	 */
	public static void debug(String message) {
		if (BuildConfig.DEBUG) {
			Log.d(TAG, message);
		}
	}

	public static void toast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
