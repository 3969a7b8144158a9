// Stand-in for the ad SDK's set-up (ad services are not rebuilt here): nothing is set up, and 0 says so.
package com.mivorio.dev24957.app175583;

import android.app.Activity;

public final class AdSetup {

    private AdSetup() {
    }

    public static int initialize(Activity activity) {
        return 0;
    }
}
