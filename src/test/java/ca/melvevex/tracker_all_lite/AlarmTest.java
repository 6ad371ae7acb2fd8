/*
 * Tests the bus-arrival alarm against the feed server. Tapping a prediction row's alarm icon in
 * ArrivalInfoRS starts AlarmService with that row's prediction item and shows a popup; the service
 * then polls the feed on a timer and updates one notification. AlarmDialog shows the same item
 * from an intent extra. The helpers open the stop, tap a row, move the feed's clock to a safe
 * point in the minute, and read the service's private timer fields so a poll can be run on the
 * test thread.
 */
package ca.melvevex.tracker_all_lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import ca.melvevex.tracker_all_lite.net.TrackerAPI;
import ca.melvevex.tracker_all_lite.service.AlarmService;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AlarmTest extends AppTestCase {

	/**
	 * Stop data as the map's balloon passes it in STOPDATA: agency sf-muni, route N, stop 14007
	 * with its coordinates and title.
	 */
	private static final String[] STOP = { "sr", "alias", "sf-muni", "San Francisco Muni", "N", "N-Judah",
			"14007", "Duboce Ave & Noe St", "37.76931", "-122.43307", "N @ Duboce Ave & Noe St" };

	@Test
	public void alarmIconStartsServiceAndShowsPopup() {
		LinearLayout list = openStop();
		// Row 1 is the second prediction; the alarm intent carries its item, where index 4 is the
		// vehicle and index 10 the minutes left.
		Intent alarm = tapAlarm(list, 1);
		String[] item = alarm.getStringArrayExtra("prediction_item");
		assertEquals(AlarmService.class.getName(), alarm.getComponent().getClassName());
		assertEquals(Arrays.asList("N", item[10] + " min left", "Bus# " + item[4], "Outbound to Ocean Beach"),
				texts(list.getChildAt(1)));
		// The popup is the latest AlertDialog; its first four texts repeat the stop, route, bus
		// and direction of the tapped row.
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		List<String> shown = texts(popup.findViewById(R.id.popup_menu_root));
		assertEquals(Arrays.asList("Duboce Ave & Noe St (#14007)", "N-Judah", "Bus # " + item[4],
				"Outbound to Ocean Beach"), shown.subList(0, 4));
		assertArrival(shown.get(4), item[10]);
		assertEquals("ETA in " + item[10] + " minutes", shown.get(5));
		// Cancel must stop the very service the tap started, and dismiss the popup.
		popup.findViewById(R.id.busarrivealarm_cancelalarm_button).performClick();
		assertEquals(alarm.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
		assertFalse(popup.isShowing());

		// Row 0 shows the popup too, but Close only dismisses it: no service is stopped.
		assertNotNull(tapAlarm(list, 0));
		popup = ShadowAlertDialog.getLatestAlertDialog();
		popup.findViewById(R.id.busarrivealarm_close_button).performClick();
		assertFalse(popup.isShowing());
		assertNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void serviceNotifiesWhenMinutesChangeUntilBusLeaves() throws Exception {
		Intent alarm = tapAlarm(openStop(), 1);
		String bus = alarm.getStringArrayExtra("prediction_item")[4];
		// Done before minutesOf so the feed's minute count cannot turn between reading it and the
		// service's first poll.
		alignFeedClock();
		int minutes = minutesOf(bus);
		ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, alarm)
				.create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service's timer runs on its own thread, so this waits up to 5 s (50 × 100 ms) for
		// the first notification.
		for (int i = 0; i < 50 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
			Thread.sleep(100);
		}
		Notification first = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("RT N will approach in " + minutes + " minute(s).", first.tickerText);

		// The poll is taken by reflection and run here, on the test thread, so each step's result
		// is known when it returns.
		TimerTask poll = (TimerTask) field(service.get(), "timerWorker");
		poll.run();
		// Same minute count, so the poll leaves the notification in place rather than posting a
		// new one.
		assertSame(first, shadowOf(nm).getAllNotifications().get(0));
		// One minute later the count drops by one, e.g. 8 to 7, and the ticker text follows.
		feed.shiftClock(60000);
		poll.run();
		assertEquals("RT N will approach in " + (minutes - 1) + " minute(s).",
				shadowOf(nm).getAllNotifications().get(0).tickerText);

		// Started again while a poll runs: that poll, finding the bus gone, leaves the new timer be.
		Notification last = shadowOf(nm).getAllNotifications().get(0);
		// A second start (start id 2) makes a new timer; the loop waits up to 5 s for its poll to
		// post a new notification.
		service.startCommand(0, 2);
		for (int i = 0; i < 50 && shadowOf(nm).getAllNotifications().get(0) == last; i++) {
			Thread.sleep(100);
		}
		assertNotSame(last, shadowOf(nm).getAllNotifications().get(0));
		// Moving on by the full count puts the bus past the stop, so the old poll reports it left.
		feed.shiftClock(minutes * 60000L);
		poll.run();
		assertEquals("The bus has left the stop", shadowOf(nm).getAllNotifications().get(0).tickerText);
		// The old poll must not clear the timer the second start made.
		assertNotNull(field(service.get(), "timer"));
		((TimerTask) field(service.get(), "timerWorker")).run();
		// The current worker, finding the bus gone, does clear it.
		assertNull(field(service.get(), "timer"));
		service.destroy();
	}

	@Test
	public void alarmDialogShowsItemAndButtonsClose() {
		// Twelve-field prediction item: the dialog shows index 3 with index 2 as the stop, 7 as
		// the route, 4 as the bus, 8 as the direction and 10 as the minutes.
		String[] item = { "sf-muni", "", "14007", "Duboce Ave & Noe St", "1505", "9705", "N", "N-Judah",
				"Outbound to Ocean Beach", "Outbound to Ocean Beach", "8", "N____O_F00" };
		// Each button is tried on a fresh dialog, and either must finish it.
		for (int button : new int[] { R.id.busarrivealarm_cancelalarm_button, R.id.busarrivealarm_close_button }) {
			Intent intent = new Intent(app, AlarmDialog.class).putExtra("AlarmDialog", item);
			AlarmDialog dialog = Robolectric.buildActivity(AlarmDialog.class, intent).setup().get();
			List<String> shown = texts(dialog.findViewById(R.id.popup_menu_root));
			assertEquals(Arrays.asList("Duboce Ave & Noe St (#14007)", "N-Judah", "Bus # 1505",
					"Outbound to Ocean Beach"), shown.subList(0, 4));
			assertArrival(shown.get(4), "8");
			assertEquals("ETA in 8 minutes", shown.get(5));
			assertFalse(dialog.isFinishing());
			dialog.findViewById(button).performClick();
			assertTrue(dialog.isFinishing());
		}
		// Started without the item extra, the dialog finishes at once.
		assertTrue(Robolectric.buildActivity(AlarmDialog.class).setup().get().isFinishing());
	}

	/** ArrivalInfoRS opened from the map for N-Judah at Duboce Ave & Noe St: its prediction rows. */
	private LinearLayout openStop() {
		Intent intent = new Intent(app, ArrivalInfoRS.class).putExtra("BUNDLETYPE", "MAP").putExtra("STOPDATA", STOP);
		ArrivalInfoRS activity = Robolectric.buildActivity(ArrivalInfoRS.class, intent).setup().get();
		// AsyncTasks run in place, so idling lets the prediction download's result reach the list.
		idle();
		return (LinearLayout) activity.findViewById(R.id.arrivalinfo_prediction_list);
	}

	/** Taps the alarm icon of that row; the service intent it sent. */
	private Intent tapAlarm(LinearLayout list, int row) {
		list.getChildAt(row).findViewById(R.id.trackbus_setalarm).performClick();
		// The next started service is the alarm intent the tap just sent.
		return shadowOf(app).getNextStartedService();
	}

	/** Arrival m minutes from now; the wall clock may have turned a minute since it was shown. */
	private static void assertArrival(String shown, String minutes) {
		TrackerAPI api = TrackerAPI.getInstance();
		// Accepting m or m-1 minutes lets a minute boundary pass between display and check without
		// failing.
		String earlier = api.getPredictedTime(String.valueOf(Integer.parseInt(minutes) - 1));
		assertTrue(shown, shown.equals("Will arrive at " + api.getPredictedTime(minutes))
				|| shown.equals("Will arrive at " + earlier));
	}

	/** Moves the feed's clock to about 10 s past a minute, so its minute counts hold for a while. */
	private static void alignFeedClock() throws Exception {
		// The "\\A" delimiter makes next() return the whole response body.
		Scanner in = new Scanner(new URL(feed.nextbusUrl() + "?command=predictions&a=sf-muni&stopId=14007")
				.openStream()).useDelimiter("\\A");
		Matcher m = Pattern.compile("epochTime=\"(\\d+)\" seconds=\"(\\d+)\"").matcher(in.next());
		in.close();
		assertTrue(m.find());
		// epochTime less the remaining seconds in milliseconds gives the feed's own "now".
		long now = Long.parseLong(m.group(1)) - 1000 * Long.parseLong(m.group(2));
		// Shifts to 10 s past the next minute: now%60000 = 25000 gives (70000-25000)%60000 =
		// 45000; 5000 gives 5000; 10000 gives 0, already in place.
		feed.shiftClock((70000 - now % 60000) % 60000);
	}

	/** The feed's minutes now for that bus of N at the stop, as the service asks for them. */
	private static int minutesOf(String bus) {
		// Asks with the same arguments the service uses; index 4 is the vehicle, index 10 its
		// minutes.
		for (String[] row : TrackerAPI.getInstance().getPredictions("N", null, "14007", 6, true)) {
			if (row[4].equals(bus)) {
				return Integer.parseInt(row[10]);
			}
		}
		// The tapped bus must still be predicted, or the test fails here.
		throw new AssertionError(bus + " not predicted");
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField sees only fields declared on the owner's own class, not inherited ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
