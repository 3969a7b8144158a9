package com.mivorio.dev24957.app175583;

import android.net.Uri;

/**
 * Tells the links the web page screens meet apart and formats them for messages.
 */
public final class UriUtils {
    /** The app's own link scheme. */
    static final String APP_SCHEME = "mivorio";
    private static final int MAX_DISPLAY_LENGTH = 40;

    private UriUtils() {
    }

    public static boolean isAppSchemeUri(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    /**
     * A URI the WebView loads itself: http, https, file, about and data.
     */
    public static boolean isInternalUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
                || "about".equals(scheme) || "data".equals(scheme);
    }

    /**
     * The URI as a reader sees it, with its escapes decoded.
     */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Shortens a text longer than 40 characters to its first 39 and an ellipsis.
     */
    public static String formatForDisplay(String text) {
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /**
     * A tel URI holding only the number of the given tel link (its fragment dropped).
     */
    public static Uri getDialTarget(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }
}
