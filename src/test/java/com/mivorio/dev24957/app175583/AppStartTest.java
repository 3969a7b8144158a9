package com.mivorio.dev24957.app175583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherListsTheScreensAndOpensTheTappedOne() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        assertNotNull(MivorioApplication.getAppContext());
        ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dashboard dashboard = controller.get();
        ListView list = dashboard.findViewById(R.id.list);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(classes.length, list.getAdapter().getCount());
        assertEquals("About Us", list.getAdapter().getItem(0));
        list.performItemClick(null, 1, 1);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Contact3574.class.getName(), started.getComponent().getClassName());
    }
}
