package com.secneo.sdk;

import android.app.Application;

/**
 * Stand-in for the DJI Mobile SDK's start-up helper (com.secneo.sdk.Helper), which the SDK has an
 * app call from attachBaseContext to load the SDK's own classes. With the SDK stand-in (stubs/dji)
 * there is nothing to load, so install does nothing.
 */
public final class Helper {
    private Helper() {
    }

    public static void install(Application app) {
    }
}
