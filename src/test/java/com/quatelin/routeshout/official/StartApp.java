package com.quatelin.routeshout.official;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches RouteShout as Android's launcher does (created, started, resumed) under Robolectric
 * and prints the address its WebView loaded. Not part of the test run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() {
        RouteShoutTest.launch(new Intent());
        System.out.println(shadowOf(RouteShout.mWebView).getLastLoadedUrl());
    }
}
