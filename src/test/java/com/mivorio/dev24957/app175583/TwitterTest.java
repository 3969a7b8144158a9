/*
 * Runs the Twitter60418 screen in Robolectric against a local TwitterServer. The server serves a
 * timeline from a TSV file, limits how many requests it accepts and checks the consumer key.
 * startServer points twitter4j at the server through system properties, and tearDown stops it and
 * clears them so one test cannot steer the next. Fetches finish on a background thread, so await
 * polls a condition while advancing the main looper, and open drains main-thread work queued
 * during creation. The tests then read the RecyclerView, the status TextView and the server's
 * count of timeline requests.
 */
package com.mivorio.dev24957.app175583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.server.TwitterServer;

/** The Twitter screen against the stand-in server (stubs/server/TwitterServer.java). */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    /**
     * Set by startServer. tearDown calls stop on it unconditionally, so every test must start a
     * server first.
     */
    private TwitterServer server;

    private void startServer(int requestsPerWindow, String key) throws Exception {
        // Port 0 lets the server choose a free port, which is why the base URL is read back from
        // it. requestsPerWindow is the request quota, and a key other than CONSUMER_KEY makes the
        // server refuse the credentials.
        server = new TwitterServer(0, Paths.get("stubs/server/twitter-timeline.tsv"), requestsPerWindow, 60,
                key, TwitterServer.CONSUMER_SECRET);
        // Set before any activity opens, since twitter4j reads these properties when it builds its
        // configuration.
        System.setProperty("twitter4j.restBaseURL", server.getBaseUrl() + "/1.1/");
        System.setProperty("twitter4j.oauth2.tokenURL", server.getBaseUrl() + "/oauth2/token");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("twitter4j.restBaseURL");
        System.clearProperty("twitter4j.oauth2.tokenURL");
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds, roughly 5 s of sleeping. The sleep lets the background fetch progress,
        // and idleFor runs the results it posts to the main thread. The final assert turns a
        // timeout into a failure instead of a hang.
        for (int i = 0; (i < 500) && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    private static Twitter60418 open() {
        return open(null);
    }

    private static Twitter60418 open(Intent intent) {
        // setup drives the activity through create, start and resume. A null intent gives the
        // screen's default launch.
        Twitter60418 activity = Robolectric.buildActivity(Twitter60418.class, intent).setup().get();
        // Runs whatever creation posted to the main looper, so callers see the state after the
        // first frame.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(Twitter60418 activity) {
        return (RecyclerView) activity.findViewById(R.id.twitter_list);
    }

    private static TextView status(Twitter60418 activity) {
        return (TextView) activity.findViewById(R.id.twitter_status);
    }

    /**
     * More than two child rows means the fetch result arrived and the list laid out its rows.
     */
    private static Twitter60418 openLoaded() throws Exception {
        final Twitter60418 activity = open();
        await(() -> list(activity).getChildCount() > 2);
        return activity;
    }

    @Test
    public void showsTheTimelineWithColouredEntitiesDatesAndPictures() throws Exception {
        startServer(10, TwitterServer.CONSUMER_KEY);
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // The screen is launched through the dashboard's own list. Its position comes from the
        // class-name array, so the launch path is covered too.
        int index = Arrays.asList(dashboard.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Twitter60418");
        ((ListView) dashboard.findViewById(R.id.list)).performItemClick(null, index, index);
        final Twitter60418 activity = open(shadowOf(dashboard).getNextStartedActivity());
        await(() -> list(activity).getChildCount() > 2);
        RecyclerView list = list(activity);
        // The served timeline has 8 tweets. A successful fetch leaves no stored retry date and
        // keeps the status line hidden.
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("", activity.getNextRequestDate());
        assertEquals(View.GONE, status(activity).getVisibility());

        View row = list.getChildAt(1);
        assertEquals("Mivorio Cafe", ((TextView) row.findViewById(R.id.twitter_name)).getText().toString());
        assertEquals("@mivorio", ((TextView) row.findViewById(R.id.twitter_screenname)).getText().toString());
        assertEquals("45m", ((TextView) row.findViewById(R.id.twitter_date)).getText().toString());
        Spanned text = (Spanned) ((TextView) row.findViewById(R.id.twitter_description)).getText();
        assertEquals("Thanks @cityguide for the kind review https://example.com/review", text.toString());
        // Exactly two entity spans, the mention and the URL, both in the theme's accent colour.
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        int accent = ThemeUtils.resolveColor(activity, R.attr.colorAccent);
        assertEquals(accent, spans[0].getForegroundColor());
        assertEquals("@cityguide", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        assertEquals("https://example.com/review",
                text.subSequence(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])).toString());

        // the retweet shows the original author
        View retweet = list.getChildAt(2);
        assertEquals("City Guide", ((TextView) retweet.findViewById(R.id.twitter_name)).getText().toString());

        // Row 0's tweet has a picture. The test waits until the loaded bitmap replaces the
        // placeholder, after which the tag must be empty.
        final ImageView picture = (ImageView) list.getChildAt(0).findViewById(R.id.thumbnail);
        await(() -> picture.getDrawable() instanceof BitmapDrawable);
        assertNull(picture.getTag());

        // the row recycled for a tweet with no picture shows the placeholder, not the last picture
        TweetListAdapter adapter = (TweetListAdapter) list.getAdapter();
        // Tweet 1 is rebuilt with the same status but no image URL. Binding it into row 0's holder
        // imitates a recycled row that last showed a picture.
        adapter.tweets.set(1, new Tweet(adapter.tweets.get(1).status, ""));
        adapter.onBindViewHolder(list.getChildViewHolder(list.getChildAt(0)), 1);
        assertTrue(picture.getDrawable() instanceof GradientDrawable);
    }

    @Test
    public void tapOpensTheTweetInTheTwitterAppElseTheToast_rowMenuSharesAndOpensTheAuthor() throws Exception {
        startServer(10, TwitterServer.CONSUMER_KEY);
        Twitter60418 activity = openLoaded();
        // With activity checking on, startActivity fails when nothing resolves. With neither the
        // Twitter app nor a browser known, the tap ends in the error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        list(activity).getChildAt(0).performClick();
        assertEquals(activity.getString(R.string.error_loading_twitter_url), ShadowToast.getTextOfLatestToast());

        // the last fallback asks for a browser: Android resolves its selector, which must find one
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_APP_BROWSER);
        main.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, main);
        // Checking is turned off so the browser intent is recorded. Its selector is then resolved
        // against the registered browser, and checking is turned back on afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        ContactIntents.openInBrowser(activity, "https://mobile.twitter.com/mivorio/status/1024");
        Intent selector = shadowOf(activity).getNextStartedActivity().getSelector();
        assertEquals("com.example.browser", activity.getPackageManager().resolveActivity(selector, 0).activityInfo.packageName);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // An activity that accepts VIEW twitter: links makes the tap open the app URI with the
        // package set, instead of the toast.
        ComponentName twitterApp = new ComponentName("com.twitter.android", "com.twitter.android.UrlInterpreterActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("twitter");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(twitterApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(twitterApp, filter);

        list(activity).getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("twitter://tweet?status_id=1025", opened.getDataString());
        assertEquals("com.twitter.android", opened.getPackage());

        // The items are built by hand. follow_user must open the author's app URI, and share must
        // start a chooser.
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onContextItemSelected(menu.add(1, R.id.follow_user, 0, "follow")));
        assertEquals("twitter://user?screen_name=mivorio", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false); // a device always has the chooser
        assertTrue(activity.onContextItemSelected(menu.add(1, R.id.share, 0, "share")));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT. Its text is "@screen name:
        // tweet text" followed by the tweet's web URL.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("@mivorio: Thanks @cityguide for the kind review https://example.com/review"
                + " https://mobile.twitter.com/mivorio/status/1024", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refusedCredentialsShowTheCredentialsMessage() throws Exception {
        // The server expects a different key, so the token request fails. The timeline is never
        // requested, and the credentials message is shown.
        startServer(10, "another-key");
        final Twitter60418 activity = open();
        await(() -> status(activity).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.twitter_missing_oath_credentials), status(activity).getText().toString());
        assertEquals(0, server.getTimelineRequests());
    }

    @Test
    public void rateLimitAnswerIsKeptAndTheNextFetchBeforeItIsNotSent() throws Exception {
        // A quota of one: the first screen uses it, and the second screen's fetch gets the
        // rate-limit answer.
        startServer(1, TwitterServer.CONSUMER_KEY);
        openLoaded();
        final Twitter60418 limited = open();
        // A non-empty next request date means the rate-limit answer was stored.
        await(() -> !limited.getNextRequestDate().equals(""));
        assertEquals(2, server.getTimelineRequests());
        assertTrue(status(limited).getText().toString().startsWith("Too many requests"));

        // Opened while the stored date is still ahead, the third screen holds its fetch. The count
        // stays at 2, the list stays empty and the message is still shown.
        Twitter60418 later = open();
        assertEquals(2, server.getTimelineRequests());
        assertTrue(status(later).getText().toString().startsWith("Too many requests"));
        assertEquals(0, list(later).getAdapter().getItemCount());
    }

    @Test
    public void networkFailureShowsTheNetworkMessage() throws Exception {
        startServer(10, TwitterServer.CONSUMER_KEY);
        // Replaces the REST base URL, after startServer set it, with port 1 on the loopback
        // address, where the connection is expected to fail. The token URL still reaches the
        // server.
        System.setProperty("twitter4j.restBaseURL", "http://127.0.0.1:1/1.1/");
        final Twitter60418 activity = open();
        await(() -> status(activity).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.network_connection_error), status(activity).getText().toString());
    }
}
