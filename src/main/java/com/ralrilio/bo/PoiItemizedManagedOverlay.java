package com.ralrilio.bo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.maps.MapView;
import com.ralrilio.Config;
import com.ralrilio.overlaymanager.ManagedOverlay;
import com.ralrilio.overlaymanager.ManagedOverlayItem;
import com.ralrilio.overlaymanager.OverlayManager;
import com.ralrilio.ui.MainActivity;

/**
 * POI overlay where a balloon tap offers navigation from Config.currentLocation to the item.
 */
public class PoiItemizedManagedOverlay extends ManagedOverlay<ManagedOverlayItem> {
	
	private Context c;
    /**
     * Creates the overlay with a default marker centered on its point.
     * @param overlayManager the manager this overlay belongs to.
     * @param defaultMarker the marker drawn for the items.
     * @param mapView the MapView to attach the overlay to.
     */
    public PoiItemizedManagedOverlay(OverlayManager overlayManager,  Drawable defaultMarker, MapView mapView) {
            // boundCenter centers the marker on its point instead of anchoring it at the bottom.
            super(overlayManager, boundCenter(defaultMarker), mapView);
            // This context must be a MainActivity, because the dialog callbacks cast it to reach
            // the tracker.
            c = mapView.getContext();
    }
    
    /**
     * Handles a "tap" on the balloon associated with an item by asking the user
     * whether to navigate from the current location to the item.
     * @param index The index of the item whose balloon tap happened.
     * @return true if there were items to handle the tap, false otherwise. 
     */
    //TODO: add Listener
    @Override
    protected boolean onBalloonTap(int index) {
            // With no items the tap is reported as not handled.
            if (super.items.size() != 0) {
                    int tmp = index;
                    // An index equal to the size is clamped to the last item. Larger indexes are
                    // not adjusted.
                    if (tmp == super.items.size()) {
                            tmp--;
                    }
                            
                    // Points are stored in microdegrees, e.g. 48208176 / 1E6 gives 48.208176.
                    double poilat = super.items.get(tmp).getPoint().getLatitudeE6() / 1E6;
                    double poilong = super.items.get(tmp).getPoint().getLongitudeE6() / 1E6;
              
                    // e.g. saddr=48.2,16.37&daddr=48.21,16.38. Config.currentLocation must be
                    // non-null here.
                    String go = "http://maps.google.com/maps?saddr=" + Config.currentLocation.getLatitude() + "," + Config.currentLocation.getLongitude()
                                    + "&daddr=" + poilat + "," + poilong;
                    showNavigationAlertToUser(go, tmp);
                    return true;
            }
            return false;			
    }
    
    /**
	 * Shows a alertDialog that give the user question, if he really want to navigate to this place.
	 * @param uri the String that contains the information for the navigation application.
	 * @param index the index of the item to navigate to.
	 */
	private void showNavigationAlertToUser(final String uri, final int index) {
		// Not cancelable, so the user has to choose one of the two buttons.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
		alertDialogBuilder.setMessage(2131361895)
				.setCancelable(false)
				.setPositiveButton(2131361896,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										// The title is read from items when the button is pressed,
										// so index must still be valid then.
										dialog.dismiss();
					                	  ((MainActivity)c).tracker.trackEvent(
					                              "_trackEvent",  // Category
					                              "StartNavigation",  // Action
					                              "Navigate:"+items.get(index).getTitle(),  // Label
					                              -1);            // Value
										//creates the navigation intent and starts the navigation in the desired navigation application.
										final Intent navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
										// Lets the user pick any app that handles the VIEW intent;
										// the chooser has an empty title.
										c.startActivity(Intent.createChooser(navIntent,""));
									}
								});
		// Cancel is tracked with an empty label.
		alertDialogBuilder.setNegativeButton(2131361897,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
					                	  ((MainActivity)c).tracker.trackEvent(
					                              "_trackEvent",  // Category
					                              "StartNavigationCancel",  // Action
					                              "",  // Label
					                              -1);            // Value
					                  dialog.dismiss();
									}
								});

		AlertDialog alert = alertDialogBuilder.create();
		//show the dialog
		alert.show();
	}
}
