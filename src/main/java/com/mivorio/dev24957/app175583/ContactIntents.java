/*
 * Builds intents that send phone numbers, mail, messages, map queries, web links and app shares to
 * other apps. Calls made from an Activity go through start, which reports a missing handler as
 * false, and some callers then show a toast. openUrl and openInBrowser instead let
 * ActivityNotFoundException reach the caller and add NEW_TASK when the context is not an Activity.
 * openAppUri maps a link's host to one of the app's own screen classes.
 */
package com.mivorio.dev24957.app175583;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Intents that hand phone numbers, addresses, links and shares to other apps. */
public final class ContactIntents {

    private ContactIntents() {
    }

    /** Links that open a contact app (dialer, mail, messaging, map) rather than a page. */
    public static boolean isContactUrl(String url) {
        // A link without a scheme gives null; the constants are compared first, so null simply
        // matches none of them.
        String scheme = Uri.parse(url).getScheme();
        return "tel".equals(scheme) || "mailto".equals(scheme) || "sms".equals(scheme)
                || "smsto".equals(scheme) || "geo".equals(scheme);
    }

    /** False when no app takes the link. */
    public static boolean openContact(Activity activity, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        Intent intent;
        if ("tel".equals(scheme)) {
            // ACTION_DIAL fills in the dialer without placing the call.
            intent = new Intent(Intent.ACTION_DIAL, uri);
        } else if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            intent = createMessagingIntent(uri, scheme);
        } else {
            // mailto, geo and any other scheme go to a plain view intent.
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        return start(activity, intent);
    }

    /** Throws ActivityNotFoundException when no app takes the URL. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context without NEW_TASK throws, so the flag is
        // added there.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens the URL in whatever app handles it; throws ActivityNotFoundException when none does. */
    public static void openInApp(Context context, String url) {
        openUrl(context, url);
    }

    /** Opens the URL in a browser; throws ActivityNotFoundException when there is none. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // The selector makes the system pick a browser app, which then receives the original view
        // intent and its URL.
        intent.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static Intent createShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text));
        return intent;
    }

    public static void dialPhone(Activity activity, String phone) {
        // fromParts encodes the number as the scheme-specific part of a tel: URI.
        if (!start(activity, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)))) {
            Toast.makeText(activity, R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    public static void sendEmail(Activity activity, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!start(activity, intent)) {
            Toast.makeText(activity, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }

    /** coordinates is "latitude,longitude". */
    public static void showMapAtCoordinates(Activity activity, String coordinates, String title) {
        // Coordinates "1.5,2.5" and title "Home" give "geo:1.5,2.5?q=1.5,2.5(Home)"; the label in
        // brackets is the encoded title.
        showMap(activity, "geo:" + coordinates + "?q=" + coordinates + "(" + Uri.encode(title) + ")");
    }

    public static void showMapAtAddress(Activity activity, String address, String title) {
        // geo:0,0 with a q parameter asks the map app to search for the encoded address.
        showMap(activity, "geo:0,0?q=" + Uri.encode(address));
    }

    private static void showMap(Activity activity, String geoUri) {
        if (!start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)))) {
            Toast.makeText(activity, R.string.no_app_found_to_open_map_location, Toast.LENGTH_SHORT).show();
        }
    }

    /** An sms:/smsto: link as a messaging intent; its "body" parameter becomes the message text. */
    public static Intent createMessagingIntent(Uri uri, String scheme) {
        String part = uri.getSchemeSpecificPart();
        int query = part.indexOf('?');
        // "smsto:123?body=hi" gives number "123" and message "hi"; without a question mark, the
        // whole part is the number.
        String number = query < 0 ? part : part.substring(0, query);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
        if (query >= 0) {
            for (String param : part.substring(query + 1).split("&")) {
                if (param.startsWith("body=")) {
                    // The body is copied as it appears in the link. If several body parameters
                    // appear, the last one wins.
                    intent.putExtra("sms_body", param.substring(5));
                }
            }
        }
        return intent;
    }

    /** A link of the app's own scheme opens the screen its host names; false when there is none. */
    public static boolean openAppUri(Activity activity, Uri uri) {
        // The host names the screen, e.g. a link whose host is Dashboard opens the Dashboard
        // class. The scheme itself is not checked here.
        String screen = uri.getHost();
        for (String name : activity.getResources().getStringArray(R.array.activity_000_classes)) {
            if (name.equals(screen)) {
                // The class is looked up as the package name plus the listed simple name, so only
                // screens in activity_000_classes can be opened.
                return start(activity, new Intent().setClassName(activity, activity.getPackageName() + '.' + name));
            }
        }
        return false;
    }

    /**
     * Turns ActivityNotFoundException into false, so callers can fall back, for example to a
     * toast.
     */
    private static boolean start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
