/*
 * Writes an info line under the MivorioApplication tag each time the Flurry agent reports that an
 * analytics session has started.
 */
package com.mivorio.dev24957.app175583;

import android.util.Log;

import com.flurry.android.FlurryAgentListener;

/** The app's analytics session listener. */
public class AnalyticsSessionListener implements FlurryAgentListener {

    @Override
    public void onSessionStarted() {
        Log.i("MivorioApplication", "analytics session started");
    }
}
