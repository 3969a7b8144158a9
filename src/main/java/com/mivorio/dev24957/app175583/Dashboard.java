/*
 * Lists the screens named in the activity_000_classes string array and opens the one tapped.
 * onCreate turns each class name into the activity's label from its manifest entry, with the raw
 * name as the fallback. onItemClick re-reads the same array and uses the tap's position to build
 * the component to start.
 */
package com.mivorio.dev24957.app175583;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the screens of activity_000_classes by their labels; a tap opens one. */
public class Dashboard extends ActionBarListDashboardActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] classes = getActivityClasses();
        String[] labels = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            try {
                // labels[i] stays paired with classes[i], so a list position names the same screen
                // in both arrays.
                labels[i] = getPackageManager().getActivityInfo(screen(classes[i]), 0).loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A class with no matching activity entry is shown under its bare name, and the
                // row still appears.
                labels[i] = classes[i];
            }
        }
        // R.id.list has to exist in dashboard_main, the layout that setContentLayout sets.
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
    }

    private ComponentName screen(String name) {
        // For example, the entry "Player" becomes the package name plus ".Player", so array
        // entries are written relative to the app package.
        return new ComponentName(this, getPackageName() + '.' + name);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The array is read again here instead of being cached, so it must not change order
        // between onCreate and a tap.
        startActivity(new Intent().setComponent(screen(getActivityClasses()[position])));
    }

    @Override
    protected boolean hidesActionBar() {
        return false;
    }

    @Override
    protected boolean showsAdBanner() {
        return false;
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.dashboard_main);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityType() {
        return "Dashboard";
    }

    @Override
    protected boolean shouldShowAd() {
        return false;
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
