package com.quatelin.routeshout.official;

/**
 * Preference key and broadcast action for FCM token registration.
 */
public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
