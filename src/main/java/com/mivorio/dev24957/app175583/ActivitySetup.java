/*
 * Gives theme colours only to screens that are a MivorioActivity; any other Activity is left
 * unchanged. For those screens it reads four integers from the app's resources and passes them to
 * two hooks: background and accent first, then icon colour and icon gap.
 */
package com.mivorio.dev24957.app175583;

import android.app.Activity;
import android.content.res.Resources;

/** The theme-colour step: hands the app's colour settings to a screen's colour hooks. */
public final class ActivitySetup {

    private ActivitySetup() {
    }

    public static void apply(Activity activity) {
        if (activity instanceof MivorioActivity) {
            MivorioActivity screen = (MivorioActivity) activity;
            Resources res = activity.getResources();
            // getInteger throws Resources.NotFoundException if any of these resource values is
            // missing.
            screen.applyThemeColors(res.getInteger(R.integer.theme_background_color),
                    res.getInteger(R.integer.theme_accent_color));
            screen.setIconColor(res.getInteger(R.integer.theme_icon_color), res.getInteger(R.integer.theme_icon_gap));
        }
    }
}
