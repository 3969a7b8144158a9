package com.mivorio.dev24957.app175583;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.net.UrlQuerySanitizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IntentBuilder.buildUri with the flags the web screens pass, and ParamSanitizer's parse/encode rules. */
@RunWith(RobolectricTestRunner.class)
public class IntentBuilderTest {
    private static final String MAIL =
            "mailto:ann@example.com?subject=Table%20for%20two&body=He said \"hi\" it's 1+1 <b>&rsvp#top part";

    private static String build(String uri, int flags) {
        return IntentBuilder.buildUri(Uri.parse(uri), flags).toString();
    }

    @Test
    public void buildUriReencodesTheQueryAndFragmentByTheFlags() {
        // 5432 (tel, sms, market): no space allowed (-> '_'), both quotes and '<' allowed, '+' stays a plus.
        assertEquals("mailto:ann@example.com?subject=Table_for_two&body=He_said_%22hi%22_it's_1%2B1_%3Cb_&rsvp#top%20part",
                build(MAIL, 5432));
        // 5418 (mailto, geo): as 5432 but a single quote is not allowed.
        assertEquals("mailto:ann@example.com?subject=Table_for_two&body=He_said_%22hi%22_it_s_1%2B1_%3Cb_&rsvp#top%20part",
                build(MAIL, 5418));
        // 5383 (vnd.youtube): spaces allowed, so the characters not allowed become spaces; values are decoded once more.
        assertEquals("mailto:ann@example.com?subject=Table%20for%20two&body=He%20said%20%20hi%20%20it%20s%201%2B1%20%20b%20&rsvp#top%20part",
                build(MAIL, 5383));
        assertEquals("vnd.youtube:abc?t=1%20m", build("vnd.youtube:abc?t=1%2520m", 5383));
        assertEquals("vnd.youtube:abc?t=1%2520m", build("vnd.youtube:abc?t=1%2520m", 5432));
        // Hierarchical URIs, an empty fragment, a URI without query, non-ASCII text.
        assertEquals("market://details?id=com.example&q=a%2Bb%2Bc&bare#", build("market://details?id=com.example&q=a+b%2Bc&bare#", 5432));
        assertEquals("tel:+15550100", build("tel:+15550100", 5432));
        assertEquals("geo:0,0?q=Caf_", build("geo:0,0?q=Caf\u00e9", 5418));
        assertEquals("geo:0,0?q=Caf%C3%A9", build("geo:0,0?q=Caf\u00e9", 5383));
    }

    private static String parseAndEncode(String query, int flags) {
        ParamSanitizer sanitizer = new ParamSanitizer(flags);
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal());
        sanitizer.parseQuery("old=1");
        sanitizer.parseQuery(query);
        return ParamSanitizer.encodeParams(sanitizer, query.length(), flags);
    }

    @Test
    public void paramSanitizerParsesAndEncodesByItsRules() {
        // Earlier entries cleared, empty items skipped, first '=' splits, a bare name stays bare, commas stay.
        assertEquals("a=b%3Dc&bare&c=1,2", parseAndEncode("a=b=c&&bare&c=1,2", 0));
        // Without PRE_ENCODE '+' is a space; with it a plus.
        assertEquals("q=a%20b", parseAndEncode("q=a+b", 0));
        assertEquals("q=a%2Bb", parseAndEncode("q=a+b", 0x1000));
        // DECODE_NAMES/DECODE_VALUES decode once more, unless the SANITIZE bit of the same kind is set.
        assertEquals("n%20m=%20", parseAndEncode("n%2520m=%2520", 1 | 2));
        assertEquals("n%2520m=%2520", parseAndEncode("n%2520m=%2520", 8 | 2 | 16));
        // SANITIZE_NAMES/VALUES drop control characters and outer white space; an emptied name drops its entry.
        assertEquals("v=x", parseAndEncode("%09=1&v=%20x%0A", 8 | 16));
        assertEquals("%09=1&v=%20x%0A", parseAndEncode("%09=1&v=%20x%0A", 0));
        // A name without a value sanitizer is dropped.
        ParamSanitizer strict = new ParamSanitizer();
        strict.parseQuery("a=1");
        assertEquals("", ParamSanitizer.encodeParams(strict, 0, 0));
    }
}
