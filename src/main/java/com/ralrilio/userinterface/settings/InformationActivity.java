/*
 * Shows an information text inside a WebView, fetched by a background task that starts from
 * onCreate. The task shows a progress bar before it runs. After it runs, it either reports an
 * error once or wraps the text in an HTML page and loads it. When the page finishes loading, the
 * progress bar is hidden and the WebView fades in. A night-mode overlay is shown or hidden once,
 * at creation.
 */
package com.ralrilio.userinterface.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralrilio.R;
import com.ralrilio.manager.exceptionhandling.ErrorHelper;
import com.ralrilio.manager.preferences.GetInfoTextTask;
import com.ralrilio.manager.tracking.TrackingManager;
import com.ralrilio.userinterface.BaseActivity;
import com.ralrilio.userinterface.util.AnimationHelper;
import com.ralrilio.util.Logger;

public class InformationActivity extends BaseActivity {

	private WebView mWebView;
	private ProgressBar mProgress;
	private View mNightMode;
	private GetInfoTextUiTask mGetInfoTextTask;
	/**
	 * Makes sure the error is reported at most once for this activity instance.
	 */
	private boolean isErrorShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TrackingManager.getInstance().trackInfoPageView();
		prepareActionBar();
		setLayout();
		initViews();
		setViewStartingValues();
		// Must come after initViews, because the task's onPreExecute calls showProgress, which
		// uses mProgress and mWebView.
		startObtainingInfotextTask();
	}

	private void prepareActionBar() {
		setActionBarTitle(getString(R.string.settings_info));
		prepareActionBarHomeArea(true);
	}

	private void setLayout() {
		setContentView(R.layout.activity_information);
	}

	private void initViews() {
		mWebView = (WebView) findViewById(R.id.information_webview);
		mProgress = (ProgressBar) findViewById(R.id.information_progress);
		mNightMode = findViewById(R.id.information_night_mode);
	}

	private void setViewStartingValues() {
		if (isInNightMode()) {
			mNightMode.setVisibility(View.VISIBLE);
		} else {
			mNightMode.setVisibility(View.GONE);
		}
	}

	private void startObtainingInfotextTask() {
		// Starts a new task only when none exists or the last one is no longer running. A new
		// instance is needed each time because an AsyncTask can be executed only once.
		if (mGetInfoTextTask == null || mGetInfoTextTask.getStatus() != AsyncTask.Status.RUNNING) {
			mGetInfoTextTask = new GetInfoTextUiTask();
			mGetInfoTextTask.execute();
		}
	}

	private class GetInfoTextUiTask extends GetInfoTextTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		@Override
		protected void onPostExecute(String result) {

			// If error happened while getting infotext
			if (isExceptionExist() || TextUtils.isEmpty(result)) {

				// Both an exception and an empty or null result lead here, and the flag stops a
				// second error from being shown.
				if (!isErrorShown) {
					ErrorHelper.makeError(InformationActivity.this, exception);
					isErrorShown = true;
				}

			} else {
				Logger.debug("GetInfoText content: " + result);
				loadInformationInWebView(result);
			}
		}
	}

	private void loadInformationInWebView(String information) {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// onPageFinished can fire more than once, so the fade-in runs only while the
				// progress bar is still visible.
				if (mProgress.getVisibility() == View.VISIBLE) {
					showContent();
				}
			}
		});
		// Loaded as inline data with no base URL, after the text has been wrapped into a full HTML
		// document.
		mWebView.loadDataWithBaseURL(null, urlToValidHtml(information), "text/html", "utf-8", null);
	}

	private void showProgress() {
		mProgress.setVisibility(View.VISIBLE);
		mWebView.setVisibility(View.INVISIBLE);
	}

	private void showContent() {
		mProgress.setVisibility(View.INVISIBLE);
		AnimationHelper.fadeIn(mWebView, 400);
	}

	/**
	 * The argument is placed between the body tags as it is, so "<p>Hi</p>" becomes the doctype
	 * and head followed by <body><p>Hi</p></body></html>.
	 */
	public String urlToValidHtml(String url) {
		return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">" + "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>" + url + "</body></html>";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home button is routed through onBackPressed.
		case android.R.id.home:
			onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
