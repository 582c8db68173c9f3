/*
 * Broadcast receiver that ignores the intent's content; on any broadcast it calls flushPending on
 * its event manager, but only when AudienceEventManager.isNetworkAvailable reports a network.
 */
package com.gemius.sdk.audience.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class AudienceNetworkReceiver extends BroadcastReceiver {

	final AudienceEventManager eventManager;

	AudienceNetworkReceiver(AudienceEventManager eventManager) {
		this.eventManager = eventManager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AudienceEventManager.isNetworkAvailable()) {
			eventManager.flushPending();
		}
	}

}
