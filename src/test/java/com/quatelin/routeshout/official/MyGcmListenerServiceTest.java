/*
 * Checks that a push delivered to MyGcmListenerService posts a notification whose tap opens
 * RouteShout at a page picked from the message data. Each test builds a message intent with push,
 * runs the service, and then reads what the shadow NotificationManager recorded. The string "null"
 * marks an absent route, stop or trip. Leaving an extra out altogether is a separate case, and
 * then nothing is posted.
 */
package com.quatelin.routeshout.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {

    private final NotificationManager notificationManager = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Builds the message intent for the service, with the url extra as the base that the tests
     * expect the page path to be appended to.
     */
    private static Intent push(String route, String stop, String trip) {
        return new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("body", "Bus 4 is late")
                .putExtra("route", route)
                .putExtra("stop", stop)
                .putExtra("trip", trip)
                .putExtra("url", "http://localhost:8080/");
    }

    /** Starts the service as the host does on a push; returns the url extra that the posted notification opens. */
    private String receive(Intent message) {
        // receive reads the first recorded notification, so it cancels all of them first;
        // otherwise an earlier push in the same test would be read instead.
        notificationManager.cancelAll();
        // The notification is read right after startCommand returns, so the test relies on it
        // being posted within that call.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        // getSavedIntent recovers the intent wrapped in the PendingIntent, which must target the
        // RouteShout activity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RouteShout.class.getName(), opens.getComponent().getClassName());
        return opens.getStringExtra("url");
    }

    @Test
    public void pushPostsNotificationThatOpensRoutePage() {
        // With only route set to 12, the tap target is the url extra followed by route/12; the
        // title and text are then checked on that same notification.
        assertEquals("http://localhost:8080/route/12", receive(push("12", "null", "null")));

        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("RouteShout", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bus 4 is late", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void tapTargetFollowsWhichOfRouteStopTripIsGiven() {
        // Each case sets just one of stop or trip, which gives stop/34 or trip/56; with all three
        // "null", the target is the notifications page.
        assertEquals("http://localhost:8080/stop/34", receive(push("null", "34", "null")));
        assertEquals("http://localhost:8080/trip/56", receive(push("null", "null", "56")));
        assertEquals("http://localhost:8080/notifications", receive(push("null", "null", "null")));
    }

    @Test
    public void messageMissingAKeyPostsNothing() {
        Intent message = push("12", "null", "null");
        // Removing the trip extra leaves the message without the key, unlike setting it to "null",
        // and then no notification is posted.
        message.removeExtra("trip");
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);

        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }
}
