/*
 * A WebView that switches itself to software layer rendering in every constructor when running on
 * API 11 or later.
 */
package com.ralrilio.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * TargetApi lets the API 11 call compile against lint while the runtime version check keeps older
 * devices from reaching it.
 */
@TargetApi(11) public class OwnWebView extends WebView {

	public OwnWebView(Context context) {
		super(context);
		setLayerType();
	}

	public OwnWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType();
	}

	public OwnWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
		super(context, attrs, defStyleAttr, privateBrowsing);
		setLayerType();
	}

	public OwnWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayerType();
	}

	private void setLayerType()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
	}
}
