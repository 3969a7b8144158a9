/*
 * Shows a user timeline in a RecyclerView backed by the tweets list. onCreate starts the first
 * fetch, the scroll listener asks for the next older page when the last row comes into view, and
 * the TimelineTask callbacks fill the list or show a status line. The task field marks a fetch in
 * flight: it is set when a fetch starts, cleared in onResult, onRateLimited and onDestroy, and the
 * scroll listener only starts a fetch while it is null. The date of the next allowed request goes
 * into the default preferences through setStatusMessage and comes back through getNextRequestDate.
 */
package com.mivorio.dev24957.app175583;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

/**
 * Shows the timeline of the configured account. The first page is fetched on start and the next
 * one when the list is scrolled to its end. The date before which Twitter takes no new request is
 * kept in the preferences, so TimelineTask skips the requests it would refuse.
 */
public class Twitter60418 extends MivorioActivity implements TimelineTask.TimelineCallback {

    /**
     * Static, so every instance of this activity uses the same helper; shouldShowAd asks it with
     * the key "none".
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private static final int PAGE_SIZE = 20;
    private static final String NEXT_REQUEST_DATE = "Twitter60418_next_request_date";

    /**
     * Passed to the adapter, and each change made here is followed by notifyDataSetChanged.
     */
    private final ArrayList<Tweet> tweets = new ArrayList<>();
    /**
     * The same map is handed to every UserTimelineTask this activity starts.
     */
    private final ConcurrentHashMap<String, String> tokenParams = new ConcurrentHashMap<>();
    private TweetListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private TextView statusView;
    private TimelineTask task;
    /**
     * Turns false once a page comes back empty, which stops the scroll listener from asking for
     * more.
     */
    private boolean hasMore = true;

    @Override
    protected final boolean shouldShowAd() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Twitter";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Twitter60418_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.twitter_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.Twitter60418_activity_title);

        statusView = (TextView) findViewById(R.id.twitter_status);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.twitter_list);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TweetListAdapter(this, tweets);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // A fetch starts only when more pages may exist, no fetch is running, the list is
                // non-empty (paging needs a last tweet) and the last row is visible. For example,
                // with 20 tweets, last visible position 19 starts a fetch.
                if (hasMore && (task == null) && !tweets.isEmpty()
                        && (layoutManager.findLastVisibleItemPosition() >= tweets.size() - 1)) {
                    fetchTimeline(true);
                }
            }
        });
        fetchTimeline(false);
    }

    /**
     * Fetches the first page, or with more the page of tweets older than the last one shown.
     */
    private void fetchTimeline(boolean more) {
        Paging paging = new Paging(1, PAGE_SIZE);
        if (more) {
            // max_id is inclusive, so one below the oldest shown id asks for strictly older
            // tweets; for example, oldest id 1000 gives max_id 999.
            paging.setMaxId(tweets.get(tweets.size() - 1).getId() - 1);
        }
        String screenName = getString(R.string.Twitter60418_screen_name);
        // The page number stays 1 because older pages are reached through max_id, not page
        // numbers.
        task = new UserTimelineTask(tokenParams, this, getString(R.string.twitter_consumer_key),
                getString(R.string.twitter_consumer_secret), "", "", paging, more);
        // doInBackground reads its parameters as a String[].
        task.execute((Object[]) new String[]{screenName});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (task != null) {
            // A cancelled AsyncTask skips onPostExecute, so a fetch still running does not deliver
            // to the destroyed activity.
            task.cancel(true);
            task = null;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row menu's group id is the row's index.
        switch (item.getItemId()) {
            case R.id.share:
                // The group id carries the row index, so the tweet is looked up by its position in
                // the adapter.
                Tweet tweet = adapter.getTweet(item.getGroupId());
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, "@" + tweet.getScreenName() + ": " + tweet.getText() + " "
                        + TweetListAdapter.buildTweetUrl(tweet, 0, false));
                startActivity(Intent.createChooser(share, getString(R.string.twitter_menu_share)));
                return true;
            case R.id.follow_user:
                adapter.openTweet(this, item.getGroupId(), 1);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onResult(List<Tweet> tweetList, HashMap<String, String> cachedParams, boolean append, Paging paging) {
        task = null;
        if (tweetList != null) {
            // A first-page result replaces the list, and a later page appends older tweets at the
            // end.
            if (!append) {
                tweets.clear();
            }
            tweets.addAll(tweetList);
            // An empty page means the timeline has ended, so paging stops. A null list leaves both
            // the list and hasMore unchanged.
            hasMore = !tweetList.isEmpty();
            adapter.notifyDataSetChanged();
            showStatus("");
        }
    }

    @Override
    public void onRateLimited(Date nextRequestDate) {
        task = null;
        // Shows only the time of day of the next allowed request, in the short format of the
        // default locale.
        showStatus(getString(R.string.twitter_rate_limited, DateFormat.getTimeInstance(DateFormat.SHORT).format(nextRequestDate)));
    }

    @Override
    public void showError(String error) {
        showStatus(error);
    }

    /**
     * Keeps the date of the next allowed request ("" once it has passed).
     */
    @Override
    public void setStatusMessage(String message) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(NEXT_REQUEST_DATE, message).apply();
        // An empty message hides the status line; any other message is shown inside the rate-limit
        // text.
        showStatus(message.equals("") ? "" : getString(R.string.twitter_rate_limited, message));
    }

    @Override
    public String getNextRequestDate() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(NEXT_REQUEST_DATE, "");
    }

    private void showStatus(String message) {
        statusView.setText(message);
        // An empty message hides the line so it takes no space.
        statusView.setVisibility(message.equals("") ? View.GONE : View.VISIBLE);
    }
}
