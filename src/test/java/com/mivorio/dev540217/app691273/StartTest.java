/*
 * Robolectric tests of the dashboard and the two entries it opens: the web page and the store
 * link. The helpers launch the dashboard from the launch intent, click a row and read back the
 * intent it tried to start, and build Website429121 from an intent to reach its web view. The
 * store test moves through three fallbacks in order, turning on activity checking midway. The web
 * page test checks how each link scheme is routed and how a navigation extra picks a page.
 */
package com.mivorio.dev540217.app691273;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Dashboard000.class, intent).setup().get();
    }

    private Intent click(Activity dashboard, int position) {
        ListView list = dashboard.findViewById(R.id.dashboard_list);
        // A null view is passed; the listener is only given the position and id here.
        list.performItemClick(null, position, position);
        return shadowOf(dashboard).getNextStartedActivity();
    }

    private static WebView webView(Intent intent) {
        return Robolectric.buildActivity(Website429121.class, intent).setup().get().findViewById(R.id.webView1);
    }

    @Test
    public void dashboardListsItsEntriesAndOpensTheWebPage() {
        Activity dashboard = launch();
        ListView list = dashboard.findViewById(R.id.dashboard_list);
        assertEquals(app.getResources().getStringArray(R.array.activity_000_classes).length, list.getCount());
        assertEquals("Website", list.getItemAtPosition(0));
        assertEquals("Rate the app", list.getItemAtPosition(1));
        Intent page = click(dashboard, 0);
        assertEquals(Website429121.class.getName(), page.getComponent().getClassName());
        assertEquals(app.getString(R.string.Website429121_webview_content), shadowOf(webView(page)).getLastLoadedUrl());
    }

    @Test
    public void storeLinkOpensTheStoreThenTheWebThenTellsWhenAmazonHasNoPackage() {
        String pkg = "details?id=" + app.getPackageName();
        Activity dashboard = launch();
        // Without activity checking, the market-scheme intent is recorded as started.
        assertEquals(Uri.parse("market://" + pkg), click(dashboard, 1).getData());

        String web = "http://play.google.com/store/apps/" + pkg;
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web url gets a resolver. Once checkActivities is on, starting the market intent
        // fails because nothing handles it, and the link is expected to fall back to the web url.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(app).checkActivities(true);
        assertEquals(Uri.parse(web), click(dashboard, 1).getData());

        // For this manufacturer and a sublink naming a developer page, the test expects no intent
        // but a toast saying the store link cannot be opened.
        ShadowBuild.setManufacturer("Amazon");
        Resources res = app.getResources();
        // Only the sublink string is replaced. The wrapper also returns itself as the application
        // context, so the code reads these resources whichever context it asks.
        Resources developerLink = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market146147_sublink ? "developer?id=Mivorio" : super.getString(id);
            }
        };
        new Market146147().runIntent(new ContextWrapper(dashboard) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return developerLink;
            }
        });
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webPageLinkRules() {
        WebView view = webView(new Intent(app, Website429121.class));
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Before checking is turned on, each scheme is expected to start an activity: tel as a
        // dial action, geo as a view of the same uri, and a store web url rewritten to the market
        // scheme with the same query.
        client.shouldOverrideUrlLoading(view, "tel:123");
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(view, "geo:0,0");
        assertEquals(Uri.parse("geo:0,0"), shadowOf(app).getNextStartedActivity().getData());
        client.shouldOverrideUrlLoading(view, "https://play.google.com/store/apps/details?id=a.b");
        assertEquals(Uri.parse("market://details?id=a.b"), shadowOf(app).getNextStartedActivity().getData());

        // With checking on, no dialer resolves, so tel is expected to show a toast. A mailto link
        // with no handler is expected to load in the web view itself.
        shadowOf(app).checkActivities(true);
        client.shouldOverrideUrlLoading(view, "tel:123");
        assertEquals(app.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(view, "mailto:a@b.c");
        assertEquals("mailto:a@b.c", shadowOf(view).getLastLoadedUrl());

        // The extra names a page under the entry's asset folder. A path that climbs out with .. is
        // expected to be refused, and the default content url loaded instead.
        String page = "com.mivorio.dev540217.app691273.NAVIGATION_PAGE";
        Intent about = new Intent(app, Website429121.class).putExtra(page, "/about.html");
        assertEquals("file:///android_asset/Website429121/about.html", shadowOf(webView(about)).getLastLoadedUrl());
        Intent outside = new Intent(app, Website429121.class).putExtra(page, "/../secret.html");
        assertEquals(app.getString(R.string.Website429121_webview_content), shadowOf(webView(outside)).getLastLoadedUrl());
    }
}
