/*
 * Stand-in for Firebase's InstanceIdResult (the Firebase client needs the Google Play services app,
 * which no machine here has): the result of FirebaseInstanceId.getInstanceId().
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
