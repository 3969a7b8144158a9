/*
 * Runs a Twitter timeline fetch in the background with application-only authentication and reports
 * back through a weakly held callback. On the UI thread, onPreExecute asks the callback for the
 * next allowed request time and cancels the task while that time is still ahead. doInBackground
 * obtains a bearer token and then calls the subclass's fetchTimeline. Errors go through
 * publishProgress to onProgressUpdate, which shows a rate limit as a retry time and anything else
 * as an error message. onPostExecute hands the tweets, the append flag, the paging and the
 * parameters copied at construction to onResult.
 */
package com.mivorio.dev24957.app175583;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.RateLimitStatus;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

abstract class TimelineTask extends AsyncTask {
    /**
     * Every method is called on the UI thread: onResult from onPostExecute, onRateLimited from
     * onPreExecute, setStatusMessage from onPreExecute and onProgressUpdate, and showError from
     * onProgressUpdate.
     */
    public interface TimelineCallback {

        public void onResult(List<Tweet> tweetList, HashMap<String, String> cachedParams, boolean append, Paging paging);
        /**
         * Show the date when the next request can be made.
         * @param nextRequestDate The next date when requests can be made.
         */
        public void onRateLimited(Date nextRequestDate);

        public void showError(String error);

        public void setStatusMessage(String message);

        /**
         * Must return "" when there is no limit, or a date in the dateFormat pattern; onPreExecute
         * calls equals on the result.
         */
        public String getNextRequestDate();
    }

    // Status code given to the error raised when the bearer token can't be obtained.
    private static final int MISSING_CREDENTIALS_STATUS = 1024;

    private boolean append;

    /**
     * A snapshot of the token parameters taken at construction, so later changes to the shared map
     * do not alter what onResult receives.
     */
    private HashMap<String, String> cachedParams;
    private ConcurrentHashMap<String, String> tokenMap;
    /**
     * A weak reference, so the task does not keep the callback's owner alive; each use checks both
     * the reference and its target for null.
     */
    private WeakReference<TimelineCallback> callbackRef = null;

    private String consumerKey = "";
    private String consumerSecret = "";
    private String accessToken = "";
    private String accessSecret = "";

    /**
     * Static and shared by all instances; the first constructor call loads it from resources.
     */
    private static String missingCredentialsMessage = null;

    protected Paging paging;

    public TimelineTask(ConcurrentHashMap<String, String> tokenParams, TimelineCallback callback,
                        String key, String secret, String token, String tokenSecret,
                        Paging pg, boolean append) {
        cachedParams = new HashMap<String, String>(tokenParams);
        paging = pg;
        this.append = append;
        tokenMap = tokenParams;
        callbackRef = new WeakReference<>(callback);
        consumerKey = key;
        consumerSecret = secret;
        accessToken = token;
        accessSecret = tokenSecret;

        if (missingCredentialsMessage == null) {
            Resources res = MivorioApplication.getAppResources();
            missingCredentialsMessage = res.getString(R.string.twitter_missing_oath_credentials);
        }
    }

    /**
     * Formats the current time plus the given seconds; 90 gives the time 90 seconds from now, and
     * 0 gives the current time cut to whole seconds.
     */
    private static String formatRetryTime(int secondsUntilRetry) {
        String retryDate = null;

        Calendar cal = Calendar.getInstance();
        if (cal != null) {
            cal.setTime(new Date());
            cal.add(Calendar.SECOND, secondsUntilRetry);

            Date newDate = cal.getTime();
            if (newDate != null) {
                SimpleDateFormat format = dateFormat();
                retryDate = format.format(newDate);
            }
        }
        return retryDate;
    }

    /**
     * A new instance is made on each call. The string from getNextRequestDate must use this pattern,
     * or parseDate yields null and the rate check is skipped.
     */
    private static SimpleDateFormat dateFormat() {
        // The pattern ends with a zone offset, so a formatted string parses back to the same
        // instant.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
    }

    /**
     * Returns null for null, empty or unparsable input, and callers skip the rate check on null.
     */
    private static Date parseDate(String strDate) {
        Date date = null;
        if ((strDate != null) && !strDate.equals("")) {
            SimpleDateFormat format = dateFormat();
            try {
                date = format.parse(strDate);
            } catch (ParseException e) {
                // All null
            }
        }
        return date;
    }



    /**
     * Continue to fetch tweets.
     * @param params Optional parameter for the timeline, eg a screen name.
     * @return List of Tweets expected. Null otherwise.
     */
    @Override
    protected List<Tweet> doInBackground(Object[] params) {
        // The cast needs the argument array to be an actual String[].
        return fetchTweets((String[]) params);
    }

    private List<Tweet> fetchTweets(String... params) {
        List<Tweet> tweetList = null;
        ConfigurationBuilder builder = new ConfigurationBuilder();
        // Only the consumer key and secret are needed for application-only auth; entities are
        // included so mention, hashtag and URL offsets reach the list adapter for highlighting.
        builder.setIncludeEntitiesEnabled(true).setUseSSL(true).setApplicationOnlyAuthEnabled(true)
                .setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(consumerSecret);
        TwitterFactory factory = new TwitterFactory(builder.build());
        Twitter twitter = factory.getInstance();
        // Get the bearer token for application-only authentication.
        try {
            // The bearer token must be fetched before any timeline call; on failure the error is
            // rethrown with the custom status code so onProgressUpdate shows the
            // missing-credentials text, and null is returned.
            twitter.getOAuth2Token();
        } catch (TwitterException e) {
            reportError(new TwitterException(e.getMessage(), e,
                                            MISSING_CREDENTIALS_STATUS));
            return tweetList;
        }
        try {
           tweetList = fetchTimeline(twitter, params);
        } catch (IllegalStateException e) {
           // An IllegalStateException from the subclass is wrapped and reported, and the result
           // stays null.
           reportError(new TwitterException(e));
        }
        return tweetList;
    }

    protected final void reportError(TwitterException te) {
        // Only the first element of the array is read by onProgressUpdate on the UI thread.
        publishProgress(new TwitterException[] { te} );
    }

    /**
     * Runs on the background thread; implementations report their own errors through reportError
     * and return null when nothing was fetched.
     */
    public abstract List<Tweet> fetchTimeline(Twitter twitter, String... params);

    /**
     * Drop the callback once the task has been cancelled.
     * @param result Unused.
     */
    @Override
    protected void onCancelled(Object result) {
        callbackRef = null;
    }

    /**
     * Notify the callback that the list of Tweets has been returned by the Task..
     * @param result A list of Tweets.
     */
    @Override
    protected void onPostExecute(Object result) {
        List<Tweet> tweets = (List<Tweet>)result;
        if (callbackRef != null) {
            TimelineCallback callback = callbackRef.get();
            if (callback != null) {
                // tweets is null when the token or the fetch failed, and the callback receives
                // that null.
                callback.onResult(tweets, cachedParams, append, paging);
            }
        }
    }

    /**
     * If rate limited, cancel the Task.
     */
    @Override
    protected void onPreExecute() {
        // Stays "" when the callback is gone, which skips the rate check.
        String fetchDate = "";
        if (callbackRef != null) {
            TimelineCallback callback = callbackRef.get();
            if (callback != null) {
                fetchDate = callback.getNextRequestDate();
            }
        }

        if (!fetchDate.equals("")) {
            Date nextRequestDate = parseDate(fetchDate);
            // The current time goes through the same format and parse as the stored date, so both
            // are compared at whole-second precision.
            Date currentDate = parseDate(formatRetryTime(0));

            if ((nextRequestDate != null) && (currentDate != null)) {
                // With a next request at 12:00:30 and the time now 12:00:10, the comparison is
                // negative: the callback is told and the task is cancelled before its fetch, so
                // onPostExecute is not delivered.
                if (currentDate.compareTo(nextRequestDate) < 0) {
                    if (callbackRef != null) {
                        TimelineCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onRateLimited(nextRequestDate);
                        }
                    }
                    cancel(true);
                } else {
                    if (callbackRef != null) {
                        TimelineCallback callback = callbackRef.get();
                        if (callback != null) {
                            // Once the limit has passed, the old retry time is cleared from the
                            // status.
                            callback.setStatusMessage("");
                        }
                    }
                }
            }
        }
    }

    /**
     * Report an error from the background fetch on the UI thread:
     * a rate limit as the time of the next allowed request, anything else as an error message.
     * @param values The reported TwitterException.
     */
    @Override
    protected void onProgressUpdate(Object[] values) {
        TwitterException[] exceptions = (TwitterException[])values;
        TwitterException errorReport = ((exceptions != null) &&
                                        (exceptions[0] != null)) ? exceptions[0] : null;

        if (errorReport != null) {
            // For 420 the Retry-After seconds are used, and for 400 and 429 the seconds until the
            // rate limit resets. Other codes leave 0, and nothing is shown.
            if (errorReport.exceededRateLimitation()) {
                // A 420 uses the Retry-After seconds, while 400 and 429 use the reset time; a 429
                // resetting in 300 seconds shows the time 300 seconds from now.
                int secondsUntilRetry = 0;
                if (errorReport.getStatusCode() == TwitterException.ENHANCE_YOUR_CLAIM) {
                    secondsUntilRetry = errorReport.getRetryAfter();
                } else if ((errorReport.getStatusCode() == TwitterException.BAD_REQUEST)
                        || (errorReport.getStatusCode() == TwitterException.TOO_MANY_REQUESTS)) {
                    RateLimitStatus rateLimitStatus = errorReport.getRateLimitStatus();
                    if (rateLimitStatus != null) {
                        secondsUntilRetry = rateLimitStatus.getSecondsUntilReset();
                    }
                }
                if (secondsUntilRetry != 0) {

                    String retryStr = formatRetryTime(secondsUntilRetry);
                    if ((retryStr != null) && (callbackRef != null)) {
                            TimelineCallback callback = callbackRef.get();
                            if (callback != null) {
                                callback.setStatusMessage(retryStr);
                            }
                    }
                }
            } else {
                // Later checks override earlier ones: the API message, then the
                // missing-credentials text, then the network error text, and last the
                // no-connection text.
                TimelineCallback callback = callbackRef.get();
                if (callback != null) {
                    String msg = errorReport.getErrorMessage();
                    if (msg == null) {
                        msg = errorReport.getMessage();
                    }
                    if (errorReport.getStatusCode() == MISSING_CREDENTIALS_STATUS) {
                        msg = missingCredentialsMessage;
                    }
                    if (errorReport.isCausedByNetworkIssue()) {
                         Resources res = MivorioApplication.getAppResources();
                         msg = res.getString(R.string.network_connection_error);
                    }
                    boolean hasNetworkStatePermission = false;
                    Context context = MivorioApplication.getAppContext();
                    // The connectivity check runs only with ACCESS_NETWORK_STATE granted, since
                    // querying the network state needs that permission.
                    int permissionCheck = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        hasNetworkStatePermission = true;
                    }
                    if (hasNetworkStatePermission && !NetworkUtils.isConnected(context)) {
                        Resources res = MivorioApplication.getAppResources();
                        msg = res.getString(R.string.no_data_connection);
                    }

                    callback.showError(msg);
                }
            }
        }
    }

}
