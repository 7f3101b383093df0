/*
 * Forwards each refreshed FCM token to a RegistrationIntentService object built in the
 * constructor. It calls that object's sendRegistrationToServer method directly on the instance
 * rather than starting the service through an Intent. The token is read from FirebaseInstanceId at
 * the moment the refresh is reported.
 */
package com.quatelin.routeshout.official;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Passes refreshed FCM tokens on to the registration service.
 */
public class MyInstanceIDListenerService extends FirebaseInstanceIdService {


    private static final String TAG = "MyInstanceIDLS";



    RegistrationIntentService registrationIntentService;


    public MyInstanceIDListenerService() {
        super();
        registrationIntentService = new RegistrationIntentService();
    }

    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        registrationIntentService.sendRegistrationToServer(refreshedToken);

    }

}
