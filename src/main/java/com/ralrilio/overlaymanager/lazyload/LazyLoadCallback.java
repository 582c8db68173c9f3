/*
 * Contract for loading the overlay items inside the map area bounded by two corner points;
 * failures are reported by throwing LazyLoadException.
 */
package com.ralrilio.overlaymanager.lazyload;

import com.google.android.maps.GeoPoint;
import com.ralrilio.overlaymanager.ManagedOverlay;
import com.ralrilio.overlaymanager.ManagedOverlayItem;

import java.util.List;

public interface LazyLoadCallback {

	List<? extends ManagedOverlayItem> lazyload(GeoPoint topLeft, GeoPoint bottomRight, ManagedOverlay managedOverlay) throws LazyLoadException;
	
}
