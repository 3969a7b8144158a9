/*
 * Hosts a single WebView, configures it for JavaScript, storage, cookies, zoom and downloads, and
 * loads one of three things: an asset page named in the starting intent, the saved WebView state,
 * or a default URL from resources. UrlWebViewClient decides each navigation. It sends the listed
 * special schemes to other apps through intents and keeps the most recent handled URL in lastUrl,
 * so a later about:blank navigation can replay it. ChromeClient answers location prompts. When a
 * runtime permission is needed, it parks the WebView callback and origin in fields that
 * onRequestPermissionsResult later answers. Page start and finish toggle pageLoading and a spinner
 * on the refresh menu item.
 */
package com.mivorio.dev24957.app175583;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Facebook37488 extends MivorioActivity {
	/**
	 * Static, so every instance of this activity shares one helper; shouldShowAd is its only use
	 * here.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	WebView webView;
    MenuItem refreshItem;
    /**
     * Holds -1 until onCreate stores the value returned by AdSetup.initialize.
     */
    int adInitState = -1;
	private int unusedState = -1;
    /**
     * When true, handleUrl opens every non-internal URL in an external app, and sms/smsto links
     * take that path instead of the messaging intent. Nothing in this class changes it from false.
     */
    private boolean useExternalHandler = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it because the
     * menu can be built after a load has already begun.
     */
    private boolean pageLoading = false;
    /**
     * While false, ChromeClient denies each location prompt and onCreate leaves WebView
     * geolocation switched off.
     */
    private boolean geolocationEnabled = false;
    /**
     * Both permissions are requested together, and onRequestPermissionsResult reports success only
     * if every entry is granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Request code that routes the permission result back to the location branch of
     * onRequestPermissionsResult.
     */
    private static final int CHECK_LOCATION_ACCESS_DETAILED = 1;
    /**
     * Feeds four WebView settings in onCreate: built-in zoom, zoom support, overview mode and wide
     * viewport.
     */
    private boolean zoomEnabled = true;
    /**
     * Hold a WebView location request while the rationale dialog or the system permission dialog
     * is open; either the dialog's deny paths or onRequestPermissionsResult answers them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
	
    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method or a
     * failure inside it is swallowed, so on a platform without that method the call does nothing.
     * onPause and onResume use it.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod only finds public methods, including inherited ones.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
        }
    }
    
	/**
	 * The answer comes entirely from the shared helper, queried with the key "none".
	 */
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
		return "Website";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Facebook37488_activity_title);
	}
	
	/**
	 * The inflated layout must contain webView1 and contentAdLayout, both of which onCreate looks
	 * up.
	 */
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	private final class ChromeClient extends WebChromeClient {
		/**
		 * The current quota and total usage are ignored. For example, an estimatedSize of 5 MB
		 * makes the WebView ask for a 10 MB quota.
		 */
		@Override
		public final void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

			// request twice the estimated size
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

        /**
         * Has three outcomes: deny when geolocation is off, allow at once when both location
         * permissions are already granted, or store the request and ask the user. The third
         * argument to invoke is false throughout, so the WebView does not remember the decision
         * and prompts again next time.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted to skip the request.
                if (ContextCompat.checkSelfPermission(Facebook37488.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Facebook37488.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // we already have permissions, so no need to ask
                    callback.invoke(origin, true, false);
                } else {
                    // store the request and ask for the permission
                    pendingGeoCallback = callback;
                    // Only one request is held at a time, so a newer prompt replaces these values
                    // before an older one is answered.
                    pendingGeoOrigin = origin;
                    // shouldShowRequestPermissionRationale returns true after the user has denied
                    // once. In that case an explanation dialog comes first; otherwise the system
                    // request goes out directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook37488.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Facebook37488.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // explain why we need this permission
                        String explanation = getString(R.string.location_permission_request);
                        // One listener serves both buttons and tells them apart by the which
                        // argument.
                        DialogInterface.OnClickListener explanationButtonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The user's answer arrives asynchronously in
                                        // onRequestPermissionsResult under
                                        // CHECK_LOCATION_ACCESS_DETAILED.
                                        ActivityCompat.requestPermissions(Facebook37488.this, locationPermissions, CHECK_LOCATION_ACCESS_DETAILED);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // user doesn't want to grant permission
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        };
                        // Dismissing the dialog with back or an outside touch counts as a denial,
                        // the same as the negative button.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // user doesn't want to grant permission
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Facebook37488.this);
                        AlertDialog alert = builder.setMessage(explanation)
                                .setPositiveButton(android.R.string.ok, explanationButtonListener)
                                .setNegativeButton(android.R.string.cancel, explanationButtonListener)
                                .setOnCancelListener(cancelListener)
                                .create();
                        alert.show();
                    } else {
                        // No explanation is needed, so the system dialog is shown straight away.
                        ActivityCompat.requestPermissions(Facebook37488.this, locationPermissions, CHECK_LOCATION_ACCESS_DETAILED);
                    }
                }
            } else {
                // geolocation is disabled for this screen
                callback.invoke(origin, false, false);
            }
        }
	}
	
	/**
	 * lastUrl starts empty. It is updated by most handleUrl branches and by the launch helpers,
	 * and is read only by the about:blank branch.
	 */
	private final class UrlWebViewClient extends WebViewClient {
		String lastUrl = "";

		@SuppressWarnings("deprecation")
        @Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed so the WebView loads nothing, and lastUrl takes that
            // null or empty value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            
			return handleUrl(view, Uri.parse(url));
		}
		
		/**
		 * On API 24 and later the WebView calls this overload, which passes the request's Uri
		 * straight to handleUrl without the empty check of the string version.
		 */
		@TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		    return handleUrl(view, request.getUrl());
        }

        /**
         * Returns true when the navigation was consumed, meaning it was sent elsewhere or
         * replayed, and false to let the WebView load it. The order of checks matters: app-scheme
         * URIs come first, then fixed schemes, then the external-handler mode, then the asset and
         * about:blank special cases, and finally the default.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
			String url = uri.toString();
			
			// Records the URI in lastUrl whether or not ContactIntents.openAppUri succeeded. A
			// failure only shows a toast.
			if (UriUtils.isAppSchemeUri(uri)) {
				if (!ContactIntents.openAppUri(Facebook37488.this, uri)) {
					Toast.makeText(Facebook37488.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				
				// we've handled the request
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call. lastUrl is set inside launchIntentWithFallback to the rebuilt URI, not the
				// original one.
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.getDialTarget(uri), 5432), R.string.dialer_not_available);

				return true;
			} else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))){
				launchUriIntent(IntentBuilder.buildUri(uri, 5432), scheme);

				return true;
			} else if ("mailto".equals(scheme)) {
				// mailto, geo, market and the vnd.youtube scheme each go out as ACTION_VIEW, with
				// a toast specific to the scheme if no app can take the intent.
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);

				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandler) {
                // Declared outside the try so the catch can tell how far it got: a non-null
                // resultUri means the conversion succeeded and opening it failed.
                Uri resultUri = null;
			    String resultString = null;
				try {
				    // open the URL in an external app unless it has to load in the WebView

                    boolean canOpenUri = !UriUtils.isInternalUri(uri);

                    // URIs that must stay in the WebView return false; all others are converted
                    // with IntentBuilder.toExternalUri and opened by another app.
                    if (canOpenUri) {
                        resultUri = IntentBuilder.toExternalUri(uri);
                        resultString = resultUri.toString();
                        try {
                            // ActivityNotFoundException is handled here with a toast. Any other
                            // exception thrown while opening falls through to the outer catch.
                            ContactIntents.openUrl(view.getContext(), resultString);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Facebook37488.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        // update lastUrl
                        lastUrl = resultString;

                        return true;
                    } else {
                        // this URL loads in the WebView itself
                        lastUrl = url;
                        return false;
                    }
				} catch (Exception e) {
                    // Every path in this catch consumes the URL and shows a failure toast.
                    // Internal URIs get an extra formatting step on the display text. Otherwise
                    // the converted URI is named if the conversion got that far, and the original
                    // if it did not.
                    if (UriUtils.isInternalUri(uri)) {
                        Toast.makeText(Facebook37488.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else if (resultUri != null) {
					    Toast.makeText(Facebook37488.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(resultUri)), Toast.LENGTH_SHORT).show();
					    lastUrl = resultString;
					    return true;
					} else {
						Toast.makeText(Facebook37488.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// let the WebView load this path itself without updating lastUrl
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {	
				// check the URL that was requested before this one
				Uri lastUri = Uri.parse(lastUrl);
                // about:blank is not loaded; the previous URL is replayed instead. If its scheme
                // is one of those listed, handleUrl dispatches it again; otherwise the WebView
                // reloads it. For example, after a mailto link, an about:blank navigation reopens
                // the mail intent and lastUrl stays on the mail URI.
                boolean hasMivorioScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    hasMivorioScheme = "mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
                }

                if (hasMivorioScheme) {
                    // the last request used one of the schemes handled above, so handle it again
                    handleUrl(view, lastUri);
                } else {
                    // otherwise load the last URL again
                    view.loadUrl(lastUrl);
                }

                // don't overwrite lastUrl
                // but don't let the WebViewClient handle this URL
                return true;
			}
			
			// by default, update lastUrl and let the WebViewClient handle it
			lastUrl = url;
			
			// Any other URL is recorded and loaded by the WebView itself.
			return false;
		}
		
		/**
		 * Sets lastUrl before the launch, so a later about:blank replays the URI even if the
		 * launch failed. Any exception is caught, and an errorMessageId of 0 suppresses the toast.
		 * Returns whether startActivity returned normally.
		 */
		private boolean launchIntentWithFallback(String action, Uri data, int errorMessageId) {
			boolean success = false;
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				success = true;
			} catch (Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(Facebook37488.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			return success;
		}
		
		/**
		 * Follows the same pattern as launchIntentWithFallback, but
		 * ContactIntents.createMessagingIntent builds the intent from the URI and its scheme, and
		 * the failure toast is fixed.
		 */
		private boolean launchUriIntent(Uri data, String scheme) {
			boolean success = false;
			lastUrl = data.toString();
			try {
				Intent intent = ContactIntents.createMessagingIntent(data, scheme);
				startActivity(intent);
				success = true;
			} catch (Exception e) {
				Toast.makeText(Facebook37488.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return success;
		}
		
        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Removing the action view puts the normal refresh icon back. sync writes the WebView's
         * in-memory cookies to persistent storage.
         */
        @Override
		public final void onPageFinished(WebView view, String url)
		{
            pageLoading = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }
            CookieSyncManager.getInstance().sync();
		}

		/**
		 * Also fires before the options menu exists; in that case onCreateOptionsMenu applies the
		 * spinner later using pageLoading.
		 */
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
            pageLoading = true;
            showRefreshItem();
		}

        /**
         * Load errors get no handling here beyond the WebView's default behaviour.
         */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
	}

    /**
     * Replaces the refresh icon with an indeterminate ProgressBar until onPageFinished clears it.
     * Does nothing before the menu has been created.
     */
    protected final void showRefreshItem() {
        if (refreshItem != null) {
            refreshItem.setActionView(new ProgressBar(this));
        }
    }

    /**
     * The back key reaches this only after onKeyDown has declined to go back in WebView history.
     */
    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * CookieSyncManager.createInstance must run before any getInstance call in onPageFinished,
     * onPause or onResume, because getInstance throws if no instance exists yet.
     */
    @SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

        if (adInitState == -1) {
            adInitState = AdSetup.initialize(this);
        }
        
		setTitleResource(R.string.Facebook37488_activity_title);

		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
        // The WebView's geolocation setting is enabled only when this screen allows location,
        // matching ChromeClient's check.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new UrlWebViewClient());
		// JavaScript is on and scripts may open windows without a user gesture.
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built by hand under the app's private data directory.
		String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);

        webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, compatibility mode lets HTTPS pages load some HTTP subresources.
        // Third-party cookies are off by default there, so they are switched on for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Applies only above ECLAIR_MR1, since setPluginState does not exist on older releases.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom still works without the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Each download is handed to an app registered for the URL and MIME type. If none exists,
        // the URL is opened through ContactIntents.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            // hand downloads to an external app
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // no suitable app found
                    ContactIntents.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";

		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			navigationPage = startingIntent.getStringExtra("com.mivorio.dev24957.app175583.NAVIGATION_PAGE");
		}
		
		if (navigationPage != null && !navigationPage.equals("")) {
            String navigationUrl = "file:///android_asset/Facebook37488" + navigationPage;
            webView.loadUrl(navigationUrl);
		} else if (savedState != null) {
            // Restores the back/forward list written by onSaveInstanceState.
            webView.restoreState(savedState);
		} else {
            webView.loadUrl(getString(R.string.Facebook37488_webview_content));
		}

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}

    /**
     * If a page started loading before the menu was built, the spinner is applied now that
     * refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	protected void onDestroy()  {
		super.onDestroy();
	}

	/**
	 * Back steps through WebView history first. On the first page it falls through to the default
	 * handling, which leads to onBackPressed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Refresh reloads the current page and reports the item as handled even when there is no
	 * WebView.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
		case R.id.refresh:
            if (webView != null) {
                webView.reload();
            }
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Pauses the WebView through reflection and stops cookie syncing. onResume undoes both.
	 */
	@Override
	protected void onPause()  {
		super.onPause();

        invokeWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
	}

    /**
     * Acts only when a location request is pending. Otherwise, and for other request codes, the
     * result goes to the superclass. An empty result array means the user dismissed the request
     * and counts as denial. For example, fine granted and coarse denied gives false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CHECK_LOCATION_ACCESS_DETAILED: {
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // If request is cancelled, the result arrays are empty.
                    boolean allGranted = grantResults.length > 0;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }

                    pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
                    // Clearing the pending fields stops a later result from invoking a callback
                    // that has already been answered.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    return;
                }
                break;
            }
            default:
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	/**
	 * Mirrors onPause: resumes the WebView through reflection and restarts cookie syncing.
	 */
	@Override
	protected void onResume()  {
		super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

	}
	
	/**
	 * Writes the WebView history into the same bundle that onCreate passes to restoreState when no
	 * navigation page extra is present.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
	}
	
	@Override
	protected void onStart()  {
		super.onStart();
	}

	@Override
	protected void onStop()  {
		super.onStop();

	}

}
