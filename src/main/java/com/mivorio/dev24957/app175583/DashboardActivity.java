/*
 * Base for dashboard screens, whose subclasses decide through two abstract hooks whether to hide
 * the action bar and show a banner. onCreate either turns off up navigation, or finds classIndex
 * by matching the runtime class name against the activity class list. It then shows the banner if
 * asked and always initializes the ad loader. The menu adds a share action, and other items go to
 * AppConfig first, then to the superclass.
 */
package com.mivorio.dev24957.app175583;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends MivorioRecyclerActivity {

    /**
     * -1 until a list entry matches. It stays -1 when the action bar is hidden or nothing matches.
     */
    int classIndex;
    private ImageView backgroundImage;

    protected abstract boolean hidesActionBar();

    protected abstract boolean showsAdBanner();

    public DashboardActivity() {
        classIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (hidesActionBar()) {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(false);
            }
        } else if (classIndex == -1) {
            // An entry matches when the package name, a dot and the entry together equal the class
            // name. If getPackageName() returns p, entry "X" matches class p.X, and the first
            // match wins.
            String[] classArray = getActivityClasses();
            String className = getClass().getName();
            String packagePrefix = getPackageName() + '.';
            for (int i = 0, n = classArray.length; i < n; i++) {
                if (className.equals(packagePrefix + classArray[i])) {
                    classIndex = i;
                    break;
                }
            }
        }

        if (showsAdBanner()) {
            // The Banner
            final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdLoader.showBanner(this, contentAdLayout);
        }

        // Runs on every creation, after the banner step, whether or not a banner was shown.
        AdLoader.initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        if (menuInflater != null) {
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // Added in code on top of the inflated menu, always shown as an action with a share icon.
        final MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            //noinspection deprecation
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                startActivity(ContactIntents.createShareIntent(this));
                handled = true;
                break;
            default:
                // AppConfig gets the item first, and the superclass is asked only if AppConfig
                // returns false.
                handled = AppConfig.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
