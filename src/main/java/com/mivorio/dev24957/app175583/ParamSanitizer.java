/*
 * Parses a URL query string into sanitized name and value entries, and rebuilds a query string
 * from such entries. parseQuery splits the query on '&' and splits each item at its first '=',
 * then hands both parts to parseEntry. Depending on the flags, parseEntry decodes, re-encodes,
 * unescapes and sanitizes each part with the IntentBuilder helpers before storing it. Items with
 * no '=' get a placeholder value, and encodeParams writes those back as a bare name. The flags are
 * fixed at construction; the no-argument constructor leaves them at 0, so no extra decoding,
 * pre-encoding or sanitizing takes place.
 */
package com.mivorio.dev24957.app175583;

import android.net.Uri;
import android.net.UrlQuerySanitizer;

import java.util.StringTokenizer;

/**
 * Handles encoding and decoding according to the UrlQuerySanitizer class.
 */
public final class ParamSanitizer extends UrlQuerySanitizer {
    /**
     * Bit set read through hasFlag; the constructor keeps only the five bits declared below.
     */
    private int flags;

    private static final int DECODE_NAMES = 1;
    private static final int DECODE_VALUES = 2;
    private static final int SANITIZE_NAMES = 8;
    private static final int SANITIZE_VALUES = 16;
    private static final int PRE_ENCODE = 0x1000;

    /**
     * Encode the params of a UrlQuerySanitizer object.
     * @param sanitizer UrlQuerySanitizer with params.
     * @param reserveLength Length to reserve for the string.
     * @param flags Encoding flags.
     * @return Encoded params joined with '&'.
     */
    public static String encodeParams(UrlQuerySanitizer sanitizer, int reserveLength, int flags) {
        // reserveLength is only the starting capacity, and the builder grows past it as needed.
        StringBuilder builder = new StringBuilder(reserveLength);
        for (ParameterValuePair pair : sanitizer.getParameterList()) {
            // '&' goes only between pairs, so there is no leading separator, and an empty
            // parameter list gives "".
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(IntentBuilder.encode(Uri.encode(pair.mParameter, null), flags));
            // A pair holding the placeholder value came from an item with no '=', so only the name
            // is written; "a&b=1" parses and rebuilds as "a&b=1".
            if (!"EmPtYeMpTyEmPtY".equals(pair.mValue)) {
                // ',' is passed as allowed to Uri.encode, so it stays unescaped in values, while
                // names get no allowed characters.
                builder.append("=" + IntentBuilder.encode(Uri.encode(pair.mValue, ","), flags));
            }
        }
        return builder.toString();
    }

    public ParamSanitizer(int decodingFlags) {
        // Bits outside the five known flags are dropped, so unknown bits can't switch on
        // behaviour.
        this.flags = decodingFlags &
                (DECODE_NAMES | DECODE_VALUES | SANITIZE_NAMES | SANITIZE_VALUES | PRE_ENCODE);

    }

    public ParamSanitizer() {
    }

    private String applyEncoding(String encodedStr) {
        String result = encodedStr;
        // With PRE_ENCODE set, the string is encoded again before parseEntry unescapes it.
        if (hasFlag(PRE_ENCODE)) {
            result = IntentBuilder.encode(encodedStr);
        }
        return result;
    }

    private boolean hasFlag(int flag) {
        return ((flags & flag) != 0);
    }

    @Override
    protected void parseEntry(String parameter, String value) {
        boolean nameDropped = false;
        boolean escapedNameDropped = false;
        // A name is decoded here only when it will not be sanitized later; with SANITIZE_NAMES
        // set, the name is sanitized after unescaping instead.
        if (hasFlag(DECODE_NAMES) && !hasFlag(SANITIZE_NAMES)) {
            int oldLength = parameter.length();
            parameter = IntentBuilder.decode(parameter);
            // A non-empty name that decodes to nothing drops the whole entry, while a name that
            // was empty from the start is still processed.
            nameDropped = (parameter.length() == 0) && (oldLength != 0);
        }
        if (!nameDropped) {
            if (hasFlag(DECODE_VALUES) && !hasFlag(SANITIZE_VALUES)) {
                value = IntentBuilder.decode(value);
            }
            int oldLength = parameter.length();
            String name = unescape(applyEncoding(parameter));
            escapedNameDropped = (name.length() == 0) && (oldLength != 0);
            if (!escapedNameDropped) {
                // The library returns null when no sanitizer is registered for the name and
                // unregistered parameters are not allowed, and the entry is then left out.
                ValueSanitizer sanitizer = getEffectiveValueSanitizer(name);
                if (sanitizer != null) {
                    String unescapedValue = unescape(applyEncoding(value));
                    if (hasFlag(SANITIZE_NAMES)) {
                        name = IntentBuilder.sanitize(name);
                        // oldLength is the length before unescaping, so a name that sanitizing
                        // empties is dropped too.
                        escapedNameDropped = (name.length() == 0) && (oldLength != 0);
                    }
                    if (!escapedNameDropped) {
                        addSanitizedEntry(name, sanitizer.sanitize((
                                hasFlag(SANITIZE_VALUES) ? IntentBuilder.sanitize(unescapedValue) : unescapedValue)));
                    }
                }
            }
        }
    }

    /**
     * Parses the query portion of a URL without its leading '?'.
     * Parameters with no '=' are given the placeholder value "EmPtYeMpTyEmPtY".
     */
    @Override
    public void parseQuery(String query) {
        // Clears entries from any earlier parse so results don't build up across calls.
        clear();
        StringTokenizer st = new StringTokenizer(query, "&");
        while (st.hasMoreElements()) {
            String item = st.nextToken();
            if (item.length() > 0) {
                // The split is at the first '=' only: "a=b=c" gives name "a" and value "b=c", and
                // "=x" gives an empty name with value "x".
                int ix = item.indexOf('=');
                if (ix < 0) {
                    parseEntry(item,
                            "EmPtYeMpTyEmPtY");
                } else {
                    String name = item.substring(0, ix);
                    ix++;
                    String value = item.substring(ix);
                    parseEntry(name, value);
                }
            }
        }
    }

    @Override
    public String unescape(String string) {
        // Unescaping goes through IntentBuilder instead of the superclass, and parseEntry uses it
        // for both names and values.
        return IntentBuilder.unescape(string);
    }
}
