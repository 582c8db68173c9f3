/*
 * Robolectric tests of BrowserActivity, opened by openBrowser with a URL extra. The shadow web
 * view records loads and client callbacks instead of fetching pages. The first test checks the
 * progress bar around a page load, and that reload and share act on the page last loaded rather
 * than the first URL. The second test checks that shouldOverrideUrlLoading hands Facebook links to
 * the Facebook app only after installFacebookApp has registered it, and otherwise lets the web
 * view load them.
 */
package com.ralrilio.userinterface;

import static com.ralrilio.AppTestSupport.deleteDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.ralrilio.R;
import com.ralrilio.RalriLio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The in-app browser for advert landing pages. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /**
     * This URL is only ever recorded by the shadow web view and is never requested.
     */
    private static final String ADVERT_URL = "http://localhost:18089/advert/landing";

    @Before
    public void setUp() {
        // The Facebook listen URL comes from the bundled database's settings.
        deleteDatabase();
    }

    @Test
    public void showsTheAdvertPageAndItsButtonsActOnTheCurrentPage() {
        BrowserActivity browser = openBrowser(ADVERT_URL);
        WebView page = (WebView) browser.findViewById(R.id.browser_webview);
        ShadowWebView shadowPage = shadowOf(page);
        assertEquals(ADVERT_URL, shadowPage.getLastLoadedUrl());
        // Progress shows while the first page is loading.
        assertEquals(View.VISIBLE, browser.findViewById(R.id.browser_progress).getVisibility());

        // The user follows a link on the page and it finishes loading.
        String linked = "http://localhost:18089/advert/offer";
        // Fires the client's page-started and page-finished callbacks; a link is then loaded, so
        // the current URL differs from ADVERT_URL.
        shadowPage.performSuccessfulPageLoadClientCallbacks();
        page.loadUrl(linked);
        shadowOf(Looper.getMainLooper()).idle();
        // After the finished callback the progress view is hidden but keeps its space (INVISIBLE,
        // not GONE), and reload is enabled.
        assertEquals(View.INVISIBLE, browser.findViewById(R.id.browser_progress).getVisibility());
        assertTrue(browser.findViewById(R.id.browser_reload_layout).isEnabled());

        browser.findViewById(R.id.browser_reload_layout).performClick();
        // Reload loads the linked page again, not ADVERT_URL.
        assertEquals(linked, shadowPage.getLastLoadedUrl());
        browser.findViewById(R.id.browser_share_layout).performClick();
        // Share starts a chooser, and the intent it wraps as EXTRA_INTENT views the current page.
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(linked, open.getDataString());
    }

    @Test
    public void facebookAdvertLinksOpenInTheFacebookAppOnlyWhenItIsInstalled() {
        String facebookPage = "https://m.facebook.com/example/posts/1";

        BrowserActivity browser = openBrowser(ADVERT_URL);
        WebView page = (WebView) browser.findViewById(R.id.browser_webview);
        // Without the app, false lets the web view load the link itself, and nothing is started.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, facebookPage));
        assertNull(shadowOf(browser).getNextStartedActivity());

        installFacebookApp();
        // A fresh browser is opened once the app is registered.
        browser = openBrowser(ADVERT_URL);
        page = (WebView) browser.findViewById(R.id.browser_webview);
        // Links that are not Facebook links stay in the web view.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost:18089/other"));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, facebookPage));

        Intent facebook = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("fb://facewebmodal/f?href=https://m.facebook.com/example", facebook.getDataString());
        // The browser finishes after handing the link to the app.
        assertTrue(browser.isFinishing());
    }

    private static BrowserActivity openBrowser(String url) {
        Intent intent = new Intent(RalriLio.getAppContext(), BrowserActivity.class)
                .putExtra(BrowserActivity.EXTRA_KEY_URL, url);
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    private static void installFacebookApp() {
        // Registers a launcher activity for com.facebook.katana with a MAIN/LAUNCHER filter, so
        // the package manager reports the app as installed and launchable.
        ComponentName launcher = new ComponentName("com.facebook.katana", "com.facebook.katana.LoginActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RalriLio.getAppContext().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(RalriLio.getAppContext().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }
}
