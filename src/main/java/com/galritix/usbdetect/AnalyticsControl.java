/*
 * Sends one-parameter custom events to Firebase Analytics, but only when two flags read from
 * SharedPreferencesController on each call allow it: the remote config logging switch and the
 * user's EULA acceptance.
 */
package com.galritix.usbdetect;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsControl {

    private FirebaseAnalytics mFirebaseAnalytics;
    private SharedPreferencesController sharedPrefsControl;

    public AnalyticsControl(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        sharedPrefsControl = new SharedPreferencesController(context);
    }

    public void logCustomEvent(String eventName, String param, String value) {
        // Both flags default to false, so nothing is sent before remote config enables logging and
        // the EULA is accepted.
        if (!sharedPrefsControl.remoteConfigLogCustomEvents() || !sharedPrefsControl.eulaAccepted()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(param, value);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }
}
