/*
 * Starts a billboard ad load by calling BillboardAd.runRequest, and sends any Exception it throws
 * to handleRequestError instead of letting it propagate.
 */
package com.gemius.sdk.adocean.internal.billboard;

final class BillboardAdStartRunnable implements Runnable {
	final BillboardAd billboardAd;

	BillboardAdStartRunnable(BillboardAd billboardAd) {
		this.billboardAd = billboardAd;
	}

	@Override
	public void run() {
		try {
			BillboardAd.runRequest(billboardAd);
		} catch (Exception e) {
			BillboardAd.handleRequestError(billboardAd, e);
		}
	}

}
