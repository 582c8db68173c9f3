/*
 * Body of the billboard request thread: it sends the ad's request through RequestJsonAd and stores
 * the AdResponse on the ad. On success it posts onLoadedRunnable to the ad's handler and then
 * sends the loaded hit. A null response or any throwable goes to handleRequestError.
 */
package com.gemius.sdk.adocean.internal.billboard;

import com.gemius.sdk.adocean.internal.common.AdResponse;
import com.gemius.sdk.adocean.internal.communication.RequestJsonAd;
import com.gemius.sdk.adocean.internal.communication.TrackerService;
import com.gemius.sdk.internal.utils.SDKLog;

final class BillboardAdRequestRunnable implements Runnable {
	final BillboardAd billboardAd;

	BillboardAdRequestRunnable(BillboardAd billboardAd) {
		this.billboardAd = billboardAd;
	}

	@Override
	public void run() {
		SDKLog.d("BillboardAd starting request thread");
		RequestJsonAd request = new RequestJsonAd();
		try {
			billboardAd.adResponse = (AdResponse) request.sendRequest(billboardAd.request);
			if (billboardAd.adResponse != null) {
				SDKLog.d("BillboardAd response received");
				billboardAd.handler.post(billboardAd.onLoadedRunnable);
				TrackerService.sendHit(billboardAd.adResponse.getHitUrlOnLoaded());
			} else {
				// A null response is treated as an error, with a message pointing at the placement
				// id.
				BillboardAd.handleRequestError(billboardAd, new RuntimeException("Empty server response. Is placementId correct?"));
			}
		} catch (Throwable e) {
			BillboardAd.handleRequestError(billboardAd, e);
		}
		// This is reached after success, after a null response and after a caught throwable, so
		// all three outcomes finish the request here.
		BillboardAd.onRequestFinished(billboardAd);
		SDKLog.d("BillboardAd finishing request thread");
	}
}
