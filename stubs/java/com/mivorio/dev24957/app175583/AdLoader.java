// Stand-in for the ad SDK's loader (ad services are not rebuilt here): it shows no ad and leaves every
// container empty.
package com.mivorio.dev24957.app175583;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void initialize() {
    }

    public static void showBanner(Activity activity, LinearLayout container) {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void loadBanner(Activity activity, LinearLayout container, AdSettings.AdPlacement placement) {
    }

    public static void loadAd(Activity activity, LinearLayout container, AdSettings.AdPlacement placement) {
    }
}
