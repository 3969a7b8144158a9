/*
 * Wraps a twitter4j Status and a profile image URL for display, with accessors that return "" or
 * -1 when there is no status or user, so callers need not check the status for null.
 */
package com.mivorio.dev24957.app175583;

import twitter4j.Status;
import twitter4j.User;

public final class Tweet {

    /**
     * Package-visible, and read directly by the list adapter for entities and the creation date.
     */
    Status status = null;
    final String imageUrl;

    public Tweet(Status tweet, String url) {
        status = tweet;
        imageUrl = url;
    }

    public boolean hasStatus() {
        return status != null;
    }

    public long getId() {
        // -1 stands for a tweet with no status.
        return (status != null) ? status.getId() : -1;
    }

    public String getUserName() {
        String userName = "";
        if (status != null) {
            User user = status.getUser();
            if (user!= null) {
                userName = user.getName();
            }
        }
        return userName;
    }

    public String getScreenName() {
        String screenName = "";
        if (status != null) {
            User user = status.getUser();
            if (user!= null) {
                screenName = user.getScreenName();
            }
        }
        return screenName;
    }

    public String getText() {
        return (status != null) ? status.getText() : "";
    }
}
