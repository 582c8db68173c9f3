/*
 * Map overlay for report markers whose balloon tap just closes the balloon instead of offering
 * navigation as the POI overlay does.
 */
package com.ralrilio.bo;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.ralrilio.overlaymanager.ManagedOverlay;
import com.ralrilio.overlaymanager.ManagedOverlayItem;
import com.ralrilio.overlaymanager.OverlayManager;

public class TraffiManagedItemizedOverlay extends ManagedOverlay<ManagedOverlayItem> {

	public TraffiManagedItemizedOverlay(OverlayManager overlayManager,  Drawable defaultMarker, MapView mapView) {
        super(overlayManager, boundCenter(defaultMarker), mapView);
	}

	/**
	 * Returning true marks the tap as handled once the inherited balloonView has been closed.
	 */
	@Override
    protected boolean onBalloonTap(int index) {
            balloonView.closeView();
            return true;
    }
}
