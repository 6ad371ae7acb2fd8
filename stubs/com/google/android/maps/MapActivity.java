// Plain stand-in for the Google Maps v1 class MapActivity (no tiles), for running the app under Robolectric.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
