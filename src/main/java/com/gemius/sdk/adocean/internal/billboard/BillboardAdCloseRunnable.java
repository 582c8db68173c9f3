/*
 * Closes a billboard ad: it detaches the banner view if one is set, hides and resets the ad, sets
 * it GONE, tells any listener that it closed and is no longer visible, and finally calls cleanup.
 */
package com.gemius.sdk.adocean.internal.billboard;

import android.view.View;

final class BillboardAdCloseRunnable implements Runnable {
	final BillboardAd billboardAd;

	BillboardAdCloseRunnable(BillboardAd billboardAd) {
		this.billboardAd = billboardAd;
	}

	@Override
	public void run() {
		if (billboardAd.banner != null) {
			billboardAd.removeView(billboardAd.banner);
		}
		BillboardAd.hideAndReset(billboardAd);
		billboardAd.setVisibility(View.GONE);
		if (billboardAd.adListener != null) {
			billboardAd.adListener.onClosed();
			billboardAd.adListener.setIsAdVisible(false);
		}
		billboardAd.cleanup();
	}
}
