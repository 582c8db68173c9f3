/*
 * Shows one web page inside the app with back, forward, reload and share controls, for a URL the
 * caller puts under EXTRA_KEY_URL. onCreate reads two ad URLs from settings, builds the views and
 * WebView, wires the buttons and loads the URL. After that the WebViewClient drives the UI: it
 * disables reload while a page loads, and when the page finishes it hides the progress bar,
 * records the final URL and refreshes the title and the back and forward states. Reload and share
 * both use mCurrentUrl, so they act on the last finished page. A link matching the configured
 * listen URL can be handed to the Facebook app, which closes this screen.
 */
package com.ralrilio.userinterface;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralrilio.R;
import com.ralrilio.manager.preferences.SettingsDbConnector;
import com.ralrilio.userinterface.util.AnimationHelper;
import com.ralrilio.util.AppUtils;
import com.ralrilio.util.Logger;

/**
 * Custom Browser Activity
 */
public class BrowserActivity extends BaseActivity {
    /**
     * Callers must put the page URL string under this key; onCreate reads it with no fallback.
     */
    public static final String EXTRA_KEY_URL = "URL";
    private ImageView mBackImage;
    private ImageView mForwardImage;
    private ImageView mReloadImage;
    private ImageView mShareImage;
    private WebView mWebView;
    private ProgressBar mProgress;
    private View mNightMode;
    private View mBack;
    private View mForward;
    private View mReload;
    private View mShare;
    /**
     * mOriginalUrl keeps the launch URL; mCurrentUrl starts equal to it and is replaced with each
     * URL passed to onPageFinished.
     */
    private String mOriginalUrl;
    private String mCurrentUrl;
    /**
     * Both are read from settings in onCreate, and link interception in shouldOverrideUrlLoading
     * runs only when neither is empty.
     */
    private String mAdFacebookListenUrl;
    private String mAdFacebookOpenUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsDbConnector settings = SettingsDbConnector.open();
        mAdFacebookListenUrl = settings.getAdFacebookListenUrl();
        mAdFacebookOpenUrl = settings.getAdFacebookOpenUrl();

        // The launching Intent must carry extras, because getExtras is used directly.
        Bundle bundle = getIntent().getExtras();
        mOriginalUrl = bundle.getString(EXTRA_KEY_URL);
        mCurrentUrl = mOriginalUrl;

        // A blank title holds the action bar until onPageFinished sets the page title.
        setActionBarTitle("     ");
        prepareActionBarHomeArea(true);
        // The order matters: the layout must be set before the view lookups, the views must exist
        // before the later setup steps use the fields, and loading comes last so the clients and
        // listeners are in place for the first callback.
        setupLayout();
        setupViews();
        setupNightMode();
        setupWebView();
        setupViewListeners();
        loadCurrentUrl();
    }

    private void setupLayout() {
        setContentView(R.layout.activity_browser);
    }

    private void setupViews() {
        mBack = findViewById(R.id.browser_back_layout);
        mBackImage = (ImageView) findViewById(R.id.browser_back_image);
        mForward = findViewById(R.id.browser_forward_layout);
        mForwardImage = (ImageView) findViewById(R.id.browser_forward_image);
        mReload = findViewById(R.id.browser_reload_layout);
        mReloadImage = (ImageView) findViewById(R.id.browser_reload_image);
        mShare = findViewById(R.id.browser_share_layout);
        mShareImage = (ImageView) findViewById(R.id.browser_share_image);
        mWebView = (WebView) findViewById(R.id.browser_webview);
        mProgress = (ProgressBar) findViewById(R.id.browser_progress);
        mNightMode = findViewById(R.id.browser_night_mode);
    }

    private void setupNightMode() {
        // INVISIBLE keeps the overlay in the layout but undrawn when night mode is off.
        mNightMode.setVisibility(isInNightMode() ? View.VISIBLE : View.INVISIBLE);
    }

    private void setupWebView() {
        WebSettings webSettings = mWebView.getSettings();
        // Enable javascript
        webSettings.setJavaScriptEnabled(true);
        // Enable DOM storage
        webSettings.setDomStorageEnabled(true);
        // Avoid cache
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Enable all plugins
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Scale down web content
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        // setDisplayZoomControls exists only from API level 11, hence the guard; pinch zoom from
        // the built-in controls stays on.
        if (AppUtils.isMinimumHoneyComb()) {
            // Do not show zoom controls
            webSettings.setDisplayZoomControls(false);
        }
        // Scale down content
        mWebView.setInitialScale(1);
        // Setup view properties
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setPadding(0, 0, 0, 0);
        // Use a default chrome client
        mWebView.setWebChromeClient(new WebChromeClient());
        // Setup web view client
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Reload stays disabled while a page loads so a tap cannot start another load;
                // onPageFinished enables it again.
                mReload.setEnabled(false);
                mReloadImage.setImageResource(R.drawable.ic_browser_reload_disabled);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);

                // The progress bar is visible only after loadCurrentUrl, so back and forward
                // navigations, which never call showProgress, skip this step.
                if (mProgress.getVisibility() == View.VISIBLE) showContent(); // hide the loading indicator


                // The finished URL, which can differ from the requested one after redirects,
                // becomes the target of reload and share.
                mCurrentUrl = url;

                // A null or empty page title falls back to the same blank placeholder used in
                // onCreate.
                String title = TextUtils.isEmpty(view.getTitle())?"     ":view.getTitle();


                setActionBarTitle(title);
                mReload.setEnabled(true);
                mReloadImage.setImageResource(R.drawable.ic_browser_reload);

                // Both button states and their icons are recomputed from the WebView history after
                // every finished page.
                mBack.setEnabled(mWebView.canGoBack());
                mBackImage.setImageResource(mWebView.canGoBack() ? R.drawable.ic_browser_back : R.drawable.ic_browser_back_disabled);

                mForward.setEnabled(mWebView.canGoForward());
                mForwardImage.setImageResource(mWebView.canGoForward() ? R.drawable.ic_browser_forward : R.drawable.ic_browser_forward_disabled);
            }
            @Override
               public boolean shouldOverrideUrlLoading(WebView view, String url) {

                   // A URL counts as a match when it equals the listen URL ignoring case, extends
                   // it, or is a prefix of it; for a listen URL "A/b", the URLs "A/b/c" and "A/"
                   // both match.
                   if (!TextUtils.isEmpty(mAdFacebookListenUrl) && !TextUtils.isEmpty(mAdFacebookOpenUrl)) {

                       if (url.equalsIgnoreCase(mAdFacebookListenUrl) || url.startsWith(mAdFacebookListenUrl) || mAdFacebookListenUrl.startsWith(url)) {
                           if (AppUtils.isFacebookInstalled()) {

                               Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                               // The deep link always carries the configured listen URL, not the
                               // URL that was clicked.
                               String facebookUrl = "fb://facewebmodal/f?href=" + mAdFacebookListenUrl;
                               facebookIntent.setData(Uri.parse(facebookUrl));
                               // On success this screen closes and true stops the WebView load; if
                               // no app handles the intent, the error is logged and false lets the
                               // WebView load the URL itself.
                               try {
                                   startActivity(facebookIntent);
                                   BrowserActivity.this.finish();
                                   return true;
                               } catch (ActivityNotFoundException e) {
                                   Logger.error(e.getMessage());
                                   return false;
                               }
                           }
                       }
                   }
                   return super.shouldOverrideUrlLoading(view, url);
               }
        });
    }

    private void setupViewListeners() {
        setupBackListener();
        setupForwardListener();
        setupReloadListener();
        setupShareListener();
    }

    private void setupBackListener() {
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                goBack();
            }
        });
    }

    private void setupForwardListener() {
        mForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                goForward();
            }
        });
    }

    private void setupReloadListener() {
        mReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                loadCurrentUrl();
            }
        });
    }

    private void setupShareListener() {
        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {


                // With no URL yet, the tap does nothing.
                if (!TextUtils.isEmpty(mCurrentUrl)) {
                    AppUtils.openWebSite(BrowserActivity.this, mCurrentUrl);
                }
            }
        });
    }

    private void loadCurrentUrl() {
        // The WebView stays hidden until onPageFinished calls showContent, which fades it back in
        // over 400 ms.
        showProgress();
        mWebView.loadUrl(mCurrentUrl);
    }

    private void goBack() {
        // The check makes a call at either end of the history a no-op, even though the buttons are
        // also disabled there.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    private void goForward() {
        if (mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }

    private void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.INVISIBLE);
    }

    private void showContent() {
        mProgress.setVisibility(View.INVISIBLE);
        AnimationHelper.fadeIn(mWebView, 400L);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The action bar home arrow is treated as a back press.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }
}
