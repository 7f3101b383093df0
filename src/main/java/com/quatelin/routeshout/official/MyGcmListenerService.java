/*
 * Turns each incoming FCM data message into a system notification that reopens the RouteShout
 * activity on a chosen page of the web app. onMessageReceived reads five string fields from the
 * payload and passes them to sendNotification. sendNotification works out the target address, puts
 * it in the "url" extra of a PendingIntent and posts the notification under a wake lock.
 */
package com.quatelin.routeshout.official;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FCM Listener for push notifications.
 */
public class MyGcmListenerService extends FirebaseMessagingService {


    private static final String TAG = "MyGcmListenerService";



    Random random = new Random();

    /**
     * Called when message is received.
     *
     * @param message RemoteMessage
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        Map<String, String> data = message.getData();

        String body="";
        String route="";
        String stop="";
        String trip="";
        String url="";

        try {
            // JSONObject.getString throws when a key is absent, so all five keys are required; the
            // first missing one cancels the whole message.
            JSONObject m = new JSONObject(data);
            body = m.getString("body");
            route = m.getString("route");
            stop = m.getString("stop");
            trip = m.getString("trip");
            url = m.getString("url");
        } catch (JSONException j) {
            Log.e("ERROR",j.toString());
            // The return means a payload missing any key produces only an error log and no
            // notification.
            return;
        }

        sendNotification(body, route, stop, trip, url);

    }

    /**
     * Displays notification.
     *
     * @param body notification message; route, stop and trip pick the page opened from the notification
     */
    private void sendNotification(String body, String route, String stop, String trip, String url) {


        // Strips a single trailing slash so the appended path does not create a double slash; a
        // url ending in "/" and the same url without it give the same result.
        String targetURL = url.replaceAll("/$","");

        // Unused fields arrive as the literal text "null". If all three are null, the
        // notifications page opens. If exactly one is set, its page opens: route "null", stop
        // "42", trip "null" appends "/stop/42". If two or three are set, the url is unchanged.
        if ( route.equals("null") && stop.equals("null") && trip.equals("null")  ) {
            targetURL += "/notifications";
        } else if ( route.equals("null") && stop.equals("null")  ) {
            targetURL += "/trip/"+trip;
        } else if ( route.equals("null") && trip.equals("null")  ) {
            targetURL += "/stop/"+stop;
        } else if ( stop.equals("null") && trip.equals("null")  ) {
            targetURL += "/route/"+route;
        }



        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "RS2:WakeLock");

        // The low 32 bits of the clock serve as the ID, so notifications posted in different
        // milliseconds do not replace one another.
        int notificationID = (int) System.currentTimeMillis();

        Intent intent = new Intent(this, RouteShout.class);
        intent.putExtra("url",targetURL);
        // A unique action makes each Intent differ under filterEquals. With request code 0 and
        // FLAG_UPDATE_CURRENT, every notification therefore gets its own PendingIntent instead of
        // overwriting an earlier one's url extra.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.routeshout2)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // ACQUIRE_CAUSES_WAKEUP turns the screen on as the notification is posted, and
        // ON_AFTER_RELEASE keeps it on briefly after the release.
        wl.acquire();
        notificationManager.notify(notificationID, notificationBuilder.build());
        Log.i(TAG,"Notification ID:"+notificationID);

        wl.release();
    }
}
