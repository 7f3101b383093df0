/*
 * Hosts the web app in a WebView and connects it to push notifications and device location.
 * onCreate first starts an asynchronous FCM token fetch that stores the token in MyPrefs, then
 * configures the WebView. It loads one of four things: a notification address from its own site,
 * the home URL with an app query string, the saved state, or an offline message. RSWebViewClient
 * shows the loading dialog on each page start, blocks navigation while offline, and hands the
 * stored token to the page's myCallback when a load finishes. RSWebChromeClient gives location
 * only to the app's own site. It requests the runtime permission when needed and keeps the WebView
 * callback in mCallback and mOrigin until onRequestPermissionsResult answers it.
 */
package com.quatelin.routeshout.official;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Main Activity for Routeshout app.
 */

public class RouteShout extends Activity implements GeolocationPermissions.Callback {
    /**
     * Name of the private preferences file; registerBackground writes the FCM token under the key
     * "token" and onPageFinished reads it back.
     */
    public final static String MyPREFERENCES = "MyPrefs";
    /**
     * Static, so it keeps the last assigned WebView; onCreate reassigns it and
     * onRestoreInstanceState looks it up only when it is null.
     */
    public static WebView mWebView;
    /**
     * Indeterminate loading dialog, shown in onCreate and on every page start, and dismissed on
     * page finish and in onDestroy.
     */
    ProgressDialog pd;
    SharedPreferences sharedPreferences;
    /**
     * Request code passed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "MainActivity";
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private static final boolean POPUP_PROGRESS = false;
    /**
     * Latest token from registerBackground; being static, it is shared by every instance of the
     * activity.
     */
    private static String token = "";
    /**
     * Pending WebView geolocation request, held only while the system location prompt is open;
     * onRequestPermissionsResult answers it and clears both fields.
     */
    GeolocationPermissions.Callback mCallback = null;
    String mOrigin = null;


    /**
     * Lets onRequestPermissionsResult tell the location answer apart from other permission
     * results.
     */
    private static final int PERMISSION_LOCATION_ID = 100;

    /** Request permission for location.*/
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
                PERMISSION_LOCATION_ID);
    }
    /** Handle permission response for location.*/
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode != PERMISSION_LOCATION_ID) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            if (mCallback != null && mOrigin != null) {
                // Location is allowed only when exactly one result came back and it is granted; an
                // empty array, as when the prompt is dismissed, counts as a denial. retain is
                // false, so the WebView asks again next time.
                mCallback.invoke(mOrigin, grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED, false);
            }
            // Clearing both fields makes sure a later result cannot answer the same callback a
            // second time.
            mCallback = null;
            mOrigin = null;
        }
    }

    /**
     * Check for Network Connectivity before we try to reload URL.
     */
    public boolean checkBeforeLoad(WebView view) {
        // Returns false when there is no active network, after stopping the view's load and
        // showing a dialog; callers treat false as "do not load".
        if (isNetworkAvailable() == false) {
            AlertDialog.Builder msg = new AlertDialog.Builder(RouteShout.this);

            msg.setMessage(R.string.no_network);
            msg.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Closing the dialog finishes the activity only when the WebView has never
                    // loaded a page; otherwise the current page stays on screen.
                    if (mWebView.getUrl() == null)
                        RouteShout.this.finish();
                }
            });
            view.stopLoading();

            msg.create().show();

            return false;
        }
        return true;
    }

    /**
     * Pass configuration changes on to the WebView.
     */
    @SuppressLint("NewApi")
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("RouteShout", "onConfigurationChanged");

        // View.dispatchConfigurationChanged exists only from API 8, hence the guard and the lint
        // suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            mWebView.dispatchConfigurationChanged(newConfig);

        mWebView.requestLayout();

    }



    private void registerBackground() {
        // Fetches the instance ID asynchronously; the listener runs later on the main thread,
        // after onCreate has returned and set sharedPreferences, so the token log in onCreate can
        // still show an empty value.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());

                            return;
                        }

                        // Get new Instance ID token
                        token = task.getResult().getToken();

                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        // The page receives this value only through onPageFinished, so a token
                        // stored after a load has finished reaches the page on a later load.
                        editor.putString("token", token);
                        editor.apply();

                    }
                });
    }


    /**
     * Initialize Activity.
     */
    public void onCreate(Bundle savedInstanceState) {
        // Firebase must be set up before FirebaseInstanceId.getInstance() in registerBackground,
        // which needs the default app.
        FirebaseApp.initializeApp(this);
        registerBackground();

        super.onCreate(savedInstanceState);
        Log.i("RouteShout", "onCreate, savedIS is " + (savedInstanceState == null ? " null" : " not null"));


        // requestFeature has to come before setContentView; if called afterwards it throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        setContentView(R.layout.main);

        // Shown before any load so the first page finish has a dialog to dismiss; onPageFinished
        // also ties the token handoff to this dialog.
        pd = ProgressDialog.show(RouteShout.this, "", "Loading...", true); // Loading...

        sharedPreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        // Creates the CookieSyncManager singleton that onStart, onStop and onPageFinished later
        // fetch with getInstance.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();

        mWebView = findViewById(R.id.webview);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        // Pages get JavaScript, DOM storage and geolocation, but cannot load file URLs.
        mWebView.getSettings().setAllowFileAccess(false);



        Log.i("MainActivity","JS TOKEN 1: "+token);

        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.setHorizontalScrollbarOverlay(true);

        RSWebChromeClient chromeClient = new RSWebChromeClient(this);
        mWebView.setWebChromeClient(chromeClient);




        mWebView.setWebViewClient(new RSWebViewClient());

        // Starts the repeating invalidation, which keeps going until the activity finishes.
        forceWebviewRedraw(mWebView);


        String intentURL = getIntent().getStringExtra("url");
        // A notification address is kept only if isOwnSite accepts it; any other address falls
        // back to the home page.
        if (intentURL != null && !isOwnSite(intentURL)) intentURL = null;

        // Offline shows inline HTML. A fresh start loads the notification address or, without one,
        // the home page with the app query. A recreated activity restores the saved WebView state.
        if (isNetworkAvailable()) {
            if (savedInstanceState == null) {

                if (intentURL == null) {
                    String URL = getString(R.string.m_url);

                    String versionName = "";
                    int versionCode = 0;
                    try {
                        versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    } catch (NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    try {
                        // Only CODE is URL-encoded; versionName and CCAID are added as they are. A
                        // versionName of 2.0 with versionCode 7 gives m_url followed by
                        // "?app=android&versionName=2.0&versionCode=7&ccaid=" and the rest.
                        URL += "?app=android&versionName=" + versionName + "&versionCode=" + versionCode +
                                "&ccaid=" + getString(R.string.CCAID) + "&code=" + URLEncoder.encode(getString(R.string.CODE), "UTF8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.i("RouteShout", "loadUrl: '" + URL + "'");
                    mWebView.loadUrl(URL);

                } else {
                    mWebView.loadUrl(intentURL);
                }

            } else {
                mWebView.restoreState(savedInstanceState);
            }
        } else {
            String data = "<html><body><p>Unable to connect to the Internet.</p><p>Please check your network connection and restart RouteShout</p></body></html>";
            mWebView.loadData(data, "text/html", null);
        }

        // Only logs; it reads the sent-token flag from the default shared preferences, not
        // MyPrefs, and is registered only between onResume and onPause.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences
                        .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
                if (sentToken) {
                    Log.i("Token Received", mWebView.getUrl());
                } else {
                    Log.i("ERR: No Token Received", mWebView.getUrl());
                }
            }
        };

        // checkPlayServices may show a resolution dialog or finish the activity; the registration
        // service starts only when Play Services is ready.
        if (checkPlayServices()) {
            // Start IntentService to register this application for push messages.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }



    }


    /**
     * Stop Activity.
     */
    @Override
    public void onDestroy() {
        // Dismissing the dialog here keeps its window from outliving the destroyed activity.
        if (pd != null) pd.dismiss();
        super.onDestroy();
    }

    // Keep invalidating the WebView every second while the activity is running.
    private void forceWebviewRedraw(final WebView webView) {
        // The first invalidation comes after 500 ms, then one every 1000 ms; rescheduling stops
        // once isFinishing is true.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.invalidate();
                if (!isFinishing())
                    webView.postDelayed(this, 1000);
            }
        }, 500);
    }

    /**
     * Create options menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        return true;
    }

    /**
     * Back on a page whose URL equals m_url exactly, with no query string, finishes the activity.
     * Otherwise back walks the WebView history. Other keys, and back with no history, get the
     * default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("RouteShout", mWebView.getUrl());
        String url = getString(R.string.m_url);
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.getUrl().equals(url)) {

            super.finish();
        }

        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {

            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handle Action Items.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home rebuilds the same query URL as onCreate and refresh reloads the current page. Every
        // item returns true, so even unlisted items count as handled.
        switch (item.getItemId()) {
            case R.id.home:

                String URL = getString(R.string.m_url);
                String versionName = "";
                int versionCode = 0;
                try {
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }

                try {
                    URL += "?app=android&versionName=" + versionName + "&versionCode=" +
                            versionCode + "&ccaid=" + getString(R.string.CCAID) +
                            "&code=" + URLEncoder.encode(getString(R.string.CODE), "UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                mWebView.loadUrl(URL);

                break;
            case R.id.refresh:
                mWebView.reload();
                break;

        }
        return true;
    }


    /**
     * Start WebView, sync cookie.
     */
    public void onStart() {
        super.onStart();
        // Each return to the foreground flushes cookies and, when offline, stops any load and
        // shows the no-network dialog.
        CookieSyncManager.getInstance().sync();
        checkBeforeLoad(mWebView);
    }

    /**
     * Stop WebView, sync cookie.
     */
    public void onStop() {
        super.onStop();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Check that an address belongs to the web app's own site (m_url's scheme, host and port).
     */
    private boolean isOwnSite(String address) {
        Uri site = Uri.parse(getString(R.string.m_url));
        Uri uri = Uri.parse(address);
        // Compares scheme and authority only, so the path is ignored while port or user-info
        // differences count. An address on m_url's host under any path passes, and the same host
        // over another scheme fails. A string with no scheme has a null scheme and also fails.
        return site.getScheme().equals(uri.getScheme()) && site.getAuthority().equals(uri.getAuthority());
    }

    /**
     * Check for Network Connectivity.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Any active network counts, whether or not it is connected yet.
        return activeNetworkInfo != null;
    }

    /**
     * Restore WebView's state.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The static field may already hold a view; it is looked up only when null.
        if (mWebView == null) mWebView = findViewById(R.id.webview);
        mWebView.restoreState(savedInstanceState);

        // If restoring left no page, the home page is loaded with the same query as in onCreate.
        if (mWebView.getUrl() == null) {
            String URL = getString(R.string.m_url);

            String versionName = "";
            int versionCode = 0;
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }

            try {
                URL += "?app=android&versionName=" + versionName + "&versionCode=" + versionCode + "&ccaid=" + getString(R.string.CCAID) + "&code=" + URLEncoder.encode(getString(R.string.CODE), "UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mWebView.loadUrl(URL);
        }

        // Reloads after restoring so the page content is fresh whenever a network is present.
        if (isNetworkAvailable()) mWebView.reload();
        mWebView.requestLayout();
    }

    /**
     * Save WebView's current state.
     */
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the WebView's state goes into the bundle; onCreate and onRestoreInstanceState read
        // it back with restoreState.
        mWebView.saveState(savedInstanceState);
    }

    /**
     * Register mRegistrationBroadcastReceiver on Resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so the receiver is registered only while the activity is in the
        // foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
    }

    /**
     * Unregister mRegistrationBroadcastReceiver on Pause.
     */
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     *
     * Check device for Play Services APK.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        final int result = gApi.isGooglePlayServicesAvailable(this);
        // A problem the user can fix shows Google's dialog, and one they cannot fix finishes the
        // activity; both return false.
        if (result != ConnectionResult.SUCCESS) {
            if (gApi.isUserResolvableError(result)) {
                gApi.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void invoke(String origin, boolean allow, boolean retain) {
    }

    /**
     * Keeps navigation inside the WebView, blocks it while offline, drives the loading dialog and
     * hands the push token to the page.
     */
    private class RSWebViewClient extends WebViewClient {
        public void onPageFinished(WebView view, String url) {
            CookieSyncManager.getInstance().sync();
            // The isShowing check ties the handoff to a load that showed the dialog; a second
            // finish for the same load finds it dismissed and does not call myCallback again.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();

                // Hand the stored push token to the page.
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        final String storedToken = sharedPreferences.getString("token", "");
                        // Calls the page's global myCallback with the stored token, or an empty
                        // string if none was saved; posting the call defers it until this callback
                        // returns.
                        mWebView.loadUrl("javascript:myCallback('"+storedToken+"')");
                    }
                });

            }
        }

        // Block navigation when there is no network.
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the navigation, so while offline links only show the
            // no-network dialog.
            return !checkBeforeLoad(view);
        }

        // Show Progress bar
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pd.show(); // showProgress
            // Any URL containing closeApp=true lets the page close the app just by navigating to
            // it.
            int index = url.indexOf("closeApp=true");
            if (index != -1) {
                RouteShout.this.finish();
                return;
            }

            index = url.lastIndexOf("maps.g");
            if (index == -1)
                index = url.lastIndexOf("google");
            if (index == -1)
                index = url.lastIndexOf("gstatic");
            if (index == -1)
                index = url.lastIndexOf("data:image");
            if (index == -1)
                url.lastIndexOf("target");
        }

        // Check for errors
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e("RouteShout", errorCode + ": " + description + " @ " + failingUrl);

        }
    }

    private class RSWebChromeClient extends WebChromeClient {
        /**
         * Context for the permission check in onGeolocationPermissionsShowPrompt.
         */
        Activity parent = null;
        // We need to pass a reference to our parent activity to the location listener
        public RSWebChromeClient(Activity p) {
            parent = p;
        }

        // Location Permission
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // acquire FINE_LOCATION permissions if necessary
            int permissionStatus = ActivityCompat.checkSelfPermission(parent, android.Manifest.permission.ACCESS_FINE_LOCATION);
            // The permission only matters from API 23 on; on earlier versions, own-site origins
            // are allowed without it.
            final boolean granted = permissionStatus == PackageManager.PERMISSION_GRANTED;


            // other sites get no location
            if (!isOwnSite(origin)) {
                // Origins outside m_url's site are always refused, whatever permission the app
                // holds.
                callback.invoke(origin, false, false);
            }
            // if we don't have the permission yet...
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !granted)  {
                // ask the system
                mCallback = callback;
                // Keeps the callback and origin for onRequestPermissionsResult, which answers with
                // the user's choice.
                mOrigin = origin;
                requestLocationPermission();
            }
            // if we are already have permissions...
            else {
                // return it back
                callback.invoke(origin, true, false);
            }
        }
    }

}
