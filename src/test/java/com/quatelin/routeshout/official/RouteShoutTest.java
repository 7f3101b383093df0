/*
 * Drives the RouteShout activity under Robolectric as the launcher would. It checks which address
 * the WebView loads, its settings, dialogs, menu, back key, page callbacks, geolocation prompt and
 * recreation. launch and webView are shared with the other test classes, and every check goes
 * through the static RouteShout.mWebView rather than an activity instance. Addresses outside M_URL
 * are treated as foreign: a url extra on another host opens HOME instead, and another origin is
 * refused geolocation.
 */
package com.quatelin.routeshout.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RouteShoutTest {

    /**
     * Base of the app's own pages. HOME is the exact address loaded when there is no url extra,
     * query parameters included, so changing them breaks several tests.
     */
    static final String M_URL = "http://localhost:8080/";
    static final String HOME = M_URL + "?app=android&versionName=2.0.7-00-d4557ea&versionCode=2000700"
            + "&ccaid=1&code=sample+code";

    /**
     * Sets the launcher action and category, then runs setup, which creates, starts, resumes and
     * shows the activity. Callers keep the controller to get the activity or to change its
     * configuration.
     */
    static ActivityController<RouteShout> launch(Intent intent) {
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(RouteShout.class, intent).setup();
    }

    /**
     * Shadow of the static WebView, which gives the last loaded address, the load data, the
     * history and the clients.
     */
    static ShadowWebView webView() {
        return shadowOf(RouteShout.mWebView);
    }

    @Test
    public void launcherOpensHomePageWhileLoadingShows() {
        // Loading has not finished at this point, so the progress dialog is expected to still be
        // showing.
        launch(new Intent());

        assertEquals(HOME, webView().getLastLoadedUrl());
        WebSettings settings = RouteShout.mWebView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // Geolocation is read through Robolectric's settings class because WebSettings has no
        // getter for it.
        assertTrue(((org.robolectric.fakes.RoboWebSettings) settings).getGeolocationEnabled());
        assertFalse(settings.getAllowFileAccess());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Loading...", shadowOf(progress).getMessage().toString());
    }

    @Test
    public void urlExtraOpensThatPage() {
        launch(new Intent().putExtra("url", "http://localhost:8080/route/7"));

        assertEquals("http://localhost:8080/route/7", webView().getLastLoadedUrl());

        // A url extra on another host is ignored and HOME is loaded, so only addresses under M_URL
        // are opened from the extra.
        launch(new Intent().putExtra("url", "http://other.example/route/7"));
        assertEquals(HOME, webView().getLastLoadedUrl());
    }

    @Test
    public void offlineShowsNoNetworkPageAndCloseEndsAppWhenNothingLoaded() {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network, the activity loads inline error HTML and no address, so
        // getLastLoadedUrl stays null even though a url extra is given.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RouteShout activity = launch(new Intent().putExtra("url", M_URL + "stop/2")).get();

        assertNull(webView().getLastLoadedUrl());
        assertTrue(webView().getLastLoadData().data.contains("Unable to connect to the Internet"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.no_network), shadowOf(alert).getMessage().toString());
        WebViewClient client = webView().getWebViewClient();
        // Returning true means the client handles link loads itself while offline.
        assertTrue(client.shouldOverrideUrlLoading(RouteShout.mWebView, "http://localhost:8080/stops"));

        // The negative button ends the app; idling the looper lets any work posted by the click
        // run before isFinishing is checked.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuHomeLoadsHomeAgainAndRefreshReloads() {
        RouteShout activity = launch(new Intent().putExtra("url", "http://localhost:8080/trip/3")).get();
        RoboMenu menu = new RoboMenu(activity);
        // onCreateOptionsMenu is called by hand on a RoboMenu so the item titles can be read.
        activity.onCreateOptionsMenu(menu);
        assertEquals("Home", menu.findItem(R.id.home).getTitle().toString());
        assertEquals("Refresh", menu.findItem(R.id.refresh).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.home);
        assertEquals(HOME, webView().getLastLoadedUrl());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Refresh reloads the current page instead of loading an address, so it counts as exactly
        // one reload.
        assertEquals(1, webView().getReloadInvocations());
    }

    @Test
    public void backGoesBackInHistoryAndClosesAtMUrl() {
        RouteShout activity = launch(new Intent()).get();
        // Two history entries: the first back steps from stop/9 to M_URL and keeps the activity,
        // and the second, now at M_URL, finishes it.
        webView().pushEntryToHistory(M_URL);
        webView().pushEntryToHistory(M_URL + "stop/9");

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(M_URL, RouteShout.mWebView.getUrl());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishedPageGetsStoredTokenAndCloseAppAddressCloses() {
        RouteShout activity = launch(new Intent()).get();
        WebView view = RouteShout.mWebView;
        WebViewClient client = webView().getWebViewClient();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The launch stored the token, so it is non-null before the page callbacks run.
        String token = activity.getSharedPreferences(RouteShout.MyPREFERENCES, Context.MODE_PRIVATE)
                .getString("token", null);
        assertNotNull(token);

        // onPageStarted shows the progress dialog and onPageFinished hides it. The finished page
        // then gets the token through a posted javascript call, which runs only once the looper is
        // idled.
        client.onPageStarted(view, HOME, null);
        assertTrue(progress.isShowing());
        client.onPageFinished(view, HOME);
        assertFalse(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:myCallback('" + token + "')", webView().getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // A page address carrying closeApp=true finishes the activity as soon as it starts
        // loading.
        client.onPageStarted(view, M_URL + "?closeApp=true", null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void geolocationGrantedAtOnceOrAfterTheUsersAnswer() {
        RouteShout activity = launch(new Intent()).get();
        // A one-element array lets the anonymous callback record the last answer as origin, allow
        // and retain.
        final Object[] answer = new Object[1];
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answer[0] = origin + " " + allow + " " + retain;
            }
        };

        // Without the location permission, the prompt defers its answer and requests the
        // permission with code 100. The denial then answers false, not retained.
        webView().getWebChromeClient().onGeolocationPermissionsShowPrompt(M_URL, callback);
        assertNull(answer[0]);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(M_URL + " false false", answer[0]);

        // Once the permission is granted, M_URL gets an immediate yes that is not retained, while
        // another origin is still refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        webView().getWebChromeClient().onGeolocationPermissionsShowPrompt(M_URL, callback);
        assertEquals(M_URL + " true false", answer[0]);
        webView().getWebChromeClient().onGeolocationPermissionsShowPrompt("http://other.example/", callback);
        assertEquals("http://other.example/ false false", answer[0]);
    }

    @Test
    public void rotationKeepsActivityAndRecreationRestoresPageOrLoadsHome() {
        ActivityController<RouteShout> controller = launch(new Intent());
        RouteShout activity = controller.get();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A rotation keeps the same activity instance instead of recreating it.
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());

        // Recreating with no history loads HOME; with route/4 in history, recreating restores that
        // page as the current address.
        controller.recreate();
        assertEquals(HOME, webView().getLastLoadedUrl());

        webView().pushEntryToHistory(M_URL + "route/4");
        controller.recreate();
        assertEquals(M_URL + "route/4", RouteShout.mWebView.getUrl());
    }
}
