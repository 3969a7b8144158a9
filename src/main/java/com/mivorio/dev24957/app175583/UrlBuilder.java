/*
 * Wraps Uri.Builder to set a scheme, an encoded query and an encoded fragment. It also keeps track
 * of a fragment that is present but empty and adds a trailing '#' itself in toString, since the
 * builder's output has nothing after the path or query for an empty fragment.
 */
package com.mivorio.dev24957.app175583;

import android.net.Uri;

/**
 * Helper to encode the fragment.
 */
public final class UrlBuilder {
    public static final String TAG = UrlBuilder.class.getSimpleName();
    Uri.Builder builder;
    /**
     * True only when the fragment is non-null and exactly "".
     */
    private boolean emptyFragment;


    public UrlBuilder() {
        builder = new Uri.Builder();
    }

    private UrlBuilder(Uri uri) {
        if (uri != null) {
            String fragment = uri.getEncodedFragment();
// Keep the '#' if the original contains it without a fragment value.
            emptyFragment = ((fragment != null) && fragment.isEmpty());
            // buildUpon starts from every part of the given URI, and only the setters below change
            // it.
            builder = uri.buildUpon();
        } else {
            builder = new Uri.Builder();
        }
    }

    public static UrlBuilder of(Uri uri) {
        return new UrlBuilder(uri);
    }

    public UrlBuilder setScheme(String scheme) {
        builder.scheme(scheme);
        return this;
    }

    public UrlBuilder setEncodedQuery(String query) {
        builder.encodedQuery(query);
        return this;
    }

    public UrlBuilder setEncodedFragment(String fragment) {
        // null clears the fragment and the flag, and "" keeps a bare '#'.
        emptyFragment = ((fragment != null) && fragment.isEmpty());
        builder.encodedFragment(fragment);
        return this;
    }

    @Override
    public String toString() {
        return (emptyFragment) ? (builder.toString() + "#") : builder.toString();
    }
}
