/*
 * Robolectric tests that start the app's screens and views inside the simulated Android runtime
 * and check them through shadows. Each test opens screens with open(), which runs the activity
 * lifecycle and then drains the main looper, so started activities and menu results can be read
 * back from the activity's shadow. Tests share no state. The aspect-ratio test builds views from
 * attribute sets and fixed-size drawables, so every expected size follows from simple arithmetic.
 */
package com.mivorio.dev24957.app175583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Builds the activity through create, start, resume and visible with setup(), then idles the
     * main looper so any work the screen posted during startup has run before the test reads its
     * views.
     */
    static <T extends android.app.Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherListsTheScreensAndOpensTheTappedOne() {
        // The runner creates the manifest's application class, so this confirms the manifest names
        // MivorioApplication and that getAppResources is non-null once it exists.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        assertNotNull(MivorioApplication.getAppResources());
        Dashboard dashboard = open(Dashboard.class);
        ListView list = dashboard.findViewById(R.id.list);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        // The row count must equal the length of the class-name array, one row per screen.
        assertEquals(classes.length, list.getAdapter().getCount());
        assertEquals("About Us", list.getAdapter().getItem(0));
        // Clicking position 1 must start the screen listed second; a null row view is accepted by
        // performItemClick here.
        list.performItemClick(null, 1, 1);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Contact3574.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void launcherSharesTheAppAndShowsNoUp() {
        Dashboard dashboard = open(Dashboard.class);
        ShadowActivity shadow = shadowOf(dashboard);
        // clickMenuItem returns whether the activity handled the item, so true means the screen
        // consumed the share entry itself.
        assertTrue(shadow.clickMenuItem(R.id.share));
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Harbor Lane Bakery"));
        // The launcher is the top screen, so the up bit in its action bar options must be zero.
        int options = dashboard.getSupportActionBar().getDisplayOptions();
        assertEquals(0, options & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP);
        // An id the dashboard does not handle falls through and returns false.
        assertFalse(dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact)));
    }

    @Test
    public void screensShowTitleAndUpGoesBackToTheLauncher() {
        Contact3574 contact = open(Contact3574.class);
        assertEquals("Contact Us", contact.getTitle().toString());
        // Index 1 is the same position that row 1 of the launcher opens in the first test.
        assertEquals(1, AppConfig.getActivityIndex(contact));
        int options = contact.getSupportActionBar().getDisplayOptions();
        assertTrue((options & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Pressing up must be consumed, start the launcher with FLAG_ACTIVITY_CLEAR_TOP so screens
        // above an existing launcher are cleared, and finish this screen.
        assertTrue(contact.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(contact).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(contact.isFinishing());
    }

    @Test
    public void preferencesFragmentOpensInTheAppTheme() {
        Dashboard dashboard = open(Dashboard.class);
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        // commitNow runs the transaction synchronously, so the fragment's view and its preference
        // list exist right after this call; a plain commit would leave them null until the looper
        // ran.
        dashboard.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertNotNull(fragment.getListView());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() {
        // ManifestParser reads the application's meta-data entries that name Glide modules;
        // exactly one must be declared, and it must be GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    @Test
    public void aspectRatioImageViewMeasuresByItsAttributes() {
        // Only height is adjusted: width is fixed at 200 by the EXACTLY spec, and height follows
        // the drawable's 400x300 ratio, 200 * 300 / 400 = 150, which is within the 1000 AT_MOST
        // limit.
        AspectRatioImageView height = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height").build());
        height.setImageDrawable(sized(400, 300));
        height.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(150, height.getMeasuredHeight());

        // Both sides scale by one factor, capped by half of the ancestor's fixed width.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Reusing R.id.list gives this ancestor an id that the parentId attribute below can point
        // to.
        parent.setId(R.id.list);
        AspectRatioImageView both = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height|width")
                        .addAttribute(R.attr.parentId, "@id/list").addAttribute(R.attr.widthRatio, "0.5").build());
        parent.addView(both);
        // The cap is 0.5 of the parent's 400 px layout width, so 200. The 200x100 drawable then
        // scales by 200 / 200 = 1 and measures 200x100, even though the spec allows 300.
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        both.setImageDrawable(sized(200, 100));
        both.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());

        // No attached ancestor has the id: the walk ends at the window root and the spec limits stay.
        AspectRatioImageView unmatched = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height|width")
                        .addAttribute(R.attr.parentId, "@id/seekbar").addAttribute(R.attr.widthRatio, "0.5").build());
        // With no cap, width takes the full 300 AT_MOST limit and height follows the 200x100
        // ratio: 300 * 100 / 200 = 150.
        open(Dashboard.class).addContentView(unmatched, new FrameLayout.LayoutParams(300, 300));
        unmatched.setImageDrawable(sized(200, 100));
        unmatched.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(300, unmatched.getMeasuredWidth());
        assertEquals(150, unmatched.getMeasuredHeight());
    }

    /**
     * The drawable has a fixed intrinsic size and no bitmap, so measurement depends only on these
     * two numbers.
     */
    private static ShapeDrawable sized(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }
}
