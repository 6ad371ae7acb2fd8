/*
 * Polls arrival predictions every 20 seconds for the one vehicle described by the
 * "prediction_item" array from the starting intent. Each poll runs on a java.util.Timer background
 * thread and finds the entry whose index 4 matches the tracked vehicle. It posts or replaces a
 * single notification, with sound and vibration, whenever the remaining minutes change. When the
 * vehicle drops out of the list, it posts a final "left" notification and stops polling; with no
 * network it clears notifications and cancels the task. Start commands, the timer task and
 * onDestroy share the fields below, and each start with an intent replaces the previous timer and
 * task.
 */
package ca.melvevex.tracker_all_lite.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Vibrator;

import ca.melvevex.tracker_all_lite.MainActivity;
import ca.melvevex.tracker_all_lite.R;
import ca.melvevex.tracker_all_lite.net.TrackerAPI;
import ca.melvevex.tracker_all_lite.util.TrackerUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmService extends Service {

    /**
     * Poll period in seconds; it is multiplied by 1000 when scheduling, so 20 gives a period of
     * 20000 ms.
     */
    private final int SERVICE_REFRESH_INTERVAL = 20; // seconds
    /**
     * One id is used for every notify call and for onDestroy's cancel, so each new post replaces
     * the previous one.
     */
    private final int NOTIFICATION_ID = 1;

    private AlarmTimer timerWorker;
    private Timer timer;
    private NotificationManager mNotificationManager;
    /**
     * Indexes read here: 2 and 6 are passed to the prediction lookups, 4 is matched against each
     * prediction and shown in the title, 3 is logged and 8 ends the title.
     */
    private String[] predictionItem;
    /**
     * Minute count of the last posted notification, reset to -1 on each start so that the first
     * tick with any other value notifies.
     */
    private int prev_remainingTime;

    //Runs once when the service is created.
    @Override
    public void onCreate() {
        TrackerUtil.debug("Service: onCreate: Alarm service created");
    }

    //Runs every time the service is started.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TrackerUtil.debug("Service: onStartCommand: Alarm service started");
        // Kept only when the intent is null, as on a restart without an intent; in that case
        // nothing is scheduled.
        int ret_val = START_STICKY_COMPATIBILITY;
        if(intent != null) {
            TrackerUtil.debug("Service: intent.getExtras().isEmpty(): " + intent.getExtras().isEmpty());
        } else {
            TrackerUtil.debug("Service: intent == null: " + (intent == null));
        }

        // Retrieve trigger information
        if (intent != null) {
            predictionItem = intent.getStringArrayExtra("prediction_item");
            prev_remainingTime = -1;

            TrackerUtil.debug("Service: " + "Timer is canceled 1");

            // Cancel the old timer before creating a new one, so repeated starts never leave two
            // timers polling.
            if (timer!=null){
                timer.cancel();
                timer = null;
            }

            // A running tick of the old task still finishes, but its timerWorker == this check
            // then fails, so it cannot cancel the new timer.
            if (timerWorker != null) {
                timerWorker.cancel();
            }

            // A TimerTask cannot be scheduled twice, so every start needs a fresh task and timer.
            timerWorker = new AlarmTimer();
            timer = new Timer();

            // An initial delay of 0 makes the first poll run at once, then every 20000 ms.
            timer.scheduleAtFixedRate(timerWorker, 0, (1000 * SERVICE_REFRESH_INTERVAL)); // 1 x 20sec interval

            ret_val = START_STICKY;
        }
        return ret_val;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be driven through start commands.
        return null; /* Do not allow binding */
    }

    @Override
    public void onDestroy() {
        // Nulling timerWorker makes a tick that is still running see timerWorker != this and leave
        // the timer alone.
        if (timerWorker != null) {
            timerWorker.cancel();
        }
        timerWorker = null;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // The manager is set only after the first tick has posted, so it may still be null here.
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }

        super.onDestroy();
    }


    /**
     * True only when an active network exists and reports connected; a null active network gives
     * false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Poll task; all field reads and writes here happen on the Timer thread, not on the main
     * thread.
     */
    private class AlarmTimer extends TimerTask {
        public void run() {
            TrackerUtil.debug("Service: Timer is being refreshed");

            // Looks like network is active, go ahead.
            if (isNetworkAvailable() == true) {
                List<String[]> predictions;
                // BART lookups take only index 2; the other API takes index 6 first and index 2 as
                // the stop argument.
                if (TrackerAPI.getInstance().isBart()) {
                    predictions = TrackerAPI.getInstance().getBartPredictions(predictionItem[2], null, 6, true);
                } else {
                    predictions = TrackerAPI.getInstance().getPredictions(predictionItem[6], null, predictionItem[2], 6, true);
                }

                TrackerUtil.debug("Service: predictions.size(): " + predictions.size());
                String[] thisVehiclePrediction = null;

                // Iterate through predictions.
                for (String[] prediction : predictions) {
                    if (predictionItem[4].equals(prediction[4])) {
                        thisVehiclePrediction = prediction;
                        TrackerUtil.debug("Service: match found for vehicle #" + prediction[4]);
                        break;
                    }
                }

                String notif_ticker_text = null;
                long when = System.currentTimeMillis();
                int notif_icon_type = 0;


                //The bus is still on the way.... keep updating
                if (thisVehiclePrediction != null) {
                    // The prediction's index 10 goes through getRemainingTime and is parsed as a
                    // whole number of minutes.
                    int remainingTime = Integer.parseInt(TrackerAPI.getInstance().getRemainingTime(thisVehiclePrediction[10], false, false, true));
                    TrackerUtil.debug("Service: Route : " + predictionItem[6] + " StopTitle : " + predictionItem[3] + " Remaining time :" + thisVehiclePrediction[9]);
                    TrackerUtil.debug("Service: prev_remainingTime : "+ prev_remainingTime + " remainingTime : "+remainingTime);

                    //Notify only if the remaining time is changed
                    if (prev_remainingTime == remainingTime){
                        return;
                    }
                    else{
                        prev_remainingTime = remainingTime;
                    }


                    //notify
                    notif_icon_type = R.drawable.stat_notify_bus;
                    // Non-BART: 2 or more gives "will approach in N minute(s)", 1 gives
                    // "approaching now" and 0 gives "just arrived"; a negative value leaves the
                    // ticker text null.
                    if (!TrackerAPI.getInstance().isBart()) {// if not BART
                        if (remainingTime >= 2) {
                            notif_ticker_text = "RT " + predictionItem[6] + " will approach in " + remainingTime + " minute(s).";
                        } else if (remainingTime == 1) {
                            notif_ticker_text = "RT " + predictionItem[6] + " is approaching now.";
                        } else if (remainingTime == 0) {
                            notif_ticker_text = "RT " + predictionItem[6] + " just arrived.";
                        }
                    } else { // if BART
                        // BART: a positive value gives "will depart in N minute(s)", 0 or -2 gives
                        // "is leaving now" and -1 gives "just arrived"; other negative values
                        // leave the text null.
                        if (remainingTime > 0) {
                            notif_ticker_text = "RT " + predictionItem[6] + " will depart in " + remainingTime + " minute(s).";
                        } else if (remainingTime == -2 || remainingTime == 0) {
                            notif_ticker_text = "RT " + predictionItem[6] + " is leaving now.";
                        } else if (remainingTime == -1) {
                            notif_ticker_text = "RT " + predictionItem[6] + " just arrived.";
                        }
                    }

                } else {

                    if (!TrackerAPI.getInstance().isBart()) {
                        notif_ticker_text = "The bus has left the stop";
                    } else {
                        notif_ticker_text = "The train has left the station";
                    }
                    // The vehicle is no longer listed, so a different icon marks this final
                    // notification.
                    notif_icon_type = R.drawable.stat_notify_buspassed;

                    // Stop both the task and the timer so no further ticks run. The final "left"
                    // notification below is still posted. The timer is this task's own only while
                    // this is still the service's task: a restart has put a new one in its place,
                    // and onDestroy has already cancelled it.
                    cancel(); // timer worker

                    if (timerWorker == this) {
                        timer.cancel(); // timer
                        timer = null;
                    }

                    TrackerUtil.debug("Service: " + "Timer is canceled 2");
                }

                // Send notification.
                String ns = Context.NOTIFICATION_SERVICE;
                // Stored in the field so that onDestroy and the no-network branch can clear what
                // this tick posts.
                mNotificationManager = (NotificationManager) getSystemService(ns);

                Notification notification = new Notification();
                notification.icon = notif_icon_type;
                notification.tickerText = notif_ticker_text;
                notification.when = when;

                String contentTitle = "";
                if (!TrackerAPI.getInstance().isBart()) {
                    // BART titles use "@ ... / To ..." instead of the "Bus# " prefix.
                    contentTitle = "Bus# " + predictionItem[4] + " " + predictionItem[8];
                } else {
                    contentTitle = "@ " + predictionItem[4] + " / To " + predictionItem[8];
                }

                // Bring this task when clicked
                Intent startActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity forward and clears the activities
                // above it, rather than stacking a new copy.
                startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(AlarmService.this, 0, startActivityIntent, Intent.FLAG_ACTIVITY_CLEAR_TOP);


                // Additional changes for notification
                notification.setLatestEventInfo(getApplicationContext(), notif_ticker_text, contentTitle, pendingIntent);
                // Default sound and vibration, plus a green LED blinking 300 ms on and 1000 ms
                // off.
                notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;
                notification.ledARGB = Color.GREEN;
                notification.ledOnMS = 300;
                notification.ledOffMS = 1000;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;

                // cancelAll removes every notification of this app, leaving this one as the only
                // one shown.
                mNotificationManager.cancelAll();
                mNotificationManager.notify(NOTIFICATION_ID, notification);


                TrackerUtil.debug("Service: Notification triggered");

                Vibrator vibe=(Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // An extra 500 ms vibration on top of the notification's default vibration.
                vibe.vibrate(500); // 0.5 seconds
            }
            else {
                // Without a network only this task is cancelled; the timer field stays set until
                // the next start or onDestroy cancels it.
                if (mNotificationManager != null) {
                    mNotificationManager.cancelAll();
                }
                cancel(); // timer worker
            }
        }
    }
}
