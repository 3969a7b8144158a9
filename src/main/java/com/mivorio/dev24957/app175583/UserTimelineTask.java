/*
 * Fetches a user's timeline by screen name on the background thread, optionally paged. Each
 * status, with retweets replaced by the retweeted original, is turned into a Tweet along with its
 * author's profile image URL. The result is null when there are no parameters, the task was
 * cancelled before the request, or the request failed.
 */
package com.mivorio.dev24957.app175583;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

final class UserTimelineTask extends TimelineTask {

    public UserTimelineTask(ConcurrentHashMap<String, String> tokenParams, TimelineCallback callback,
                            String consumerKey, String consumerSecret, String token, String tokenSecret,
                            Paging pg, boolean append) {
        super(tokenParams, callback, consumerKey, consumerSecret, token, tokenSecret, pg, append);
    }

    /**
     * Fetch a timeline.
     * @param twitter Twitter Object.
     * @param params Screen name; leading '@' characters are stripped.
     * @return List of Tweets or null if not returned correctly.
     */
    @Override
    public List<Tweet> fetchTimeline(Twitter twitter, String... params) {
        List<Tweet> tweets = null;

        // With no parameters, null goes back to fetchTweets.
        if (params == null) {
            return null;
        }
        String screenName = params[0];
        if ((screenName != null) && !screenName.equals("")) {
            // Whitespace and leading '@' signs are removed: "  @@abc " trims to "@@abc", the index
            // stops at 2, and the name becomes "abc".
            screenName = screenName.trim();

            int atSignIdx = 0;
            while ((atSignIdx < screenName.length()) && (screenName.charAt(atSignIdx) == '@')) {
                ++atSignIdx;
            }
            screenName = screenName.substring(atSignIdx).trim();
        }
// Get timeline.
        List<twitter4j.Status> timeline = null;

        // A task cancelled before this point skips the network request and returns null.
        if ((twitter != null) && !isCancelled()) {
            try {
                if (paging != null) {
                    timeline = twitter.getUserTimeline(screenName, paging);
                } else {
                    timeline = twitter.getUserTimeline(screenName);
                }
            } catch (TwitterException e) {
                e.printStackTrace();
                // Report the error on the UI thread.
                reportError(e);
            }
        }
        if ((timeline != null) &&  (twitter != null)) {
            tweets = new ArrayList<>();
            for (twitter4j.Status s : timeline) {
                // Cancelling partway through stops the loop, and the tweets built so far are
                // returned.
                if (isCancelled()) {
                    break;
                }
                // A retweet is swapped for its original, so the row shows the original author,
                // text and image.
                if (s.isRetweet()) {
                    twitter4j.Status retweeted = s.getRetweetedStatus();
                    if (retweeted != null) {
                        s = retweeted;
                    }
                }
                String userImageUrl = s.getUser().getProfileImageURL().toString();
                if (userImageUrl != null) {
                    tweets.add(new Tweet(s, userImageUrl));
                }
            }
        }
        return tweets;
    }
}
