package com.mivorio.dev24957.app175583;

import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;

import java.net.URISyntaxException;

/**
 * Builds the URIs the web page screens hand to other apps.
 */
public final class IntentBuilder {
    /** ParamSanitizer's bit that escapes '+' before unescaping, so it stays a plus. */
    private static final int PRE_ENCODE = 0x1000;

    private IntentBuilder() {
    }

    /**
     * Re-encodes the query of a (hierarchical or opaque) URI and its fragment. The flags' bits
     * 1|2|8|16|0x1000 are ParamSanitizer's decode/sanitize/pre-encode bits, the bits of ALL_OK are
     * the UrlQuerySanitizer.IllegalCharacterValueSanitizer bits that every value goes through.
     */
    public static Uri buildUri(Uri uri, int flags) {
        UrlBuilder builder = UrlBuilder.of(uri);
        String part = uri.getEncodedSchemeSpecificPart();
        int start = part.indexOf('?');
        if (start >= 0) {
            String query = part.substring(start + 1);
            ParamSanitizer sanitizer = new ParamSanitizer(flags);
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.setUnregisteredParameterValueSanitizer(new UrlQuerySanitizer.IllegalCharacterValueSanitizer(
                    flags & UrlQuerySanitizer.IllegalCharacterValueSanitizer.ALL_OK));
            sanitizer.parseQuery(query);
            String encoded = ParamSanitizer.encodeParams(sanitizer, query.length(), flags);
            if (uri.isOpaque()) {
                builder.builder.encodedOpaquePart(part.substring(0, start + 1) + encoded);
            } else {
                builder.setEncodedQuery(encoded);
            }
        }
        if (uri.getFragment() != null) {
            builder.setEncodedFragment(Uri.encode(uri.getFragment()));
        }
        return Uri.parse(builder.toString());
    }

    /**
     * An intent: link (intent://host/path#Intent;scheme=x;end) becomes the data URI of the intent
     * it names; any other URI is returned as it is.
     */
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if (!"intent".equals(uri.getScheme())) {
            return uri;
        }
        Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        if (data == null) {
            throw new URISyntaxException(uri.toString(), "intent link without data");
        }
        return data;
    }

    /**
     * With the PRE_ENCODE bit in the flags, escapes '+' as "%2B".
     */
    public static String encode(String text, int flags) {
        return (flags & PRE_ENCODE) != 0 ? text.replace("+", "%2B") : text;
    }

    public static String encode(String text) {
        return encode(text, PRE_ENCODE);
    }

    /**
     * Decodes %XX escapes; a '+' stays a plus.
     */
    public static String decode(String text) {
        return Uri.decode(text);
    }

    /**
     * Decodes a query item as forms write it: '+' is a space, %XX an escape.
     */
    public static String unescape(String text) {
        return Uri.decode(text.replace('+', ' '));
    }

    /**
     * Drops control characters and the white space at both ends.
     */
    public static String sanitize(String text) {
        return text.replaceAll("\\p{Cntrl}", "").trim();
    }
}
