// Stand-in for Firebase Analytics (firebase-analytics, not served): an analytics sink that keeps the logged
// events in memory and writes them to the Android log; nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    public final List<String> events = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) { return INSTANCE; }

    public synchronized void logEvent(String name, Bundle params) {
        String event = params == null ? name : name + " " + params;
        events.add(event);
        Log.d("Analytics", event);
    }
}
