package com.mivorio.dev24957.app175583;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout and title, then runs the theme-colour step, before the
 * subclass looks up its views.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Decides whether a screen shows ads; the mode "none" means no ads. */
    public static class ActivityHelper {
        public boolean isEnabled(Activity activity, String mode) {
            return !"none".equals(mode);
        }
    }

    protected abstract void setContentLayout();

    protected abstract String getActivityTitle();

    protected abstract String getActivityType();

    protected abstract boolean shouldShowAd();

    public abstract String[] getActivityClasses();

    /** A color of 0 leaves the icons as they are. */
    protected void setIconColor(int color, int gap) {
    }

    /** -1 for either color means the theme's default. */
    protected void applyThemeColors(int background, int accent) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(!(this instanceof DashboardActivity));
        }
        ActivitySetup.apply(this);
    }

    protected void setTitleResource(int resId) {
        setTitle(resId);
    }

    protected boolean inflateCommonMenu(MenuInflater menuInflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return inflateCommonMenu(getMenuInflater(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return AppConfig.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
}
