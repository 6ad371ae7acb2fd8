/*
 * Shows an untitled popup whose text views are filled from a string array passed in the launch
 * intent under "AlarmDialog", and closes itself from either button. Both buttons only call
 * finish(), so cancelling and closing behave the same here.
 */
package ca.melvevex.tracker_all_lite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ca.melvevex.tracker_all_lite.net.TrackerAPI;

public class AlarmDialog extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* No title */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_popup);
		
		final Button ui_cancel = (Button) findViewById(R.id.busarrivealarm_cancelalarm_button);
		final Button ui_close = (Button) findViewById(R.id.busarrivealarm_close_button);
		final TextView ui_stopTitle = (TextView) findViewById(R.id.busarrivealarm_stationname);
		final TextView ui_routeTitle = (TextView) findViewById(R.id.busarrivealarm_busnumber);
		final TextView ui_busId = (TextView) findViewById(R.id.busarrivealarm_bustype);
		final TextView ui_direction = (TextView) findViewById(R.id.busarrivealarm_direction);
		final TextView ui_arrivalTime = (TextView) findViewById(R.id.arriveinfo_eta);
		final TextView ui_remainingTime = (TextView) findViewById(R.id.arriveinfo_min_left);
		
		final Bundle extras = getIntent().getExtras();
		// With no extras the activity finishes and skips all binding; finish() does not return
		// from onCreate, which is why the rest sits in the else branch.
		if(extras == null) finish();
		else {
			// The array must hold at least 11 entries: indexes 2, 3, 4, 7, 8 and 10 are read, and
			// index 10 serves both as the minutes left and as the input to getPredictedTime.
			final String[] item = extras.getStringArray("AlarmDialog");
			
			ui_stopTitle.setText(item[3] + " (#" + item[2] + ")");
			ui_routeTitle.setText(item[7]);
			ui_busId.setText("Bus # " + item[4]);
			ui_direction.setText(item[8]);
			ui_arrivalTime.setText("Will arrive at " + TrackerAPI.getInstance().getPredictedTime(item[10]));
			ui_remainingTime.setText("ETA in " + item[10] + " minutes");
			
			// Bind on click listener to cancel button.
			ui_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			// Bind on click listener to close button.
			ui_close.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
}
