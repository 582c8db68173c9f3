/*
 * Worker loop that drains the netpanel tracker's event queue, sending each NetpanelEvent as an
 * HTTP request and removing it only after the send succeeds. It shares static state with
 * NetpanelTrackerService: stopRequested, isConnected, retryDelay and debug. A failed send leaves
 * the event at the head, calls onSendFailed and sleeps for retryDelay seconds before it tries the
 * same event again. Losing the connection ends the loop, and on exit state is reset and resources
 * are released.
 */
package com.gemius.sdk.audience.internal;

import android.util.Log;

import com.gemius.sdk.audience.NetpanelConfig;
import com.gemius.sdk.audience.NetpanelEvent;
import com.gemius.sdk.internal.communication.HTTPUtils;
import com.gemius.sdk.internal.communication.UserAgentBuilder;

import java.net.URL;

final class NetpanelTrackerRunnable implements Runnable {

	@Override
	public void run() {
		// This is cleared at the start so that a stop left over from an earlier run does not end
		// this one at once.
		NetpanelTrackerService.stopRequested = false;
		EventQueue.Entry e = null;
		while (NetpanelTrackerService.hasPendingEvents() && !NetpanelTrackerService.stopRequested) {
			if (NetpanelTrackerService.isConnected) {
				boolean sent = false;
				e = NetpanelTrackerService.peekEvent();
				// An entry that is null or holds no NetpanelEvent is neither sent nor removed
				// here, and no delay follows it.
				if (e != null && e.data != null && e.data instanceof NetpanelEvent) {
					NetpanelEvent ev = (NetpanelEvent) e.data;
					String url = UtilsAudience.getUri(ev);
					if (NetpanelTrackerService.debug) Log.d("DEV_TEST", "Netpanel final uri : " + url);

					try {
						URL targetUrl = new URL(url);
						String userAgent = ev.getCustomUserAgent();
						if (userAgent == null) {
							userAgent = UserAgentBuilder.getUserAgent();
						}
						userAgent += UtilsAudience.getUserAgentSuffix();
						String cookie = NetpanelConfig.getSingleton().getNetPanelUID() != null ? NetpanelConfig.getSingleton().getNetPanelUID() : null;

						HTTPUtils.doRequest(HTTPUtils.makeRequest(targetUrl, userAgent, cookie, null), userAgent, cookie, null, null);
						sent = true;
					} catch (Throwable t) {
						// failed send is retried after a delay
					}
					if (sent) {
						// A success puts the retry delay back to 5 seconds.
						NetpanelTrackerService.retryDelay = 5;
						NetpanelTrackerService.onEventSent();
						NetpanelTrackerService.removeCurrentEvent();
					}
					if (!NetpanelTrackerService.stopRequested && !sent) {
						try {
							NetpanelTrackerService.onSendFailed();
							// retryDelay is in seconds, so 5 gives a 5000 ms sleep; onSendFailed
							// runs first and can change it.
							Thread.sleep(NetpanelTrackerService.retryDelay * 1000);
						} catch (Exception _e) {
						}
					}
				}
			} else {
				if (NetpanelTrackerService.debug) Log.d("DEV_TEST", "no connection");
				// With no connection the loop stops instead of waiting, and stopRequested stays
				// true afterwards.
				NetpanelTrackerService.stopRequested = true;
				break;
			}
		}
		NetpanelTrackerService.resetState();
		NetpanelTrackerService.releaseResources();
	}

}
