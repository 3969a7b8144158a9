package com.mivorio.dev24957.app175583;

import android.util.Log;

/** The app's analytics session listener. */
public class q$1 implements com.flurry.android.a.Listener {

    @Override
    public void onSessionStarted() {
        Log.i("MivorioApplication", "analytics session started");
    }
}
