/*
 * Stand-in for the Gemius audience SDK's com.gemius.sdk.audience.AudienceEvent (the SDK is not
 * served by any registry we reach): a page view or data event for audience measurement (see
 * BaseEvent for what sending does here).
 */
package com.gemius.sdk.audience;

import android.content.Context;

public class AudienceEvent extends BaseEvent {

    public AudienceEvent(Context context) {
        super(context);
    }
}
