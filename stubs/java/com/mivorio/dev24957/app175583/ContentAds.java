// Stand-in for the ad SDK's content ads (ad services are not rebuilt here): it shows no ad.
package com.mivorio.dev24957.app175583;

import android.app.Activity;
import android.widget.LinearLayout;

public final class ContentAds {

    private ContentAds() {
    }

    public static void load(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
