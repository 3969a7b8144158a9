/*
 * Shows one web page in a WebView and sends links that other apps should open out of it. onCreate
 * sets up the WebView, its cookies and downloads, then picks the first page: a navigation extra
 * under the asset folder, then saved state, then a string resource. PageWebViewClient routes each
 * navigation: known schemes go to other apps through intents, internal URIs load in place, and
 * other URIs open externally, with lastUrl recording the last address routed. PageChromeClient
 * parks a geolocation prompt in geoCallback and geoOrigin until onRequestPermissionsResult answers
 * request code 1. pageLoading, set on page start and cleared on finish, decides whether the
 * refresh item shows a spinner.
 */
package com.mivorio.dev24957.app175583;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage53982 extends MivorioActivity {

    /**
     * -1 means the index has not been looked up yet; onCreate fills it from AppConfig only in that
     * case.
     */
    int activityIndex = -1;
    private int lastRequestCode = -1;
    /**
     * When true, handleUrlLoading sends any URI that no fixed scheme matched to its
     * internal-or-external branch.
     */
    private boolean handleIntentSchemes = true;
    
    WebView webView;
    MenuItem refreshItem;

    // Calls a no-argument WebView method by name, if it exists on this platform version
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                // getMethod finds only public methods. If the method is absent or throws, the
                // exception is swallowed and the call does nothing.
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {}
        }
    }
    
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected final boolean shouldShowAd() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Custom Page";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Custompage53982_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Swaps the refresh icon for a spinner. onPageFinished puts the icon back by clearing the
     * action view. Nothing happens before the menu has been built.
     */
    protected final void refreshMenuState() {
        if (refreshItem != null) {
            refreshItem.setActionView(new ProgressBar(this));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (activityIndex == -1) {
            activityIndex = AppConfig.getActivityIndex(this);
        }
        setTitleResource(R.string.Custompage53982_activity_title);

        // The sync manager must exist before getInstance is used in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        // geolocationEnabled is false unless changed, so the WebView setting is normally left off.
        // PageChromeClient also refuses prompts in that case.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are kept in the app's own databases directory, built from its package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" +
                getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Needs API 21 or later. Compatibility mode lets an HTTPS page load some HTTP resources,
        // and third-party cookies are switched on for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only on API levels above 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag, zoomEnabled, drives built-in zoom, pinch support, overview mode and the wide
        // viewport together. The on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads go to another app as ACTION_VIEW with the server's mime type. If no activity
        // can take the intent, the same URL goes to ContactIntents.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    ContactIntents.openUrl(webView.getContext(), url);
                }
            }
        });

        String pageUrl = "";
        Intent anIntent = getIntent();
        if (anIntent != null) {
            // getStringExtra returns null when the extra is absent, which the check below allows
            // for.
            pageUrl = anIntent.getStringExtra("com.mivorio.dev24957.app175583.NAVIGATION_PAGE");
        }

        // A navigation extra wins over saved state, so history saved in onSaveInstanceState is
        // restored only when no extra is given.
        if (pageUrl != null && !pageUrl.equals("")) {
            String url = "file:///android_asset/Custompage53982" + pageUrl;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage53982_webview_content));
        }

        // Banner Ad
        final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout, AdSettings.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page-load callbacks can change this item's action view later.
        refreshItem = menu.findItem(R.id.refresh);
        // If a page is already loading when the menu is built, the spinner shows at once.
        if (pageLoading) {
            refreshMenuState();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back steps through the WebView history first. The default key handling runs only when
        // there is no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloading starts onPageStarted, which turns the refresh item into a spinner.
                    webView.reload();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection. stopSync stops cookie syncing until onResume
        // starts it again.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }
    /**
     * Holds a geolocation prompt still waiting for an answer, from PageChromeClient until
     * onRequestPermissionsResult. Both fields are cleared once answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Fine and coarse location are always requested together, with request code 1.
     */
    private final static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the permission requests made by PageChromeClient.
            case 1:
                if (geoCallback != null && geoOrigin != null) {
                    // Access is allowed only if there is at least one result and every result is
                    // granted. An empty array counts as a denial, and [GRANTED, DENIED] gives
                    // false.
                    boolean allow = grantResults.length > 0;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            allow = false;
                            break;
                        }
                    }

                    // The last argument is false, so the WebView does not keep the decision and
                    // will ask again next time.
                    geoCallback.invoke(geoOrigin, allow, false);
                    // Clearing both fields means a later code-1 result with nothing pending goes
                    // to the superclass instead.
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
                // no pending geolocation request: fall through to the default handling
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView paused in onPause and restarts cookie syncing.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history goes into the bundle too. onCreate restores it when no navigation
        // page extra is given.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Answers geolocation prompts from pages. It either decides at once or stores the callback and
     * asks the user for the location permissions.
     */
    private final class PageChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            // When geolocation is disabled, the prompt is refused without asking the user.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // If both permissions are already granted, the origin is allowed without any dialog.
            if (ContextCompat.checkSelfPermission(Custompage53982.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Custompage53982.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Stored so onRequestPermissionsResult or the dialog listeners can answer once the
                // user decides.
                geoCallback = callback;
                geoOrigin = origin;

                // When the system advises a rationale, a dialog explains first. OK requests the
                // permissions; Cancel or dismissing the dialog denies the origin.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage53982.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Custompage53982.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String msg = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage53982.this,
                                            locationPermissions, 1);
                                    break;
                                default:
                                    break;
                            }

                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    new AlertDialog.Builder(Custompage53982.this).setMessage(msg).
                            setPositiveButton(android.R.string.ok, clickListener).
                            setNegativeButton(android.R.string.cancel, clickListener).
                            setOnCancelListener(cancelListener).
                            create().show();
                } else {
                    // No rationale is needed, so the permissions are requested directly.
                    ActivityCompat.requestPermissions(Custompage53982.this,
                            locationPermissions, 1);
                }
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // double the quota
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

    }

    /**
     * Decides for each navigation whether the WebView loads it or another app opens it. lastUrl is
     * updated along the way.
     */
    private final class PageWebViewClient extends WebViewClient {
        /**
         * The last address routed, whether it was loaded in place or handed to another app.
         */
        String lastUrl = "";

        /**
         * On API 24 and later the request-based overload is used. Both overloads end in
         * handleUrlLoading.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            // A null or empty URL is consumed by returning true, so the WebView does not load it.
            // It is still recorded as lastUrl.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                handled = handleUrlLoading(view, uri);
            } else {
                lastUrl = url;
                handled = true;
            }

            return handled;
        }

        /**
         * Starts an intent for the given action and URI and returns whether it started. lastUrl is
         * set even if it fails. Any exception shows errorResourceId as a toast, unless the id is
         * 0.
         */
        private boolean launchIntent(String action, Uri uri, int errorResourceId) {
            boolean result = false;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                if (errorResourceId != 0) {
                    Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
                }
            }

            return result;
        }

        /**
         * Works like launchIntent, but builds a messaging intent for the scheme and always uses
         * the same error text.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            boolean result = false;
            lastUrl = uri.toString();
            try {
                Intent intent = ContactIntents.createMessagingIntent(uri, scheme);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return result;
        }

        /**
         * Returns true when the URI was handled outside the WebView, so the WebView must not load
         * it, and false to let it load. The order matters: app-scheme URIs come first, then the
         * fixed schemes, then the handleIntentSchemes branch.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            boolean handled = true;
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App-scheme URIs always count as handled. A failure to open one only shows a toast
            // with its display string.
            if (UriUtils.isAppSchemeUri(uri)) {
                    // open the uri with Android
                    if (!ContactIntents.openAppUri(Custompage53982.this, uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // The converted dial target opens in the dialer with ACTION_DIAL, which does not
                // place the call.
                Uri dialUri = IntentBuilder.buildUri(UriUtils.getDialTarget(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
            } else if (!handleIntentSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentBuilder.buildUri(uri, 5432);
                launchIntentForUri(smsUri, scheme);
            } else if ("mailto".equals(scheme)) {
                // mailto, geo, market and vnd.youtube each open with ACTION_VIEW, each with its
                // own error message.
                Uri mailUri = IntentBuilder.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                Uri geoUri = IntentBuilder.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                Uri marketUri = IntentBuilder.buildUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentBuilder.buildUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
            } else if (handleIntentSchemes) {
                Uri openUri = null;
                String openUrl = null;
                try {
                    if (!UriUtils.isInternalUri(uri)) {
                        openUri = IntentBuilder.toExternalUri(uri);
                        openUrl = openUri.toString();

                        try {
                            // If no app can open the converted URL, only a toast shows. lastUrl
                            // still becomes the converted address.
                            ContactIntents.openUrl(view.getContext(), openUrl);
                        } catch (ActivityNotFoundException ignored) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = openUrl;
                    } else {
                        handled = false;
                        lastUrl = url;
                    }
                } catch (Exception ignored) {
                    if (UriUtils.isInternalUri(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (openUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.toDisplayString(openUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = openUrl;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                handled = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);

                boolean isCustomScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    isCustomScheme = "mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme)
                    ;
                }

                if (isCustomScheme) {
                    handleUrlLoading(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                // Any other URL loads in the WebView and becomes lastUrl.
                lastUrl = url;
                handled = false;
            }

            return handled;
        }

        @Override
        public void onLoadResource(WebView wv, String url) {}

        @Override
        public void onPageFinished(WebView view, String url) {
            // The page is done loading, so the spinner is removed and sync writes the cookies to
            // storage.
            pageLoading = false;

            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks the load as started so a menu built during loading also shows the spinner.
            pageLoading = true;

            refreshMenuState();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
        

    }

    /**
     * Shared by the page callbacks and onCreateOptionsMenu to keep the refresh item's spinner in
     * step with loading.
     */
    private boolean pageLoading = false;
    /**
     * While false, geolocation stays off in the WebView settings and every prompt is refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * A single flag for all the zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;

}
