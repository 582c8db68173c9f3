/*
 * Flush thread body: it sends the manager's buffered events through sendBufferInternal with the
 * given forceSend flag. Only after that send returns does it call clearPending and then
 * notifyFlushFinished.
 */
package com.gemius.sdk.audience.internal;

final class AudienceEventFlushRunnable implements Runnable {
	private final boolean forceSend;
	final AudienceEventManager eventManager;

	AudienceEventFlushRunnable(AudienceEventManager eventManager, boolean forceSend) {
		this.eventManager = eventManager;
		this.forceSend = forceSend;
	}

	@Override
	public void run() {
		AudienceEventManager.sendBufferInternal(eventManager, forceSend);
		AudienceEventManager.clearPending(eventManager);
		AudienceEventManager.notifyFlushFinished(eventManager);
	}
}
