/*
 * Uncaught-exception handler for the netpanel tracker thread: it logs a warning, then resets
 * state, releases resources and stops the service, in that order.
 */
package com.gemius.sdk.audience.internal;

import com.gemius.sdk.internal.utils.SDKLog;

final class NetpanelTrackerExceptionHandler implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		SDKLog.w("Exception " + ex.toString());
		NetpanelTrackerService.resetState();
		NetpanelTrackerService.releaseResources();
		NetpanelTrackerService.stopService();
	}

}
