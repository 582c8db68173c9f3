/*
 * Displays HTML advert snippets in a WebView with JavaScript and DOM storage on, no caching, a
 * transparent background and no scrollbars. loadAdvert can write a computed width and height into
 * the view's existing layout params, and can wrap the snippet in a page that forces its elements
 * to the computed width, before loading it against the advert's base URL. Width comes from the
 * display for NORMAL adverts and from the current layout height for SPOT adverts, so the view
 * needs layout params before a sized advert, or a resized SPOT advert, is loaded.
 */
package com.ralrilio.userinterface.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralrilio.userinterface.util.Size;

public class AdvertWebView extends WebView {

	public static final String MIME = "text/html";
	public static final String ENCODING = "utf-8";

	/**
	 * Type defaults to NORMAL and resizeContent to true; callers may change the public fields
	 * before loadAdvert.
	 */
	public static class DisplayableAdvert {
		public String baseUrl;
		public String code;
		public Type type;
		public Size size;
		public boolean resizeContent;

		public DisplayableAdvert(String baseUrl, String code, Size size) {
			this.baseUrl = baseUrl;
			this.code = code;
			this.size = size;
			this.type = Type.NORMAL;
			this.resizeContent = true;
		}

		/**
		 * A null size or any negative dimension, such as -1, leaves the view's layout size
		 * untouched.
		 */
		public boolean isSizeSpecified() {
			return size != null && size.getWidth() >= 0 && size.getHeight() >= 0;
		}
	}

	public static enum Type {
		NORMAL, SPOT;
	}

	public AdvertWebView(Context context) {
		super(context);
		setupWebview();
	}

	public AdvertWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupWebview();
	}

	public AdvertWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupWebview();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AdvertWebView(Context context, AttributeSet attrs, int defStyleAttr,
	                     int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setupWebview();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public AdvertWebView(Context context, AttributeSet attrs, int defStyle,
	                     boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		setupWebview();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebview() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(false);
		settings.setDomStorageEnabled(true);
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		getSettings().setPluginState(WebSettings.PluginState.ON);

		setBackgroundColor(0);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setPadding(0, 0, 0, 0);

		setWebChromeClient(new WebChromeClient());
	}

	public void loadAdvert(DisplayableAdvert advert) {
		if (advert.isSizeSpecified()) {
			resizeWebview(advert);
		}

		String code = advert.code;

		// With resizing on, the initial scale is pinned at 100 percent for the wrapped page; 0
		// otherwise leaves the WebView's default scaling.
		if (advert.resizeContent) {
			// For SPOT adverts this reads the layout height again, which resizeWebview may just
			// have set.
			int resizingWidth = determineWebviewWidth(advert);
			code = createResizingAdvertCode(advert.code, resizingWidth);

			setInitialScale(100);
		} else {
			setInitialScale(0);
		}

		// Relative links and scripts in the snippet resolve against baseUrl; no history URL is
		// given.
		loadDataWithBaseURL(advert.baseUrl, code, MIME, ENCODING, null);
	}

	private void resizeWebview(DisplayableAdvert advert) {
		// Both values are computed before either is applied, because the SPOT width reads the
		// layout height that setWebviewHeight then overwrites.
		int expectedWebviewWidth = determineWebviewWidth(advert);
		int expectedWebviewHeight = determineWebViewHeight(advert);

		setWebviewWidth(expectedWebviewWidth);
		setWebviewHeight(expectedWebviewHeight);
	}

	private void setWebviewWidth(int width) {
		if (width > 0) {
			ViewGroup.LayoutParams layout = getLayoutParamsOrThrowException();
			layout.width = width;
		}
	}

	private void setWebviewHeight(int height) {
		if (height > 0) {
			ViewGroup.LayoutParams layout = getLayoutParamsOrThrowException();
			layout.height = height;
		}
	}

	/**
	 * Layout params stay null until the view is added to a parent or given params, so resizing
	 * before then throws IllegalStateException.
	 */
	private ViewGroup.LayoutParams getLayoutParamsOrThrowException() {
		ViewGroup.LayoutParams layout = getLayoutParams();
		if (layout == null) {
			throw new IllegalStateException("You have to add the WebView to its parent view before modifying its height!");
		}
		return layout;
	}

	private int determineWebviewWidth(DisplayableAdvert advert) {
		int width;
		// A SPOT advert scales to the current layout height: height 150 and a 300x250 advert give
		// factor 0.6 and width 180, capped at the display width.
		if (advert.type == Type.SPOT) {
			float shrinkingFactor = getLayoutParamsOrThrowException().height / (float)advert.size.getHeight();
			width = Math.round(advert.size.getWidth() * shrinkingFactor);
			if (width > getDisplayWidth()) {
				width = getDisplayWidth();
			}
		} else {
			// NORMAL adverts take the shorter display side, so 1080x1920 and 1920x1080 both give
			// 1080.
			width = getDisplayWidth();
			if (getDisplayHeight() <= width) {
				width = getDisplayHeight();
			}
		}
		return width;
	}

	private int getDisplayWidth() {
		return getWindowManger().getDefaultDisplay().getWidth();
	}

	private int getDisplayHeight() {
		return getWindowManger().getDefaultDisplay().getHeight();
	}

	private WindowManager getWindowManger() {
		return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	private int determineWebViewHeight(DisplayableAdvert advert) {
		int height;

		// Wide or square adverts scale height by the width ratio: 320x50 at width 1080 gives ratio
		// 3.375 and height 168, truncated from 168.75.
		if (advert.size.getHeight() <= advert.size.getWidth()) {
			double ratio = determineWebviewWidth(advert) / (double) advert.size.getWidth();
			height = (int) (advert.size.getHeight() * ratio);
		} else {
			// Taller adverts keep their aspect ratio too: 100x200 at width 640 gives a ratio of 2
			// and a height of 1280.
			double ratio = advert.size.getHeight() / (double) advert.size.getWidth();
			height = (int) (determineWebviewWidth(advert) * ratio);
		}
		return height;
	}

	/**
	 * The page has zero margins and a transparent background, sets img, div, p, span and a
	 * elements to the given width with auto height, and centres the snippet.
	 */
	private static String createResizingAdvertCode(String adCode, int expectedWebviewWidth) {

		String width = String.valueOf(expectedWebviewWidth);
		String height = "auto";

		String html = "<html><head>" +
				"<style type='text/css'>" +
				"body,html {background:transparent}" +
				"img {width: " + width + "; max-width: " + width + "; height: " + height + ";}" +
				"div,p,span,a {width: " + width + "; max-width: " + width + ";height: " + height + "; margin:0; padding:0;}" +
				"</style></head><body style='margin:0;padding:0;'><p align='justify'><center>" +
				adCode +
				"</center></p></body></html>";

		return html;
	}


}
