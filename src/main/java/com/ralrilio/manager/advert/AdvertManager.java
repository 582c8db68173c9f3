package com.ralrilio.manager.advert;

import android.database.sqlite.SQLiteException;
import android.location.Location;

import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.model.Advert;
import com.ralrilio.util.AppUtils;
import com.ralrilio.util.DistanceCalculator;
import com.ralrilio.util.InternetStatusHelper;
import com.ralrilio.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Singleton serving adverts from three public static caches, which AdvertsDbConnector fills
 * directly.
 */
public class AdvertManager {

	// ------------------------------------------
	// Fields
	// ------------------------------------------

	private static AdvertManager mInstance;
	/**
	 * Spots the user was inside on the last check. An entry is removed once the user leaves that
	 * spot's radius, so entering again can show it again.
	 */
	private ArrayList<Advert> mAdvertSpotsInArea = new ArrayList<Advert>();
	/**
	 * True until the first pass over type 3 adverts completes. Spots already in range on that pass
	 * are recorded but never returned.
	 */
	private boolean mColdStart;

	/** The adverts of type 1 and 4, shown in the traffi list. */
	public static ArrayList<Advert> mAdvertsTypeTraffi = new ArrayList<Advert>();

	/** The adverts of type 2, shown in the poi list. */
	public static ArrayList<Advert> mAdvertsTypePoi = new ArrayList<Advert>();

	/** The adverts of type 3, which depend on the user's distance. */
	public static ArrayList<Advert> mAdvertsTypeGlobal = new ArrayList<Advert>();

	// ------------------------------------------
	// Constructors
	// ------------------------------------------

	private AdvertManager() {
		mColdStart = true;
	}

	// ------------------------------------------
	// Methods
	// ------------------------------------------

	public synchronized static AdvertManager getInstance() {
		if (mInstance == null) {
			mInstance = new AdvertManager();
		}
		return mInstance;
	}

	/**
	 * Checks if the adverts are cached.
	 * 
	 * @return boolean
	 */
	public synchronized boolean hasAdvertCache() {
		// True only when all three caches hold adverts, so one empty type makes callers reload.
		if (AppUtils.isValidList(mAdvertsTypeTraffi) && AppUtils.isValidList(mAdvertsTypePoi)
				&& AppUtils.isValidList(mAdvertsTypeGlobal)) {
			return true;
		}
		return false;
	}

	/**
	 * Cleans the adverts cache.
	 */
	public synchronized void cleanAdvertCache() {
		// New lists replace the old ones, so lists already handed out keep their old contents.
		mAdvertsTypeTraffi = new ArrayList<Advert>();
		mAdvertsTypePoi = new ArrayList<Advert>();
		mAdvertsTypeGlobal = new ArrayList<Advert>();
	}

	/**
	 * Gets the cached adverts of type 1 and 4, loading them from the database
	 * if the cache is empty.
	 * 
	 * @return {@link ArrayList} of adverts
	 */
	public synchronized ArrayList<Advert> getAdvertsForTraffiList() {
		if (!AppUtils.isValidList(mAdvertsTypeTraffi)) {
			try {
				// Reads every type from the database and adds to all three caches, not just this
				// one.
				getAdverts();
			} catch (AbstractLoggerException e) {
				Logger.error(e.getMessage());
				// On failure the cache becomes an empty list, never null.
				mAdvertsTypeTraffi = new ArrayList<Advert>();
			}
		}
		return mAdvertsTypeTraffi;
	}

	/**
	 * Gets the cached adverts of type 2, loading them from the database if the
	 * cache is empty.
	 * 
	 * @return {@link ArrayList} of adverts
	 */
	public synchronized ArrayList<Advert> getAdvertsForPoiList() {
		if (!AppUtils.isValidList(mAdvertsTypePoi)) {
			try {
				getAdverts();
			} catch (AbstractLoggerException e) {
				Logger.error(e.getMessage());
				mAdvertsTypePoi = new ArrayList<Advert>();
			}
		}
		return mAdvertsTypePoi;
	}

	/**
	 * Gets the cached distance dependent adverts (type 3), loading them from
	 * the database if the cache is empty.
	 * 
	 * @return {@link ArrayList} of adverts
	 */
	public synchronized ArrayList<Advert> getDistanceDependentAdverts() {
		if (!AppUtils.isValidList(mAdvertsTypeGlobal)) {
			try {
				getAdverts();
			} catch (AbstractLoggerException e) {
				Logger.error(e.getMessage());
				mAdvertsTypeGlobal = new ArrayList<Advert>();
			}
		}
		return mAdvertsTypeGlobal;
	}

	/**
	 * Gets the geo adverts (type 4) from the traffi list cache.
	 * 
	 * @return {@link ArrayList} of adverts
	 */
	public synchronized List<Advert> getGeoAdverts() {
		List<Advert> geoAdverts = new ArrayList<Advert>();
		// A failed load is only logged here, and the result is then an empty list.
		if (!AppUtils.isValidList(mAdvertsTypeTraffi)) {
			try {
				getAdverts();
			} catch (AbstractLoggerException e) {
				Logger.error(e.getMessage());
			}
		}
		if (AppUtils.isValidList(mAdvertsTypeTraffi)) {
			for (Advert ad : mAdvertsTypeTraffi) {
				if (ad.type == 4) {
					geoAdverts.add(ad);
				}
			}
		}
		return geoAdverts;
	}

	/**
	 * Collects the distinct row numbers of the given adverts, in ascending
	 * order.
	 * 
	 * @param allAds
	 * @return map whose keys and values are the row numbers
	 */
	public synchronized Map<Integer, Integer> getRowNumbersFor(ArrayList<Advert> allAds) {
		// TreeMap keeps the keys sorted and collapses duplicates. For example, rows 3, 1, 3 give
		// {1=1, 3=3}.
		Map<Integer, Integer> rowMap = new TreeMap<Integer, Integer>();
		for (int i = 0; i < allAds.size(); i++) {
			Advert currAd = allAds.get(i);
			Integer row = Integer.valueOf(currAd.row);
			rowMap.put(row, row);
		}
		return rowMap;
	}

	/**
	 * Gets the adverts of the given row.
	 * 
	 * @param allAds
	 * @param rowNumb
	 * @return {@link ArrayList} of adverts
	 */
	public synchronized ArrayList<Advert> getAdvertsForRow(ArrayList<Advert> allAds, int rowNumb) {
		ArrayList<Advert> adsForRow = new ArrayList<Advert>();
		for (int i = 0; i < allAds.size(); i++) {
			Advert ad = allAds.get(i);
			// Matches the exact row, so an unknown row gives an empty list.
			if (ad.row == rowNumb) {
				adsForRow.add(allAds.get(i));
			}
		}
		return adsForRow;
	}

	/**
	 * Gets the start screen adverts from the local DB.
	 * 
	 * @return {@link List} of adverts
	 */
	public synchronized List<Advert> getAdvertsForStartScreen() {
		List<Advert> adverts = new ArrayList<Advert>();
		AdvertsDbConnector advertsDb = null;
		try {
			// On SQLiteException the empty list is returned.
			advertsDb = AdvertsDbConnector.open();
			adverts = advertsDb.getAdvertsForStartScreen();
		} catch (SQLiteException e) {
			Logger.error(e.getMessage());
		} finally {
			if (advertsDb != null) {
				advertsDb.close();
			}
		}
		return adverts;
	}

	/**
	 * Reads all the adverts from the local database into the advert caches.
	 * 
	 * @throws AbstractLoggerException
	 */
	public synchronized void getAdverts() throws AbstractLoggerException {
		AdvertsDbConnector advertsDb = null;
		try {
			advertsDb = AdvertsDbConnector.open();
			cleanAdvertCache();
			advertsDb.getAdverts();
		} catch (SQLiteException e) {
			// SQLite errors are logged here and never reach the caller.
			Logger.error(e.getMessage());
		} finally {
			if (advertsDb != null) {
				advertsDb.close();
			}
		}
	}

	/**
	 * Returns a spot the user has just entered whose timeout has passed. Returns null when
	 * location is null, the device is offline, or there are no type 3 adverts.
	 */
	public synchronized Advert getAdvertSpotToShowInUserArea(Location location) {
		Advert advertSpotToShowInUserArea = null;
		if (location != null && !InternetStatusHelper.isOffLine(RalriLio.getAppContext())) {

			getDistanceDependentAdverts();
			if (AppUtils.isValidList(mAdvertsTypeGlobal)) {

				if (mAdvertSpotsInArea == null) {
					mAdvertSpotsInArea = new ArrayList<Advert>();
				}

				/*
				 * in development mode the random generator provide a spot to
				 * show currently
				 */
				if (RalriLio.bool(R.bool.config_development_mode)
						&& RalriLio.bool(R.bool.config_test_advert_spot)) {
					// Test shortcut that returns a random type 3 advert, skipping area tracking
					// and the timeout.
					Random random = new Random();
					int i = random.nextInt(mAdvertsTypeGlobal.size());
					return mAdvertsTypeGlobal.get(i);
				}

				// If several spots are newly entered in one pass, all are recorded, but the last
				// eligible one in list order is returned.
				for (Advert advert : mAdvertsTypeGlobal) {
					if (mColdStart && isAdvertSpotInUserArea(location, advert)) {
						mAdvertSpotsInArea.add(advert);
					} else if (!mAdvertSpotsInArea.contains(advert) && isAdvertSpotInUserArea(location, advert)) {
						mAdvertSpotsInArea.add(advert);
						/*
						 * the spot is only provided if its timeout has passed
						 * since it was last shown.
						 */
						if (canShowAdvertSpotBasedOnLastTimeAdvertSpotShown(advert)) {
							advertSpotToShowInUserArea = advert;
						}
					} else if (mAdvertSpotsInArea.contains(advert) && isAdvertSpotOutOfUserArea(location, advert)) {
						mAdvertSpotsInArea.remove(advert);
					}
				}
				// Cleared only after a pass over a non-empty list.
				mColdStart = false;
			}
		}
		return advertSpotToShowInUserArea;
	}

	private synchronized boolean isAdvertSpotOutOfUserArea(Location location, Advert advert) {
		return !isAdvertSpotInUserArea(location, advert);
	}

	private synchronized boolean isAdvertSpotInUserArea(Location location, Advert advert) {
		if (location != null && advert != null) {
			double distance = DistanceCalculator.distanceInMetresBetween(location, advert.getLocation());
			// Inclusive check in metres. With a radius of 500, a spot exactly 500.0 m away counts
			// as inside.
			if (distance <= advert.distance) {
				return true;
			}
		}
		return false;
	}

	private synchronized boolean canShowAdvertSpotBasedOnLastTimeAdvertSpotShown(Advert advert) {
		if (advert != null) {
			long lastTimeShown = PreferencesManager.getInstance().getLastTimeAdvertShown(advert.adSpotId);
			long now = System.currentTimeMillis();
			// Long arithmetic avoids int overflow. A 30 minute timeout needs 1,800,000 ms since
			// the last showing.
			if (now - lastTimeShown >= advert.timeoutInMin * 60000L) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The timeout check only holds if this is called when a spot is actually shown, because the
	 * lookup never records it.
	 */
	public synchronized void saveLastTimeAdvertShown(Advert advert) {
		if (advert == null) {
			return;
		}
		PreferencesManager.getInstance().saveLastTimeAdvertShown(advert.adSpotId, System.currentTimeMillis());
	}

}
