/*
 * Receives the stages of a lazy load on a managed overlay: start, success, or failure with its
 * exception.
 */
package com.ralrilio.overlaymanager.lazyload;

import com.ralrilio.overlaymanager.ManagedOverlay;

public interface LazyLoadListener {

	void onBegin(ManagedOverlay managedOverlay);

	void onSuccess(ManagedOverlay managedOverlay);

	void onError(LazyLoadException e, ManagedOverlay managedOverlay);
}
