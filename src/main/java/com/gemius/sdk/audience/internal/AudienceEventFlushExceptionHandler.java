/*
 * Uncaught-exception handler for an audience flush thread: it logs a warning and calls
 * clearPending and notifyFlushFinished as the flush runnable does. It then calls sendBuffer again
 * with the same forceSend value.
 */
package com.gemius.sdk.audience.internal;

import com.gemius.sdk.internal.utils.SDKLog;

final class AudienceEventFlushExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final boolean forceSend;
	final AudienceEventManager eventManager;

	AudienceEventFlushExceptionHandler(AudienceEventManager eventManager, boolean forceSend) {
		this.eventManager = eventManager;
		this.forceSend = forceSend;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		SDKLog.w("Exception " + ex.toString());
		AudienceEventManager.clearPending(eventManager);
		AudienceEventManager.notifyFlushFinished(eventManager);
		eventManager.sendBuffer(forceSend);
	}
}
