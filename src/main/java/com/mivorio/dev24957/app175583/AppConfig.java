package com.mivorio.dev24957.app175583;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

/** App-wide screen lookups and menu items. */
public final class AppConfig {

    private AppConfig() {
    }

    /** The screen's index in its getActivityClasses(), or -1. */
    public static int getActivityIndex(MivorioActivity activity) {
        String[] classes = activity.getActivityClasses();
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(activity.getClass().getSimpleName())) {
                return i;
            }
        }
        return -1;
    }

    /** Handles Up (back to the launcher); false for every other item. */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return false;
        }
        Intent intent = new Intent(activity, Dashboard.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
        return true;
    }
}
