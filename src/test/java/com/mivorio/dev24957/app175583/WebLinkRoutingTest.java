/*
 * Checks how the WebViewClient of each web page screen routes links. Some URLs stay in the
 * WebView, because shouldOverrideUrlLoading returns false. Others start an activity with a given
 * action and data, and others end in a toast. open reuses WebPageScreenTest's helpers to build a
 * screen and fetch its WebView and client into the fields. route offers a URL and returns what the
 * activity started.
 */
package com.mivorio.dev24957.app175583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The link routing of the web page screens' WebViewClients. */
@RunWith(RobolectricTestRunner.class)
public class WebLinkRoutingTest {
    private Activity activity;
    private WebView view;
    private WebViewClient client;

    private void open(Class<? extends MivorioActivity> screen) {
        // Opened with a null intent, so the screen starts on its default page.
        activity = WebPageScreenTest.open(screen, null).get();
        view = WebPageScreenTest.webView(activity);
        client = shadowOf(view).getWebViewClient();
    }

    /** Offers the link; returns the activity it started (null if none) and checks the WebView was kept from it. */
    private Intent route(String url) {
        // getNextStartedActivity removes the intent it returns, so each route call sees only what
        // its own URL started.
        assertTrue(url, client.shouldOverrideUrlLoading(view, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertStarted(String action, String data, Intent started) {
        assertEquals(action, started.getAction());
        assertEquals(data, started.getDataString());
    }

    @Test
    public void facebookRoutesEachSchemeToItsApp() {
        open(Facebook37488.class);
        // A web URL stays in the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://localhost:8089/news"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The + in the number arrives percent-encoded as %2B in the tel data.
        assertStarted(Intent.ACTION_DIAL, "tel:%2B15550100", route("tel:+15550100"));
        // sms becomes SENDTO with smsto data, and the query body moves into the sms_body extra.
        Intent sms = route("sms:+15550100?body=Hello");
        assertStarted(Intent.ACTION_SENDTO, "smsto:%2B15550100", sms);
        assertEquals("Hello", sms.getStringExtra("sms_body"));
        assertStarted(Intent.ACTION_SENDTO, "smsto:5550100", route("smsto:5550100"));
        // Spaces in mailto and geo queries come out as underscores.
        assertStarted(Intent.ACTION_VIEW, "mailto:ann@example.com?subject=Table_for_two", route("mailto:ann@example.com?subject=Table for two"));
        assertStarted(Intent.ACTION_VIEW, "geo:0,0?q=Main_St", route("geo:0,0?q=Main St"));
        assertStarted(Intent.ACTION_VIEW, "market://details?id=com.example", route("market://details?id=com.example"));
        // %2520 is decoded once, to %20, before the YouTube link is opened.
        assertStarted(Intent.ACTION_VIEW, "vnd.youtube:abc?t=1%20m", route("vnd.youtube:abc?t=1%2520m"));
        Intent own = route("mivorio://Contact3574");
        assertEquals(Contact3574.class.getName(), own.getComponent().getClassName());
        route("mivorio://Nowhere");
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://Nowhere"), ShadowToast.getTextOfLatestToast());
        // A link the external handler would take (it is off here) loads in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(view, "whatsapp://send?text=hi"));
        // An empty URL is taken, even though it starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(view, ""));
    }

    @Test
    public void aboutBlankReplaysTheLastLink() {
        open(Facebook37488.class);
        route("tel:5550100");
        // about:blank repeats the last routed link, here the tel link, which dials again.
        assertStarted(Intent.ACTION_DIAL, "tel:5550100", route("about:blank"));
        assertFalse(client.shouldOverrideUrlLoading(view, "http://localhost:8089/news"));
        // After a web URL, about:blank starts nothing and loads that web URL into the WebView
        // instead.
        assertNull(route("about:blank"));
        assertEquals("http://localhost:8089/news", shadowOf(view).getLastLoadedUrl());
        // Asset file URLs stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/webkit/"));
    }

    @Test
    public void eachSchemeToastsWhenNoAppTakesIt() {
        // With activity checking on, no app is registered, so every routed intent fails to resolve
        // and must end in that scheme's toast instead.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] cases = {
                {"tel:5550100", text(R.string.dialer_not_available)},
                {"mailto:ann@example.com", text(R.string.no_email_clients_configured)},
                {"geo:0,0?q=Main", text(R.string.no_app_found_to_open_map_location)},
                {"market://details?id=x", text(R.string.no_app_found_to_open_market_link)},
                {"vnd.youtube:abc", text(R.string.no_app_found_to_open_url)},
                {"sms:5550100", text(R.string.no_app_found_to_open_url)},
                {"whatsapp://send", text(R.string.no_app_found_to_open_url)}};
        for (Class<? extends MivorioActivity> screen : WebPageScreenTest.SCREENS) {
            open(screen);
            for (String[] c : cases) {
                // Facebook37488 keeps whatsapp links in the WebView, so this case starts nothing
                // there and is skipped.
                if (screen == Facebook37488.class && c[0].startsWith("whatsapp")) {
                    continue;
                }
                // Cleared so the toast read below belongs to this URL alone.
                ShadowToast.reset();
                assertNull(c[0], route(c[0]));
                assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            }
        }
    }

    private static String text(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void custompageOpensOtherNonWebLinksOutside() {
        open(Custompage53982.class);
        // On this screen both web URLs and about:blank stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://localhost:8089/news"));
        assertFalse(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertStarted(Intent.ACTION_DIAL, "tel:5550100", route("tel:5550100"));
        // sms is not caught before the external branch here: it is opened as a URL.
        assertStarted(Intent.ACTION_VIEW, "sms:5550100?body=Hi", route("sms:5550100?body=Hi"));
        assertStarted(Intent.ACTION_VIEW, "whatsapp://send?text=hi", route("whatsapp://send?text=hi"));
        assertStarted(Intent.ACTION_VIEW, "zxing://scan/", route("intent://scan/#Intent;scheme=zxing;end"));
        String broken = "intent://scan/#Intent;scheme=zxing";
        assertNull(route(broken));
        assertEquals(activity.getString(R.string.failed_to_open_url, broken), ShadowToast.getTextOfLatestToast());
        assertStarted(Intent.ACTION_VIEW, "market://details?id=com.example", route("market://details?id=com.example"));
    }
}
