/*
 * A WebView that consumes every ACTION_MOVE touch itself without passing it to WebView, while any
 * other touch action first calls BillboardAdBanner.onBannerTouched for its banner and then gets
 * normal WebView handling.
 */
package com.gemius.sdk.adocean.internal.billboard;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

final class BillboardAdBannerWebView extends WebView {
	final BillboardAdBanner banner;

	BillboardAdBannerWebView(BillboardAdBanner bannner, Context context) {
		super(context);
		this.banner = bannner;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			return true;
		} else {
			BillboardAdBanner.onBannerTouched(banner);
			return super.onTouchEvent(event);
		}
	}

}
