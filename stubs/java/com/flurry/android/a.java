// Stand-in for the Flurry analytics SDK (not served by any registry), with the shrunk names the app calls.
// It talks to no server: it only starts the session listener.
package com.flurry.android;

import android.content.Context;

public final class a {

    /** Told when an analytics session starts. */
    public interface Listener {
        void onSessionStarted();
    }

    /** Session settings. */
    public static final class a_2 {
        public static Listener a;
        public boolean b = true;
        public int c = 5;
        public long d = 10000;
        public boolean e = true;
        public boolean f = true;
        public boolean g = false;
        public boolean h = false;
    }

    private a() {
    }

    public static void a(String agentVersion) {
    }

    public static void a(Listener listener, boolean logEnabled, int logLevel, long sessionTimeout,
            boolean crashReporting, boolean sessionReports, boolean pulse, boolean performance,
            Context context, String key) {
        if (listener != null) {
            listener.onSessionStarted();
        }
    }
}
