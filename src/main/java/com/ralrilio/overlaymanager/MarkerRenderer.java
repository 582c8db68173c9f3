/*
 * Callback that builds the drawable for a managed overlay item from a base drawable and a size
 * factor.
 */
package com.ralrilio.overlaymanager;

import android.graphics.drawable.Drawable;

public interface MarkerRenderer {

	Drawable render(ManagedOverlayItem o, Drawable d, int drawableSizeFactor);

}
