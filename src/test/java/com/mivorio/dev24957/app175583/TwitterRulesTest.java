/*
 * Checks the rules behind the Twitter screen without any network. It covers how UserTimelineTask
 * cleans the name and unwraps retweets, how it holds back or reports rate limits and errors, what
 * URLs and entity spans TweetListAdapter builds, and the age steps of RelativeTime. fake builds
 * dynamic proxies of twitter4j interfaces that answer from a table keyed by method name, and
 * status uses it to build a Status with its User. Callback turns every call the task makes into a
 * string in log, so each test compares that log with an expected list. response and report push a
 * TwitterException carrying a hand-built HTTP answer through onProgressUpdate.
 */
package com.mivorio.dev24957.app175583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import twitter4j.HashtagEntity;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;
import twitter4j.conf.ConfigurationContext;
import twitter4j.internal.http.HttpResponse;

/** The rules the Twitter screen rests on: UserTimelineTask, TimelineTask, TweetListAdapter, RelativeTime. */
@RunWith(RobolectricTestRunner.class)
public class TwitterRulesTest {

    /** A proxy answering by method name (a Throwable is thrown, a Function is applied to the arguments). */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, final Object delegate, Object... answers) {
        // answers is read in name/value pairs: each even index is a method name and the entry
        // after it is the answer. A later pair with the same name replaces an earlier one, and an
        // odd-length array fails on answers[i + 1].
        final Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < answers.length; i += 2) {
            map.put((String) answers[i], answers[i + 1]);
        }
        // The order of the checks matters. A configured answer wins over the delegate, so one
        // method of a real object can be overridden, while the rest of the ResponseList fake still
        // reads from its backing List.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            Object v = map.get(m.getName());
            // An answer that is a Throwable is thrown from the call. TwitterException reaches the
            // caller unchanged because getUserTimeline declares it. An undeclared checked
            // exception would arrive wrapped by Proxy as UndeclaredThrowableException.
            if (v instanceof Throwable) {
                throw (Throwable) v;
            } else if (v instanceof Function) {
                // For a method with no parameters, args is null, so a Function answer must allow
                // for that.
                return ((Function<Object[], Object>) v).apply(args);
            } else if (v != null) {
                return v;
            } else if ((delegate != null) && m.getDeclaringClass().isInstance(delegate)) {
                return m.invoke(delegate, args);
            }
            // An unanswered method returns false, 0L, 0 or null by its return type. A call
            // returning any other primitive type must therefore be answered explicitly.
            Class<?> r = m.getReturnType();
            return (r == boolean.class) ? (Object) false : (r == long.class) ? (Object) 0L : (r == int.class) ? (Object) 0 : null;
        });
    }

    /**
     * Records each callback as "kind:value" in call order, so a test can assert both which
     * callbacks ran and their sequence.
     */
    static final class Callback implements TimelineTask.TimelineCallback {
        final List<String> log = new ArrayList<>();
        /**
         * An empty string means no retry date is stored. Tests replace it with a formatted date or
         * with text that does not parse.
         */
        String nextRequestDate = "";

        public void onResult(List<Tweet> tweets, HashMap<String, String> params, boolean append, Paging paging) {
            log.add("result");
        }
        public void onRateLimited(Date date) {
            // Logged in whole epoch seconds so it matches a time the test computes in seconds.
            log.add("rateLimited:" + date.getTime() / 1000);
        }
        public void showError(String error) {
            log.add("error:" + error);
        }
        public void setStatusMessage(String message) {
            log.add("status:" + message);
        }
        public String getNextRequestDate() {
            return nextRequestDate;
        }
    }

    /**
     * Only the id, user and text are answered. isRetweet therefore returns false, and the entities
     * and creation date return null.
     */
    private static Status status(long id, String screenName, String name, String text, String image) {
        User user = fake(User.class, null, "getScreenName", screenName, "getName", name, "getProfileImageURL", image);
        return fake(Status.class, null, "getId", id, "getUser", user, "getText", text);
    }

    /**
     * The task gets a fresh params map, fixed key and secret strings, and empty strings for the
     * last two credentials. A non-null paging makes fetchTimeline pass it to getUserTimeline as a
     * second argument.
     */
    private static UserTimelineTask task(Callback callback, Paging paging) {
        return new UserTimelineTask(new ConcurrentHashMap<String, String>(), callback, "key", "secret", "", "", paging, false);
    }

    @Test
    public void userTimelineTaskTrimsTheNameAndUnwrapsRetweets() throws Exception {
        // Each entry is the name that was asked for plus whether more than one argument came, that
        // is, whether a Paging was passed.
        final List<String> asked = new ArrayList<>();
        final Status original = status(1, "orig", "Original", "original text", "http://img/orig.png");
        // A retweet whose retweeted status is answered. The resulting Tweet must carry that inner
        // Status, not the wrapper.
        Status retweet = fake(Status.class, null, "isRetweet", true, "getRetweetedStatus", original,
                "getUser", original.getUser());
        // isRetweet is true but getRetweetedStatus is unanswered and returns null, so the task
        // must keep this status with its own text and its user's picture.
        Status lostRetweet = fake(Status.class, null, "isRetweet", true, "getText", "kept",
                "getUser", status(2, "rt", "RT", "", "http://img/rt.png").getUser());
        final List<Status> statuses = Arrays.asList(retweet, lostRetweet);
        // The timeline call is answered by a function that logs its arguments and returns a
        // ResponseList fake delegating to statuses.
        Twitter twitter = fake(Twitter.class, null, "getUserTimeline", (Function<Object[], Object>) a -> {
            asked.add(a[0] + "|" + (a.length > 1));
            return fake(ResponseList.class, statuses);
        });

        // Name cleaning traced through the assertion below: " @@abc " and "@ abc" both become
        // "abc", "a@b" keeps its inner @, and "" is passed on as "".
        for (String name : new String[]{" @@abc ", "@ abc", "a@b", ""}) {
            task(new Callback(), null).fetchTimeline(twitter, name);
        }
        // With Paging(2, 5) the call gains its second argument, which logs "abc|true".
        List<Tweet> tweets = task(new Callback(), new Paging(2, 5)).fetchTimeline(twitter, "abc");
        assertEquals(Arrays.asList("abc|false", "abc|false", "a@b|false", "|false", "abc|true"), asked);
        // assertSame shows the Tweet holds the retweeted Status object itself, not a copy.
        assertSame(original, tweets.get(0).status);
        assertEquals("http://img/orig.png", tweets.get(0).imageUrl);
        assertEquals("kept", tweets.get(1).getText());
        assertEquals("http://img/rt.png", tweets.get(1).imageUrl);

        // A failing call makes fetchTimeline return null rather than throw or return an empty
        // list.
        Twitter failing = fake(Twitter.class, null, "getUserTimeline", new TwitterException("down"));
        assertNull(task(new Callback(), null).fetchTimeline(failing, "abc"));
    }

    /**
     * Uses the same pattern and locale that assertRetryIn parses, so a formatted time round-trips
     * to the same second.
     */
    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault()).format(new Date(millis));
    }

    @Test
    public void onlyAStoredDateStillAheadHoldsTheRequestBack() {
        // Truncated to whole seconds, because the pattern drops milliseconds. Without this the
        // parsed value would not equal ahead. The time is one minute in the future.
        long ahead = System.currentTimeMillis() / 1000 * 1000 + 60000;
        Callback callback = new Callback();
        callback.nextRequestDate = format(ahead);
        UserTimelineTask held = task(callback, null);
        // Called directly, with no executor. A stored date still ahead must report it through
        // onRateLimited and cancel the task before any fetch.
        held.onPreExecute();
        assertEquals(Collections.singletonList("rateLimited:" + ahead / 1000), callback.log);
        assertTrue(held.isCancelled());

        // A past date is not held and sets an empty status message. Unparseable and empty dates
        // are not held and make no callback at all.
        String[][] cases = {{format(System.currentTimeMillis() - 60000), "status:"}, {"not a date", null}, {"", null}};
        for (String[] c : cases) {
            callback = new Callback();
            callback.nextRequestDate = c[0];
            UserTimelineTask free = task(callback, null);
            free.onPreExecute();
            assertFalse(free.isCancelled());
            assertEquals((c[1] != null) ? Collections.singletonList(c[1]) : Collections.emptyList(), callback.log);
        }
    }

    /**
     * Header pairs are read like fake's answers, each value wrapped in a one-element list. The
     * status code goes into the inherited statusCode field through an instance initializer.
     */
    private static HttpResponse response(final int code, String... headers) {
        final Map<String, List<String>> fields = new HashMap<>();
        for (int i = 0; i < headers.length; i += 2) {
            fields.put(headers[i], Collections.singletonList(headers[i + 1]));
        }
        return new HttpResponse(ConfigurationContext.getInstance()) {
            {
                statusCode = code;
            }
            public String getResponseHeader(String name) {
                // A header that was not supplied returns null.
                return fields.containsKey(name) ? fields.get(name).get(0) : null;
            }
            public Map<String, List<String>> getResponseHeaderFields() {
                return fields;
            }
            public void disconnect() {
            }
        };
    }

    /**
     * Runs the task's error reporting on a single exception and returns what the callback logged.
     */
    private static List<String> report(TwitterException e) {
        Callback callback = new Callback();
        task(callback, null).onProgressUpdate(new TwitterException[]{e});
        return callback.log;
    }

    /**
     * The app and twitter4j read the wall clock themselves, so the retry time is checked against reads taken
     * just before and after the report (whole seconds, twitter4j truncating), never against a later read alone.
     */
    private static void assertRetryIn(int seconds, long before, TwitterException e) throws Exception {
        // Read after the report, so after is at least every clock read made inside it.
        List<String> log = report(e);
        long after = System.currentTimeMillis();
        assertEquals(1, log.size());
        // substring(7) drops the "status:" prefix: the rate-limit report arrives as a status
        // message holding the formatted retry time.
        long retry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault()).parse(log.get(0).substring(7)).getTime();
        // Only the lower bound has slack. Truncation to seconds only moves the time earlier, so
        // the upper bound needs none. For seconds = 120 and before = 1,000,500 ms, the retry must
        // fall between 1,117,500 and after + 120,000.
        assertTrue(log.get(0), (retry >= before + seconds * 1000L - 3000) && (retry <= after + seconds * 1000L));
    }

    @Test
    public void rateLimitAnswersStoreTheRetryTime_errorsPickTheLastMatchingMessage() throws Exception {
        // An error body in Twitter's JSON form. Its message is what a plain 404 report must show.
        String body = "{\"errors\":[{\"message\":\"Sorry, that page does not exist\",\"code\":34}]}";
        // Status 420 with Retry-After 120 must set the retry time about 120 seconds from now.
        assertRetryIn(120, System.currentTimeMillis(), new TwitterException(body, response(420, "Retry-After", "120")));
        long before = System.currentTimeMillis();
        // Status 400 with the limit used up carries an absolute reset time in epoch seconds,
        // before / 1000 + 300. The same before is passed in so the window is measured from it.
        assertRetryIn(300, before, new TwitterException(body, response(400, "X-Rate-Limit-Limit", "180",
                "X-Rate-Limit-Remaining", "0", "X-Rate-Limit-Reset", String.valueOf(before / 1000 + 300))));
        // A bare 429 without any rate-limit headers reports nothing at all.
        assertEquals(Collections.emptyList(), report(new TwitterException(body, response(429))));

        Context app = RuntimeEnvironment.getApplication();
        String credentials = app.getString(R.string.twitter_missing_oath_credentials);
        String network = app.getString(R.string.network_connection_error);
        // 404 shows the message taken from the JSON body.
        assertEquals(Collections.singletonList("error:Sorry, that page does not exist"),
                report(new TwitterException(body, response(404))));
        // Without an HTTP response, the exception's own message is shown as it is.
        assertEquals(Collections.singletonList("error:plain failure"), report(new TwitterException("plain failure")));
        // With status code 1024, a plain Exception cause gives the credentials message, while an
        // IOException cause gives the network message.
        assertEquals(Collections.singletonList("error:" + credentials),
                report(new TwitterException(body, new Exception(), 1024)));
        assertEquals(Collections.singletonList("error:" + network),
                report(new TwitterException("refused", new IOException("refused"), 1024)));

        // Once ACCESS_NETWORK_STATE is granted, an IOException with status -1 still gives the
        // network message while a network is active, and no_data_connection once the active
        // network is removed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        assertEquals(Collections.singletonList("error:" + network),
                report(new TwitterException("refused", new IOException("refused"), -1)));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(Collections.singletonList("error:" + app.getString(R.string.no_data_connection)),
                report(new TwitterException("refused", new IOException("refused"), -1)));
    }

    @Test
    public void adapterBuildsAppAndWebUrls() {
        // An empty image URL, used for both the tweet and the author cases below.
        Tweet tweet = new Tweet(status(7, "abc", "Abc", "hi", ""), "");
        assertEquals("twitter://tweet?status_id=7", TweetListAdapter.buildTweetUrl(tweet, 0, true));
        assertEquals("https://mobile.twitter.com/abc/status/7", TweetListAdapter.buildTweetUrl(tweet, 0, false));
        assertEquals("twitter://user?screen_name=abc", TweetListAdapter.buildTweetUrl(tweet, 1, true));
        assertEquals("https://mobile.twitter.com/abc", TweetListAdapter.buildTweetUrl(tweet, 1, false));
        // A Tweet without a status gives "", while no Tweet at all gives null.
        assertEquals("", TweetListAdapter.buildTweetUrl(new Tweet(null, ""), 1, true));
        assertNull(TweetListAdapter.buildTweetUrl(null, 0, true));
    }

    @Test
    public void adapterPullsSpansPastTheTextBackAndDropsTheRest() {
        // Ranges are measured against "hi @abc", which has length 7. This span, 3-7, fits inside
        // the text.
        UserMentionEntity inRange = fake(UserMentionEntity.class, null, "getStart", 3, "getEnd", 7);
        // This span, 4-10, is 6 long and runs past the end. Pulling it back to end at 7 gives 1-7.
        HashtagEntity pastEnd = fake(HashtagEntity.class, null, "getStart", 4, "getEnd", 10);
        // A negative start is dropped.
        URLEntity negative = fake(URLEntity.class, null, "getStart", -1, "getEnd", 2);
        // A span 20 long cannot fit into 7 characters, so it is dropped.
        URLEntity tooLong = fake(URLEntity.class, null, "getStart", 0, "getEnd", 20);
        User user = fake(User.class, null, "getScreenName", "abc", "getName", "");
        Status status = fake(Status.class, null, "getId", 7L, "getUser", user, "getText", "hi @abc",
                "getUserMentionEntities", new UserMentionEntity[]{inRange},
                "getHashtagEntities", new HashtagEntity[]{pastEnd},
                "getURLEntities", new URLEntity[]{negative, tooLong});
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<Tweet> tweets = new ArrayList<>(Collections.singletonList(new Tweet(status, "")));
        TweetListAdapter adapter = new TweetListAdapter(context, tweets);
        // A FrameLayout is enough as the parent. View type 0 is the only type the test binds.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);

        Spanned text = (Spanned) ((TextView) holder.itemView.findViewById(R.id.twitter_description)).getText();
        List<String> spans = new ArrayList<>();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            spans.add(text.getSpanStart(span) + "-" + text.getSpanEnd(span));
        }
        Collections.sort(spans);
        // Sorted as strings, because getSpans gives no fixed order. Only the in-range mention and
        // the pulled-back hashtag remain.
        assertEquals(Arrays.asList("1-7", "3-7"), spans);
        // no display name: the screen name takes its place
        assertEquals("@abc", ((TextView) holder.itemView.findViewById(R.id.twitter_name)).getText().toString());
        // The screen name line stays empty once the name field has taken the screen name.
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.twitter_screenname)).getText().toString());
        // getCreatedAt is unanswered and returns null, which leaves the date empty.
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.twitter_date)).getText().toString());
    }

    @Test
    public void relativeTimeSteps() {
        // A fixed now keeps every expected string independent of the clock.
        Date now = new Date(1700000000000L);
        // Each step floors. A future time (-5) clamps to 0s, 60 becomes 1m, 3599 stays 59m, 86399
        // stays 23h, and one second under 7 days is still 6d.
        long[] agoSeconds = {-5, 0, 59, 60, 3599, 3600, 86399, 86400, 6 * 86400 + 86399};
        String[] expected = {"0s", "0s", "59s", "1m", "59m", "1h", "23h", "1d", "6d"};
        for (int i = 0; i < agoSeconds.length; i++) {
            assertEquals(expected[i], RelativeTime.format(new Date(now.getTime() - agoSeconds[i] * 1000), now));
        }
        // Exactly 7 days switches to a day-and-month date in the default locale.
        Date weekAgo = new Date(now.getTime() - 7 * 86400000L);
        assertEquals(new SimpleDateFormat("d MMM", Locale.getDefault()).format(weekAgo), RelativeTime.format(weekAgo, now));
        // Going 400 days back must give the date with its year.
        Date lastYear = new Date(now.getTime() - 400 * 86400000L);
        assertEquals(new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(lastYear),
                RelativeTime.format(lastYear, now));
    }
}
