package com.quatelin.routeshout.official;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Registers this install's FCM token with the app's server, through its web page.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String token = FirebaseInstanceId.getInstance().getToken();
        Log.i(TAG, "FCM Registration Token: " + token);

        if (token != null) {
            sendRegistrationToServer(token);
        }
        sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, token != null).apply();

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }

    /**
     * Keeps the token where RouteShout reads it and hands it to the page now open.
     * Called without a context of its own, so it goes through RouteShout's WebView.
     *
     * @param token FCM token
     */
    public void sendRegistrationToServer(final String token) {
        final WebView webView = RouteShout.mWebView;
        if (webView == null) return;

        SharedPreferences.Editor editor = webView.getContext()
                .getSharedPreferences(RouteShout.MyPREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString("token", token);
        editor.apply();

        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:myCallback('" + token + "')");
            }
        });
    }
}
