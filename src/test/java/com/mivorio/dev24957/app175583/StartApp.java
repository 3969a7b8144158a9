package com.mivorio.dev24957.app175583;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.server.MediaServer;
import stubs.server.TwitterServer;

/**
 * The app's start in its host here, Robolectric (run by the README's start command, not by the test suite):
 * MivorioApplication, then the launcher activity, or the screen named by -Dscreen=ClassName. Prints the
 * screen's title and visible texts and writes target/screen-NAME.png. The stand-in servers of stubs/server
 * run beside it (the media server on its default port, which the track settings name; the Twitter one wherever
 * the twitter4j.* properties point), and it gives the host what it lacks: media info for its player, the
 * bound services, and a run of the services that the screen starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MediaServer media = MediaServer.start(MediaServer.DEFAULT_PORT);
        TwitterServer twitter = new TwitterServer(0, Paths.get("stubs/server/twitter-timeline.tsv"), 180, 900);
        System.setProperty("twitter4j.restBaseURL", twitter.getBaseUrl() + "/1.1/");
        System.setProperty("twitter4j.oauth2.tokenURL", twitter.getBaseUrl() + "/oauth2/token");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        Application app = RuntimeEnvironment.getApplication();
        AudioService audio = Robolectric.setupService(AudioService.class);
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        Audio17313_PlaylistManager manager = Robolectric.setupService(Audio17313_PlaylistManager.class);
        Intent audioStart = new Intent("com.mivorio.dev24957.app175583.audio.action.START", null, app, AudioService.class);
        Intent cacheStart = new Intent("com.mivorio.dev24957.app175583.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioStart, audioStart.getComponent(), audio.onBind(audioStart));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart, cacheStart.getComponent(), cache.onBind(cacheStart));

        String screen = System.getProperty("screen", "");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = screen.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg)
                : new Intent().setClassName(pkg, pkg + "." + screen);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs what the screen starts, and lets background work (a fetch, a playlist) come back.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                String service = started.getComponent().getClassName();
                if (service.equals(Audio17313_PlaylistManager.class.getName())) {
                    manager.onHandleIntent(started);
                } else if (service.equals(AudioService.class.getName())) {
                    audio.onStartCommand(started, 0, 1);
                } else if (service.equals(AudioCacheLoader.class.getName())) {
                    Robolectric.setupService(AudioCacheLoader.class).onHandleIntent(started);
                }
            }
            Thread.sleep(100);
        }
        System.out.println("SCREEN " + type.getSimpleName() + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen-" + type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG " + png.getAbsolutePath());
        twitter.stop();
        media.stop();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
