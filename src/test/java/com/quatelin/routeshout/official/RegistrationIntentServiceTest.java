/*
 * Follows the push token from where it is issued to the page. Launching RouteShout stores the
 * token and starts RegistrationIntentService, and a refresh through MyInstanceIDListenerService
 * replaces a stale stored token. Both tests drain the main looper before checking the WebView,
 * because sendRegistrationToServer posts its javascript call to the view instead of loading it at
 * once. The page must receive myCallback with the stored token quoted inside.
 */
package com.quatelin.routeshout.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    @Test
    public void appStartKeepsTokenAndRegistrationReachesReceiverAndPage() {
        // The launcher start-up already stores the token under "token" in RouteShout's
        // preferences.
        RouteShout activity = RouteShoutTest.launch(new Intent()).get();
        String token = activity.getSharedPreferences(RouteShout.MyPREFERENCES, Context.MODE_PRIVATE)
                .getString("token", "");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);

        // The launch queued a start of RegistrationIntentService; here onHandleIntent is called
        // directly on the test thread rather than through startCommand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
        // Runs the Runnable that sendRegistrationToServer posted to the WebView; without this, the
        // last loaded address would not be the callback yet.
        shadowOf(Looper.getMainLooper()).idle();

        // SENT_TOKEN_TO_SERVER is stored as true only because the token was non-null; the log
        // check expects the REGISTRATION_COMPLETE broadcast to have reached a receiver that logs
        // under that tag.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
        assertFalse(ShadowLog.getLogsForTag("Token Received").isEmpty());
        assertEquals("javascript:myCallback('" + token + "')", RouteShoutTest.webView().getLastLoadedUrl());
    }

    @Test
    public void tokenRefreshReplacesStaleTokenAndHandsItToOpenPage() {
        RouteShout activity = RouteShoutTest.launch(new Intent()).get();
        SharedPreferences prefs = activity.getSharedPreferences(RouteShout.MyPREFERENCES, Context.MODE_PRIVATE);
        // commit writes synchronously, so the stale value is in place before the refresh service
        // runs.
        prefs.edit().putString("token", "stale").commit();

        // Only an intent with this action leads to onTokenRefresh; afterwards the stored token
        // must equal getToken's value, which shows the stale one was overwritten.
        Robolectric.buildService(MyInstanceIDListenerService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        String token = prefs.getString("token", "");
        assertNotEquals("stale", token);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
        assertEquals("javascript:myCallback('" + token + "')", RouteShoutTest.webView().getLastLoadedUrl());
    }
}
