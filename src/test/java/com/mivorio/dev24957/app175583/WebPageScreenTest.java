/*
 * Exercises the behaviours shared by Custompage53982 and Facebook37488, running each test over
 * SCREENS: the start page and its restoration on recreation, refresh with a progress spinner, back
 * navigation, download hand-off and geolocation prompts. The static helpers open, webView, web and
 * installApp are also used by WebLinkRoutingTest. Everything goes through Robolectric shadows:
 * ShadowWebView records loads, reloads and goBack calls, apps are registered only in the shadow
 * package manager, and the main looper is idled after any action that posts work.
 */
package com.mivorio.dev24957.app175583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The jobs of the two web page screens, each run on both screens. */
@RunWith(RobolectricTestRunner.class)
public class WebPageScreenTest {
    static final String NAVIGATION_PAGE = "com.mivorio.dev24957.app175583.NAVIGATION_PAGE";
    /**
     * The order matters: the launcher test pairs this list with its settings array by index.
     */
    static final List<Class<? extends MivorioActivity>> SCREENS =
            Arrays.<Class<? extends MivorioActivity>>asList(Custompage53982.class, Facebook37488.class);

    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Runs the work that creation posted, such as the first page load, before a test looks at
        // the WebView.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    static ShadowWebView web(Activity activity) {
        return shadowOf(webView(activity));
    }

    /** Makes an app that takes the filter's intents known to the package manager. */
    static void installApp(Activity activity, String name, IntentFilter filter) {
        // Both package and class come from name, so two installs with different names never
        // collide.
        ComponentName app = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        // DEFAULT is added because an implicit startActivity only resolves activities whose
        // filters include that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void launcherOpensEachScreenOnItsPageOrAssetPageAndRecreationKeepsThePage() throws Exception {
        Dashboard dashboard = open(Dashboard.class, null).get();
        List<String> classes = Arrays.asList(dashboard.getActivityClasses());
        // Parallel to SCREENS: entry i is the start page setting of SCREENS.get(i).
        int[] settings = {R.string.Custompage53982_webview_content, R.string.Facebook37488_webview_content};
        for (int i = 0; i < 2; i++) {
            String name = SCREENS.get(i).getSimpleName();
            ((ListView) dashboard.findViewById(R.id.list)).performItemClick(null, classes.indexOf(name), 0);
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            ActivityController<? extends MivorioActivity> controller = open(SCREENS.get(i), started);
            String page = dashboard.getString(settings[i]);
            // each screen opens on a page that exists
            assertTrue(page.startsWith("file:///android_asset/"));
            // Opening the asset throws if the file is missing, which fails the test.
            dashboard.getAssets().open(page.substring("file:///android_asset/".length())).close();
            assertEquals(page, web(controller.get()).getLastLoadedUrl());
            // A fragment entry pushed into history must be the URL the recreated activity shows.
            // Recreation must not send the screen back to its start page.
            web(controller.get()).pushEntryToHistory(page + "#drinks");
            controller.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page + "#drinks", webView(controller.get()).getUrl());

            // Copies the launcher intent and adds the page extra, so only NAVIGATION_PAGE differs
            // from the first launch.
            Activity asset = open(SCREENS.get(i), new Intent(started).putExtra(NAVIGATION_PAGE, "/index.html")).get();
            assertEquals("file:///android_asset/" + name + "/index.html", web(asset).getLastLoadedUrl());
            asset.getAssets().open(name + "/index.html").close();
        }
    }

    @Test
    public void refreshReloadsAndTheItemSpinsWhileAPageLoads() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            Activity activity = open(screen, null).get();
            ShadowActivity shadow = shadowOf(activity);
            // The refresh item must be handled and must reload the WebView exactly once.
            assertTrue(shadow.clickMenuItem(R.id.refresh));
            assertEquals(1, web(activity).getReloadInvocations());
            WebView view = webView(activity);
            // While a page loads, the refresh item shows an indeterminate ProgressBar as its
            // action view, and it is removed when the page finishes.
            web(activity).getWebViewClient().onPageStarted(view, "http://localhost:8089/", null);
            assertTrue(((ProgressBar) shadow.getOptionsMenu().findItem(R.id.refresh).getActionView()).isIndeterminate());
            web(activity).getWebViewClient().onPageFinished(view, "http://localhost:8089/");
            assertNull(shadow.getOptionsMenu().findItem(R.id.refresh).getActionView());
        }
    }

    @Test
    public void backGoesBackInThePageFirstAndLeavesOnlyWithoutHistory() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            Activity activity = open(screen, null).get();
            // With history, back calls goBack and the activity stays. Without history, back calls
            // no further goBack and finishes the activity.
            web(activity).setCanGoBack(true);
            pressBack(activity);
            assertEquals(1, web(activity).getGoBackInvocations());
            assertFalse(activity.isFinishing());
            web(activity).setCanGoBack(false);
            pressBack(activity);
            assertEquals(1, web(activity).getGoBackInvocations());
            assertTrue(activity.isFinishing());
        }
    }

    private static void pressBack(Activity activity) {
        // Sends a full key press, down then up, as the device would.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void downloadGoesToAnAppForItsTypeElseOpensAsUrl() throws Exception {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            Activity activity = open(screen, null).get();
            shadowOf(activity.getApplication()).checkActivities(true);
            // The pdf app takes http links typed application/pdf. The browser app takes untyped
            // http links, which is what the fallback below resolves to.
            IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
            pdf.addDataScheme("http");
            pdf.addDataType("application/pdf");
            installApp(activity, "pdf", pdf);
            IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
            browser.addDataScheme("http");
            installApp(activity, "browser", browser);
            DownloadListener listener = web(activity).getDownloadListener();
            String url = "http://localhost:8089/menu.pdf";

            // A type some app handles is kept on the VIEW intent with the URL as data.
            listener.onDownloadStart(url, "agent", "", "application/pdf", 100);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals("application/pdf", started.getType());
            assertEquals(url, started.getDataString());

            // An unknown type falls back to opening the plain URL with no type set.
            listener.onDownloadStart(url, "agent", "", "application/x-menu", 100);
            started = shadowOf(activity).getNextStartedActivity();
            assertNull(started.getType());
            assertEquals(url, started.getDataString());
        }
    }

    /** Records the answer to a geolocation prompt. */
    static final class Answer implements GeolocationPermissions.Callback {
        /**
         * Stays null until invoke runs, so null means the prompt is still waiting.
         */
        Boolean allowed;

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            // Every answer must be for the prompting origin and must never ask WebView to remember
            // it.
            assertEquals("http://localhost:8089", origin);
            assertFalse(retain);
            allowed = allow;
        }
    }

    private static Answer prompt(Activity activity) {
        Answer answer = new Answer();
        WebChromeClient chrome = web(activity).getWebChromeClient();
        // Idling runs the dialog or permission request the prompt posts.
        chrome.onGeolocationPermissionsShowPrompt("http://localhost:8089", answer);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private static Activity openWithGeolocation(Class<? extends MivorioActivity> screen) throws Exception {
        Activity activity = open(screen, null).get();
        // Sets the private geolocationEnabled field by reflection. Without it the screens refuse
        // every prompt, as the first assert below shows.
        Field setting = screen.getDeclaredField("geolocationEnabled");
        setting.setAccessible(true);
        setting.setBoolean(activity, true);
        return activity;
    }

    @Test
    public void geolocationIsRefusedWhileOffElseAnsweredByThePermissions() throws Exception {
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        String coarse = Manifest.permission.ACCESS_COARSE_LOCATION;
        int granted = PackageManager.PERMISSION_GRANTED;
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            assertEquals(Boolean.FALSE, prompt(open(screen, null).get()).allowed);

            // No permission yet: the system request answers (all must be granted).
            Activity activity = openWithGeolocation(screen);
            Answer answer = prompt(activity);
            // No answer yet: code 1 asks for fine then coarse. With one of the two denied, the
            // answer is a refusal.
            assertNull(answer.allowed);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(1, request.requestCode);
            assertEquals(Arrays.asList(fine, coarse), Arrays.asList(request.requestedPermissions));
            activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {granted, PackageManager.PERMISSION_DENIED});
            assertEquals(Boolean.FALSE, answer.allowed);

            // The system asks for a rationale: the dialog's Cancel refuses, its OK requests.
            activity = openWithGeolocation(screen);
            // With a rationale due, the prompt first shows a dialog carrying the
            // location_permission_request text.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(fine, true);
            answer = prompt(activity);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.location_permission_request),
                    ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Boolean.FALSE, answer.allowed);
            // Cancel refuses without ever requesting the permissions.
            assertNull(shadowOf(activity).getLastRequestedPermission());
            answer = prompt(activity);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
            // OK requests them with code 1, and granting both answers true.
            activity.onRequestPermissionsResult(1, new String[] {fine, coarse}, new int[] {granted, granted});
            assertEquals(Boolean.TRUE, answer.allowed);
            // Cleared so the next prompt skips the rationale dialog.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(fine, false);

            // Both held: granted at once.
            shadowOf(activity.getApplication()).grantPermissions(fine, coarse);
            assertEquals(Boolean.TRUE, prompt(activity).allowed);
            // The permissions are taken back so the next screen in the loop starts without them.
            shadowOf(activity.getApplication()).denyPermissions(fine, coarse);
        }
    }
}
