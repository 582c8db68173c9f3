package com.ralrilio.bo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.ralrilio.Config;
import com.ralrilio.ui.MainActivity;

import java.util.ArrayList;

/**
 * Balloon overlay backed by its own list of items.
 */
public class PoiItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {
	/**
	 * Field to save the overlays.
	 */
	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
	private Context c;
    /**
     * Creates the overlay with a default marker centered on its point.
     * @param defaultMarker the marker drawn for the items.
     * @param mapView the MapView to attach the ItemizedOverlay to.
     */
    public PoiItemizedOverlay(Drawable defaultMarker, MapView mapView) {
            super(boundCenter(defaultMarker), mapView);
            c = mapView.getContext();
    }
    /**
	 * Add an OverlayItem to the current Overlays.
	 * 
	 * @param overlay
	 *            The Overlay to add to the parameter ArrayList.
	 */
	public void addOverlay(OverlayItem overlay) {
		m_overlays.add(overlay);
		// populate() must follow every add so the base overlay picks up the new size and fetches
		// items through createItem.
		this.populate();
	}
	/**
	 * Creates the item o index i.
	 * 
	 * @param i
	 *            The index of the item to create.
	 * @see com.google.android.maps.ItemizedOverlay#createItem(int)
	 */
	@Override
	protected OverlayItem createItem(int i) {
		return (m_overlays.get(i));
	}
	/**
	 * Give back the number of overlays that are saved.
	 * 
	 * @see com.google.android.maps.ItemizedOverlay#size()
	 */
	@Override
	public int size() {
		return m_overlays.size();
	}
    
    /**
     * Handles a "tap" on the balloon associated with an item by asking the user
     * whether to navigate from the current location to the item.
     * @param index The index of the item whose balloon tap happened.
     * @return always true. 
     */
    //TODO: add Listener
    @Override
    protected boolean onBalloonTap(int index) {
    		// There is no bounds or empty check here, so index must be a valid position in
    		// m_overlays.
    		double poilat = m_overlays.get(index).getPoint().getLatitudeE6() / 1E6;
    		// Microdegrees to degrees, e.g. 16373819 / 1E6 gives 16.373819.
    		double poilong = m_overlays.get(index).getPoint().getLongitudeE6() / 1E6;
          
            // e.g. saddr=48.2,16.37&daddr=48.21,16.38. Config.currentLocation must be non-null
            // here.
            String go = "http://maps.google.com/maps?saddr=" + Config.currentLocation.getLatitude() + "," + Config.currentLocation.getLongitude()
                            + "&daddr=" + poilat + "," + poilong;
            showNavigationAlertToUser(go, index);
            return true;			
    }
    
    /**
	 * Shows a alertDialog that give the user question, if he really want to navigate to this place.
	 * @param uri the String that contains the information for the navigation application.
	 * @param index the index of the item to navigate to.
	 */
	private void showNavigationAlertToUser(final String uri, final int index) {
		// c must be a MainActivity, because both button handlers cast it to reach the tracker.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
		// Not cancelable, so one of the two buttons must be pressed.
		alertDialogBuilder.setMessage(2131361895)
				.setCancelable(false)
				.setPositiveButton(2131361896,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										// The item title is read at press time for the tracking
										// label.
										dialog.dismiss();
					                	  ((MainActivity)c).tracker.trackEvent(
					                              "_trackEvent",  // Category
					                              "StartNavigation",  // Action
					                              "Navigate:"+m_overlays.get(index).getTitle(),  // Label
					                              -1);            // Value
										//creates the navigation intent and starts the navigation in the desired navigation application.
										final Intent navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
										// Lets the user pick the navigation app; the chooser has
										// an empty title.
										c.startActivity(Intent.createChooser(navIntent,""));
									}
								});
		alertDialogBuilder.setNegativeButton(2131361897,new DialogInterface.OnClickListener() {
									// The label is "NavigateCancel:" followed by the item title.
									public void onClick(DialogInterface dialog,int id) {
					                	  ((MainActivity)c).tracker.trackEvent(
					                              "_trackEvent",  // Category
					                              "StartNavigationCancel",  // Action
					                              "NavigateCancel:"+m_overlays.get(index).getTitle(),  // Label
					                              -1);            // Value
					                  dialog.dismiss();
									}
								});

		AlertDialog alert = alertDialogBuilder.create();
		//show the dialog
		alert.show();
	}
}
