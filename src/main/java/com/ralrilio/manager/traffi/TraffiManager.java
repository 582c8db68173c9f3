/*
 * Keeps one lazily created cache of traffis from the database and reloads it once it is over three
 * minutes old. Every read goes through getAllTraffis, which recomputes each entry's distance and
 * re-sorts with TraffiComparator, so every caller shares the same Traffi objects. Public reads
 * narrow the cache by type switches or by reporting distance, or turn it into list items with
 * adverts. Public methods lock on the instance, which also holds a traffi chosen for the map and a
 * notification's list.
 */
package com.ralrilio.manager.traffi;

import android.location.Location;

import com.ralrilio.Config;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.advert.AdvertManager;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.model.Advert;
import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.userinterface.traffi.TraffiListItemWrapper;
import com.ralrilio.util.AppUtils;
import com.ralrilio.util.DistanceCalculator;
import com.ralrilio.util.InternetStatusHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class TraffiManager {
	private ArrayList<Traffi> mTraffis; 
	private Traffi mTraffiToShowOnMap;
	private ArrayList<Traffi> mTraffisFromNotification;
	/**
	 * Static and starting at 0, so the first staleness check always reports stale.
	 */
	private static long mLastRefreshTimestampInMillis;
	private static TraffiManager mInstance;
	private Location mCurrentLocation;

	/**
	 * Creates the instance lazily under the class lock and refreshes TraffiHelper's time snapshot
	 * on every call.
	 */
	public static synchronized  TraffiManager getInstance() {
		if(mInstance == null) {
			mInstance = new TraffiManager();
		}
		TraffiHelper.setTimesForHelper();
		return mInstance;
	}

	public synchronized void updateLocation(Location location) {
		mCurrentLocation = location;
	}

	/**
	 * Reloads when nothing is cached or the cache is stale, then recomputes distances and sorts
	 * the cached list in place on every call. An invalid result is replaced by an empty list,
	 * which stays cached until three minutes pass.
	 */
	private synchronized  ArrayList<Traffi> getAllTraffis() {
		
		if(mTraffis == null || needToRefreshCache()) {
			getTraffiListFromDatabase();
			mLastRefreshTimestampInMillis = System.currentTimeMillis();
		}

		if(AppUtils.isValidList(mTraffis)) {
			for (Traffi currentTraffi : mTraffis) {
				updateDistanceForTraffi(currentTraffi);
			}

			Collections.sort(mTraffis,new TraffiComparator());
		}
		else {
			mTraffis = new ArrayList<Traffi>();
		}

		return mTraffis;
	}

	private boolean needToRefreshCache() {
		long currentTimeStampInMillis = System.currentTimeMillis();
		long diff=currentTimeStampInMillis-mLastRefreshTimestampInMillis;

		// 180000 ms is three minutes; a gap of exactly 180000 ms still counts as fresh.
		if(diff>180000L){
			return true;
		}

		return false;
	}

	private ArrayList<Traffi> getTraffiListFromDatabase() {
		TraffiDbConnector traffiDbConnector = TraffiDbConnector.open();
		clearCache();
		mTraffis = traffiDbConnector.getAllValidTraffis();
		traffiDbConnector.close();

		return mTraffis;
	}

	/**
	 * Falls back to Config.currentLocation and keeps that reference. With no location at all, the
	 * traffi keeps its previous distance.
	 */
	private double updateDistanceForTraffi(Traffi traffi) {
		if(mCurrentLocation == null) {
			mCurrentLocation = Config.currentLocation;
		}

		if (mCurrentLocation != null) {
			traffi.distance = TraffiHelper.getDistanceBetween(mCurrentLocation, traffi);
		}

		return traffi.distance; 
	}

	public synchronized void clearCache() {
		mTraffis = null;
	}

	public synchronized ArrayList<Traffi> getCurrentTraffiList() {
		getAllTraffis();

		if(AppUtils.isValidList(mTraffis)) {
			// Returns a new list of only the switched-on types; the cache itself is not filtered.
			return filterTraffiList(mTraffis);
		} else {
			return new ArrayList<Traffi>();
		}
	}

	private boolean canAddTraffi(Traffi traffi) {
		if(traffi == null) {
			return false;
		}

		if(traffi.isFix() && PreferencesManager.getInstance().getFixCams()) {
			return true;
		}

		if(traffi.isHugo() && PreferencesManager.getInstance().getHugoCams()) {
			return true;
		}

		if(traffi.isKpm() && PreferencesManager.getInstance().getKpmCams()) {
			return true;
		}

		if(traffi.isPolice() && PreferencesManager.getInstance().getPoliceCams()) {
			return true;
		}

		if(traffi.isUserReport() && PreferencesManager.getInstance().getUserTraffiCams()) {
			return true;
		}

		return false;
	}

	private ArrayList<Traffi> filterTraffiList(ArrayList<Traffi> traffiList) {
		ArrayList<Traffi> filteredTraffis = new ArrayList<Traffi>();
		
		for (Traffi traffi : traffiList) {
			if(canAddTraffi(traffi)) {
				filteredTraffis.add(traffi);
			}
		}

		return filteredTraffis;
	}

	public synchronized ArrayList<Traffi> getTraffisWithinReportingDistance() {
		getAllTraffis();

		if(!AppUtils.isValidList(mTraffis)) {
			return new ArrayList<Traffi>();
		}

		// calculate distances
		for (Traffi traffi : mTraffis) {
			// This uses only mCurrentLocation and writes -1 when it is null, so the check below
			// drops those entries.
			traffi.distance = calculateDistanceForTraffi(traffi);
		}

		// sort traffis
		sortTraffis(mTraffis);

		// filter traffis by reporting distance
		ArrayList<Traffi> traffisWithinReportingDistance = new ArrayList<Traffi>();
		// No type switches apply here; only the distance range decides.
		for (Traffi traffi : mTraffis) {
			//ha valami hiba miatt negativ, pl. nincs location akkor ezek ne irjuk ki egyreszt, masreszt ha jo a traffi tavja akkor bennevan
			if(traffi.distance >= 0 && traffi.distance <= getReportingDistance()) {
				traffisWithinReportingDistance.add(traffi);
			}
		}

		return traffisWithinReportingDistance;
	}

	private int getReportingDistance() {
		return PreferencesManager.getInstance().getDistance();
	}

	public synchronized ArrayList<TraffiListItemWrapper> getAllTraffisWithAdvertForTraffiList() {
		getAllTraffis();
		ArrayList<TraffiListItemWrapper> items = new ArrayList<TraffiListItemWrapper>();

		// getCurrentTraffiList runs getAllTraffis again under the same reentrant lock and already
		// applies the type switches.
		for (Traffi traffi : getCurrentTraffiList()) {
			if(canAddTraffi(traffi)) {
				items.add(TraffiListItemWrapper.traffiListItemOf(traffi));
			}
		}

		//itt kell beszurni az advertet a listaba
		addAdvertsForTraffiItemList(items);

		return items;
	}

	// for traffilist
	private void addAdvertsForTraffiItemList(ArrayList<TraffiListItemWrapper> items) {
		if(!PreferencesManager.getInstance().getAdvertOffed() && InternetStatusHelper.isOnline(RalriLio.getAppContext())){
			ArrayList<Advert> adverts = AdvertManager.getInstance().getAdvertsForTraffiList();
			if(AppUtils.isValidList(adverts) && AppUtils.isValidList(items)){
				Map<Integer, Integer> rowNumberSequence = AdvertManager.getInstance().getRowNumbersFor(adverts);
				if(rowNumberSequence != null && !rowNumberSequence.isEmpty()){
					Iterator it = rowNumberSequence.entrySet().iterator();
					while(it.hasNext()){
						Map.Entry pair = (Map.Entry)it.next();
						int rowNumber = ((Integer)pair.getValue()).intValue();
						ArrayList<Advert> advertsForRow = AdvertManager.getInstance().getAdvertsForRow(adverts, rowNumber);
						if(items.size() > rowNumber){
							items.add(rowNumber, TraffiListItemWrapper.traffiListItemOf(advertsForRow, rowNumber));
						}
					}
				}
			}
		}
	}

	/**
	 * Returns -1 without a location and has no Config.currentLocation fallback.
	 */
	private double calculateDistanceForTraffi(Traffi traffi) {
		if(mCurrentLocation == null) {
			return -1;
		}

		Location traffiLocation = new Location("");
		traffiLocation.setLatitude(traffi.lat);
		traffiLocation.setLongitude(traffi.lng);
		return DistanceCalculator.distanceInMetresBetween(mCurrentLocation, traffiLocation);
	}

	private void sortTraffis(ArrayList<Traffi> traffis) {
		if(traffis != null) {
			Collections.sort(traffis, new TraffiComparator());
		}
	}

	public synchronized void setTraffiToShowOnMap(Traffi traffiToShowOnMap) {
		mTraffiToShowOnMap=traffiToShowOnMap;
	}

	public synchronized void clearTraffiToShowOnMap() {
		mTraffiToShowOnMap=null;
	}

	public synchronized Traffi getTraffiToShowOnMap() {
		return mTraffiToShowOnMap;
	}

	public synchronized void setTraffisFromNotification(ArrayList<Traffi> traffisFromNotification) {
		mTraffisFromNotification = traffisFromNotification;
	}

	public synchronized ArrayList<Traffi> getTraffisFromNotification() {
		return mTraffisFromNotification;
	}

	public void clearTraffisFromNotification() {
		mTraffisFromNotification = null;
	}
}
