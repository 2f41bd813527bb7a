/*
 * Hosts a WebView screen that shows one of three things: a page bundled under the Website429121
 * assets folder, restored history, or a default address from resources. onCreate configures the
 * WebView, and the lifecycle callbacks pause it, resume it and sync cookies around it. The
 * WebClient inner class decides which links stay in the view and which go to dialer, mail, map,
 * store or browser apps. It also sets the loading flag and the refresh spinner, which
 * onCreateOptionsMenu reads too. The ChromeClient answers storage quota requests and geolocation
 * prompts, keeping a pending prompt in locationCallback and locationOrigin until it is answered.
 */
package com.mivorio.dev540217.app691273;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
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

public class Website429121 extends MivorioActivity {
    /**
     * A static helper shared by all instances. In this class it only backs isParentReachable.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
    WebView webView;
    /**
     * Index of this class in the activity_000_classes array, or -1 when it is not listed. onCreate
     * fills it in.
     */
    int parentIndex = -1;
    private int pendingIndex = -1;
    /**
     * These three flags keep their initial values within this class. As a result, links stay in
     * the view, geolocation prompts are denied and zoom is on.
     */
    private boolean openLinksExternally = false;
    /**
     * True between onPageStarted and onPageFinished. It lets a menu created mid-load show the
     * spinner.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    MenuItem refreshItem;
    /**
     * Holds the pending geolocation answer while a permission request or rationale dialog is open.
     * onRequestPermissionsResult clears it once answered.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection, and does nothing while
     * the view is unset. A name WebView lacks, an access failure and an exception thrown inside
     * the call are all silently ignored.
     */
    private void invokeWebViewMethod(final String name) {
        if (webView != null) {
            try {
                final Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException nme) {
            } catch (IllegalAccessException iae) {
            } catch (InvocationTargetException ite) {
            }
        }
    }

    private static boolean isWithinAssetFolder(final String address) {
        // Uri.getPath returns the decoded path, so an encoded %2E%2E segment also counts as a
        // parent step, and backslashes are treated as separators. For example,
        // /android_asset/Website429121/../x.html splits into "", android_asset, Website429121, ..
        // and x.html, so it is rejected. A URI with no path is rejected as well.
        final String path = Uri.parse(address).getPath();
        if (path == null) {
            return false;
        }
        for (final String segment : path.replace('\\', '/').split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    protected final void showLoadingIndicator() {
        // Replaces the refresh menu item with a spinner; onPageFinished restores the item by
        // clearing its action view. Nothing happens until the menu exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website429121_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Matches this class against each activity_000_classes entry prefixed with the package
        // name and a dot. For example, package com.example and entry Website429121 match the class
        // com.example.Website429121. The first match wins, and no match leaves -1.
        if (parentIndex == -1) {
            final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            final String localClassName = getClass().getName();
            final String packageName = getPackageName() + ".";
            int index;
            String name;
            parentIndex = -1;
            for (index = 0; index < classNames.length; ++index) {
                name = packageName + classNames[index];
                if (localClassName.equals(name)) {
                    parentIndex = index;
                    break;
                }
            }
        }

        setToolbarTitle(R.string.Website429121_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished, which throw otherwise.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mode 2 is WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, so an HTTPS page may still
            // load some insecure content such as images. Third-party cookies are accepted for this
            // view.
            webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT >
                Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Every zoom setting follows zoomEnabled. The on-screen zoom buttons are hidden, so
        // zooming is by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(final String url,
                                        final String userAgent,
                                        final String contentDisposition,
                                        final String mimetype,
                                        final long contentLength) {
                // Hands a download to an app that handles its URL and MIME type. If no such app
                // exists, the URL opens in a browser instead.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (final ActivityNotFoundException anf) {
                    MarketUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String startAddress = "";
        final Intent intent = getIntent();

        if (intent != null) {
            startAddress = intent.getStringExtra("com.mivorio.dev540217.app691273.NAVIGATION_PAGE");
        }

        if (startAddress != null && !startAddress.equals("")
                && isWithinAssetFolder("file:///android_asset/Website429121" + startAddress)) {
            final String fullAddress = "file:///android_asset/Website429121" + startAddress;
            webView.loadUrl(fullAddress);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website429121_webview_content));
        }

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout, AdSettings.AdPlacement.Content);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // A page may start loading before the menu exists, when showLoadingIndicator had no item
        // to change. The loading flag lets the spinner appear now.
        if (loading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result = false;
        // Back first walks the WebView history. Only when there is no earlier page does the
        // default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The refresh counts as handled even when there is no WebView to reload.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView pauses after the activity's own onPause. Cookie syncing stops until onResume
        // starts it again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the location requests made in ChromeClient. Access is granted only
            // when the first result is PERMISSION_GRANTED. The pending callback and origin are
            // cleared so each is answered once. With nothing pending, control falls through to the
            // default handling.
            case 1:
                if (locationCallback != null &&
                        locationOrigin != null) {
                    locationCallback.invoke(locationOrigin, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED, false);
                    locationCallback = null;
                    locationOrigin = null;
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Stores the WebView history. onCreate restores it only when no valid start page extra is
        // supplied.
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private final class WebClient extends WebViewClient {
        /**
         * The last address this client loaded or handed off. It is reloaded when a link targets
         * about:blank.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(final WebView view, final String url) {
        }

        @Override
        public final void onPageFinished(final WebView view, final String url) {
            // Ends the loading state set in onPageStarted, restores the refresh item and flushes
            // cookies to storage.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            loading = true;
            showLoadingIndicator();
        }

        @Override
        public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Returning true means the link was dealt with here; returning false lets WebView load
            // it itself.
            boolean result = false;

            // Handle special links
            if (url != null && !url.equals("")) {
                final Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null) {
                    scheme = uri.getScheme();
                }
                // A store link that MarketUtils cannot open falls through. If its scheme is
                // market, the ACTION_VIEW branch below then tries it.
                final boolean packageLink = MarketUtils.isMarketUrl(url);
                final boolean loadedPackage = packageLink && MarketUtils.openMarketUrl(Website429121.this, url);

                if (loadedPackage) {
                    // The link was already handled
                    return true;
                } else if (scheme != null && scheme.equals("tel")) {
                    // A failed dial shows a toast and still counts as handled, so the view never
                    // tries to load the tel: link itself.
                    try {
                        // Launch the dialer
                        final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        lastUrl = url;
                        return true;
                    } catch (final Exception e) {
                        Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                } else if (scheme != null && (scheme.equals("mailto") ||
                        scheme.equals("geo") || scheme.equals("market"))) {
                    // Mail, map and store links go to an external app, as vnd.youtube links do
                    // below. If no app starts, the view loads the URL itself instead.
                    try {
                        // Launch external application for the URL
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        lastUrl = url;
                        return true;
                    } catch (final Exception e) {
                        view.loadUrl(url);
                        lastUrl = url;
                        return true;
                    }
                } else if (scheme != null && scheme.equals("vnd.youtube")) {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        lastUrl = url;
                        return true;
                    } catch (final Exception e) {
                        view.loadUrl(url);
                        lastUrl = url;
                        return true;
                    }
                }
            }

            // When links open externally, non-asset links go to the browser and asset links stay
            // in the view. Any failure also ends with loading in the view, so result is always
            // true on this path.
            if (openLinksExternally) {
                try {
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            MarketUtils.openInBrowser(view.getContext(), url);
                            lastUrl = url;
                            result = true;
                        } catch (final ActivityNotFoundException anf) {
                            view.loadUrl(url);
                            lastUrl = url;
                            result = true;
                        }
                    } else {
                        view.loadUrl(url);
                        lastUrl = url;
                        result = true;
                    }
                } catch (final Exception e) {
                    view.loadUrl(url);
                    lastUrl = url;
                    result = true;
                }
            } else {
                // The webkit asset address returns false, which leaves it to WebView's default
                // handling. A link to about:blank reloads lastUrl instead, so after visiting page
                // A it shows A again. Every other URL loads here and becomes lastUrl.
                if (!url.equals("file:///android_asset/webkit/")) {
                    // Load the URL in this view
                    if (!url.equals("about:blank")) {
                        view.loadUrl(url);
                        lastUrl = url;
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    result = true;
                }
            }
            return result;
        }
    }

    private final class ChromeClient extends WebChromeClient {
        /**
         * For example, an estimated 3 MB database gets a 6 MB quota. The current quota and
         * totalQuota are not consulted.
         */
        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Request twice the estimated database size
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The prompt is denied when geolocation is off, and granted at once when fine location
            // access is already held. Otherwise the callback waits for onRequestPermissionsResult.
            // The final invoke argument false means WebView does not remember the answer, so the
            // origin can prompt again later.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website429121.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    locationCallback = callback;
                    locationOrigin = origin;
                    // When the user has declined before, a dialog explains the request first. OK
                    // requests the permission with code 1, while Cancel or dismissing the dialog
                    // denies the prompt directly.
                    boolean showRationale = false;
                    showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Website429121.this,
                            Manifest.permission.ACCESS_FINE_LOCATION);
                    if (showRationale) {
                        final String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Deny the location request
                                        locationCallback.invoke(locationOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask for the permission
                                        ActivityCompat.requestPermissions(Website429121.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                1);
                                        break;
                                }
                            }
                        };

                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website429121.this).setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener);

                        builder.create().show();
                    } else {
                        // Show a permissions dialog
                        ActivityCompat.requestPermissions(Website429121.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
}
