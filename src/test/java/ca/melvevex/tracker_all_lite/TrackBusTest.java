package ca.melvevex.tracker_all_lite;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TrackBusTest extends AppTestCase {

	private MainActivity activity;

	private View trackBusTab() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		return activity.getSupportFragmentManager().findFragmentByTag("trackBus").getView();
	}

	@Test
	public void routeDirectionStopShowsPredictions() {
		View v = trackBusTab();
		Spinner transit = (Spinner) v.findViewById(R.id.track_scheduleTransit);
		System.out.println("transit sel=" + transit.getSelectedItem() + " count=" + transit.getCount());
		ca.melvevex.tracker_all_lite.net.TrackerAPI api = ca.melvevex.tracker_all_lite.net.TrackerAPI.getInstance();
		android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		String bp = lm.getBestProvider(new android.location.Criteria(), true);
		android.location.Location l = lm.getLastKnownLocation(bp);
		System.out.println("best=" + bp + " last=" + l + " city=" + java.util.Arrays.toString(api.getLocationBasedTransit(l)));
		System.out.println("loc=" + java.util.Arrays.toString(api.getLocationBasedTransit(null)) + " isBart=" + api.isBart() + " routes=" + java.util.Arrays.toString(api.getRoutesForSchedule()));
		Spinner route = (Spinner) v.findViewById(R.id.track_scheduleRoute);
		System.out.println("route vis=" + route.getVisibility() + " count=" + route.getCount() + " toast=" + latestToast());
		choose(route, "N-Judah");
		Spinner dir = (Spinner) v.findViewById(R.id.track_scheduleDirection);
		System.out.println("dir count=" + dir.getCount());
		choose(dir, "Outbound to Ocean Beach");
		Spinner stop = (Spinner) v.findViewById(R.id.track_scheduleStop);
		choose(stop, "Duboce Ave & Noe St");
		System.out.println(texts(v));
	}
}
