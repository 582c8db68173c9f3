/*
 * Uncaught-exception handler for the billboard request thread: it logs the throwable and still
 * calls BillboardAd.onRequestFinished, so a crash ends the request just as a normal finish does.
 */
package com.gemius.sdk.adocean.internal.billboard;

import com.gemius.sdk.internal.utils.SDKLog;

final class BillboardAdRequestExceptionHandler implements Thread.UncaughtExceptionHandler {
	final BillboardAd billboardAd;

	BillboardAdRequestExceptionHandler(BillboardAd billboardAd) {
		this.billboardAd = billboardAd;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		SDKLog.e("BillboardAd Exception in request thread", ex);
		BillboardAd.onRequestFinished(billboardAd);
	}

}
