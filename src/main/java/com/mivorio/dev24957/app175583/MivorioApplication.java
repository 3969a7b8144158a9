/*
 * Sets up process-wide services when the application starts. attachBaseContext installs MultiDex
 * first. onCreate then creates an event bus, stores the application Resources and Context in
 * static fields for global access, and forces the startup singletons to initialize. It also
 * configures and starts Flurry analytics with a session listener and initializes AdLoader.
 */
package com.mivorio.dev24957.app175583;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.otto.Bus;

public class MivorioApplication extends AirBopApplication {

    private  Bus bus;

    /**
     * These static fields are null until onCreate assigns them, so getAppResources and
     * getAppContext return null if they are called earlier.
     */
    private static Resources resources;
    public static Resources getAppResources() {
        return resources;
    }

    private static Context appContext;
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes stored in secondary dex
        // files can load when startup code first uses them.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        bus = new Bus();

        resources = getResources();
        appContext = getApplicationContext();

        // Touch the singletons so they are created at startup
        StartupComponent component1 = StartupComponent.Holder.INSTANCE;
        // Only the first read of Holder.INSTANCE triggers class initialization. The later reads
        // return the same instance.
        StartupComponent component2 = StartupComponent.Holder.INSTANCE;
        StartupComponent component3 = StartupComponent.Holder.INSTANCE;
        StartupComponent component4 = StartupComponent.Holder.INSTANCE;

        FlurryAgent.setVersionName("5.0.13");

        // Logging is disabled, so the VERBOSE level has no effect until withLogEnabled is set to
        // true.
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withLogLevel(Log.VERBOSE)
                .withListener(new AnalyticsSessionListener())
                .build(this, "FLURRY_API_KEY");

        AdLoader.initialize();

        // The startup service holder is initialized only after analytics and AdLoader are set up.
        StartupService service1 = StartupService.Holder.INSTANCE;
        StartupService service2 = StartupService.Holder.INSTANCE;

    }
}
