/*
 * Reads the adverts that are currently live from the SQLite database on behalf of AdvertManager.
 * open() must run first. It stores the handle from DbConnector.open() in a static field, and both
 * query methods read from that field. getAdvertsForStartScreen returns its rows as a list.
 * getAdverts returns nothing and appends each row to one of AdvertManager's static caches, so its
 * caller empties those caches beforehand. Both queries keep a row only while the current Unix time
 * in seconds is at or past its start date and before its end date.
 */
package com.ralrilio.manager.advert;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ralrilio.manager.database.DbConnector;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.model.Advert;
import com.ralrilio.util.DatabaseHelper;
import com.ralrilio.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for advert database function calls for {@link AdvertManager}.
 * 
 */
class AdvertsDbConnector {

	// ------------------------------------------
	// Fields
	// ------------------------------------------

	private static AdvertsDbConnector mInstance;
	/**
	 * Replaced on every open() call, so the queries use the handle from the most recent open.
	 */
	private static SQLiteDatabase mDb;

	// ------------------------------------------
	// Constructors
	// ------------------------------------------

	private AdvertsDbConnector() {
	}

	/**
	 * Creates the single instance lazily but reopens the database on every call. AdvertManager
	 * catches any SQLiteException thrown by DbConnector.open().
	 */
	public static synchronized AdvertsDbConnector open() throws SQLiteException {
		if (mInstance == null) {
			mInstance = new AdvertsDbConnector();
		}
		mDb = DbConnector.open();
		return mInstance;
	}

	/**
	 * Delegates to DbConnector, the same helper that open() used to obtain the handle.
	 */
	public synchronized void close() {
		DbConnector.close();
	}

	public List<Advert> getAdvertsForStartScreen() {
		List<Advert> adverts = new ArrayList<Advert>();
		// When the ads table has no adType column, the query is skipped and an empty list is
		// returned.
		if (DatabaseHelper.hasTableColumnInDatabase(mDb, "ads",
				AdvertFields.ADVERT_PLACE_TYPE)) {
			// Integer division drops the milliseconds, so 12,345 ms becomes "12".
			String nowSeconds = String.valueOf(System.currentTimeMillis() / 1000);

			// The same value is bound twice: the first placeholder gives startdate <= now and the
			// second gives now < enddate. The start is inclusive and the end exclusive.
			String[] args = { nowSeconds, nowSeconds };

			// Only rows whose adType equals 1 are selected.
			Cursor mCursor = mDb.rawQuery("SELECT * FROM ads WHERE " + AdvertFields.ADVERT_PLACE_TYPE + " = 1 AND " + AdvertFields.STAR_TDATE + " <= ? AND ? < " + AdvertFields.END_DATE, args);
			
			// On an empty result isAfterLast() is already true, so the loop body never runs.
			mCursor.moveToFirst();
			while(!mCursor.isAfterLast()) {
				Advert advert = new Advert();
				advert.title = mCursor.getString(mCursor.getColumnIndex(AdvertFields.TITLE));
				advert.startdate = mCursor.getString(mCursor.getColumnIndex(AdvertFields.STAR_TDATE));
				advert.enddate = mCursor.getString(mCursor.getColumnIndex(AdvertFields.END_DATE));
				advert.code = mCursor.getString(mCursor.getColumnIndex(AdvertFields.CODE));
				advert.baseUrl = mCursor.getString(mCursor.getColumnIndex(AdvertFields.BASE_URL));
				advert.heightInPixel = mCursor.getInt(mCursor.getColumnIndex(AdvertFields.HEIGHT));
				advert.advertPlaceType = mCursor.getInt(mCursor.getColumnIndex(AdvertFields.ADVERT_PLACE_TYPE));
				advert.imageUrl = mCursor.getString(mCursor.getColumnIndex(AdvertFields.IMAGE_URL));
				advert.displayTime = mCursor.getInt(mCursor.getColumnIndex(AdvertFields.DISPLAY_TIME));
				
				// getColumnIndex returns -1 when the column is absent, and then backgroundColor
				// keeps its default.
				int backgroundColIdx = mCursor.getColumnIndex(AdvertFields.BACKGROUND_COLOR);
				if (backgroundColIdx >= 0) {
					advert.backgroundColor = mCursor.getString(backgroundColIdx);
				}

				adverts.add(advert);
				mCursor.moveToNext();
			}
			mCursor.close();
		}
		return adverts;
	}

	/**
	 * Returns early when the adverts-off preference is set. AdvertManager has just emptied the
	 * caches, so they stay empty.
	 */
	public void getAdverts() {
		if (PreferencesManager.getInstance().getAdvertOffed()) {
			return;
		}

		String nowSeconds = String.valueOf(System.currentTimeMillis() / 1000);

		String[] args = { nowSeconds, nowSeconds };

		// The join gives one row per ads_spots entry, so an ad with three spots becomes three
		// Advert objects with the same adId and different adSpotId values. ads_spots.id is aliased
		// because "*" also brings in the ads table's id column.
		Cursor adCursor = mDb.rawQuery("SELECT ads_spots.id AS "
				+ AdvertFields.SPOT_ID + ", * " 
				+ "FROM ads "
				+ "INNER JOIN ads_spots "
				+ "ON ads.id = ads_spots.adId "
				+ "WHERE ads_spots.android = 1 AND " + AdvertFields.STAR_TDATE
				+ " <= ? AND ? < " + AdvertFields.END_DATE, args);
		// The finally block closes the cursor even if reading a row throws.
		try {
		adCursor.moveToFirst();
		
		while (!adCursor.isAfterLast()) {
			Advert advert = new Advert();

			advert.adId = adCursor.getInt(adCursor.getColumnIndex(AdvertFields.AD_ID));
			advert.adSpotId = adCursor.getInt(adCursor.getColumnIndex(AdvertFields.SPOT_ID));
			advert.type = adCursor.getInt(adCursor.getColumnIndex(AdvertFields.ADVERT_TYPE));
			advert.row = adCursor.getInt(adCursor.getColumnIndex(AdvertFields.ROW));
			advert.startdate = adCursor.getString(adCursor.getColumnIndex(AdvertFields.STAR_TDATE));
			advert.enddate = adCursor.getString(adCursor.getColumnIndex(AdvertFields.END_DATE));
			advert.categoryId = adCursor.getInt(adCursor.getColumnIndex(AdvertFields.CATEGORY_ID));
			advert.lat = adCursor.getDouble(adCursor.getColumnIndex(AdvertFields.LATITUDE));
			advert.lng = adCursor.getDouble(adCursor.getColumnIndex(AdvertFields.LONGITUDE));
			// AdvertManager compares this value, as a radius in metres, with the user's distance
			// to lat/lng.
			advert.distance = adCursor.getInt(adCursor.getColumnIndex(AdvertFields.DISTANCE));
			advert.website = adCursor.getString(adCursor.getColumnIndex(AdvertFields.WEBSITE));
			advert.phone = adCursor.getString(adCursor.getColumnIndex(AdvertFields.PHONE));
			advert.icon = adCursor.getString(adCursor.getColumnIndex(AdvertFields.ICON));
			advert.mapTitle = adCursor.getString(adCursor.getColumnIndex(AdvertFields.MAP_TITLE));
			advert.description = adCursor.getString(adCursor.getColumnIndex(AdvertFields.DESCRIPTION));
			// Stored in minutes. AdvertManager multiplies it by 60000 before comparing it with the
			// time since the spot was last shown.
			advert.timeoutInMin = adCursor.getInt(adCursor.getColumnIndex(AdvertFields.TIMEOUT));
			advert.heightInPixel = adCursor.getInt(adCursor.getColumnIndex(AdvertFields.HEIGHT));
			advert.title = adCursor.getString(adCursor.getColumnIndex(AdvertFields.TITLE));
			advert.code = adCursor.getString(adCursor.getColumnIndex(AdvertFields.CODE));
			advert.baseUrl = adCursor.getString(adCursor.getColumnIndex(AdvertFields.BASE_URL));
			advert.appearTimeInSec = adCursor.getInt(adCursor.getColumnIndex(AdvertFields.APPEAR_TIME));
			
			int isSubmenuIdx = adCursor.getColumnIndex(AdvertFields.IS_SUBMENU);
			// Only the value 1 maps to true; 0 or any other value gives false.
			advert.isSubmenu = (adCursor.getInt(isSubmenuIdx) == 1);
			
			int polygonIdx = adCursor.getColumnIndex(AdvertFields.POLYGON);
			if (polygonIdx >= 0) {
				advert.polygon = adCursor.getString(polygonIdx);
			}
			
			// This column is optional, like polygon. When it is absent, nkh keeps its default.
			int nkhIdx = adCursor.getColumnIndex(AdvertFields.NKH);
			if (nkhIdx >= 0) {
				advert.nkh = (adCursor.getInt(nkhIdx) == 1);
			}
			
			addAdvertToAppropriateCache(advert);
			
			adCursor.moveToNext();
		}
		} finally {
			adCursor.close();
		}
	}

	/**
	 * Writes directly into AdvertManager's public static lists. Its only caller is getAdverts,
	 * which AdvertManager calls from inside its synchronized getAdverts().
	 */
	private void addAdvertToAppropriateCache(Advert advert) {
		if (advert == null) {
			return;
		}
		
		// An advert with nkh set is dropped unless the getKpmCams preference is true.
		if (advert.nkh && !PreferencesManager.getInstance().getKpmCams()) {
			return;
		}

		// Type 2 goes to the poi list, types 1 and 4 share the traffi list (getGeoAdverts later
		// picks out type 4), and type 3 goes to the global list. Any other type, such as 5, is
		// logged and dropped.
		switch (advert.type) {
		case 2:
			// Recreates the list if it is null, so add() always has a list to write to.
			if (AdvertManager.mAdvertsTypePoi == null) {
				AdvertManager.mAdvertsTypePoi = new ArrayList<Advert>();
			}
			AdvertManager.mAdvertsTypePoi.add(advert);
			break;
		case 4:
		case 1:
			if (AdvertManager.mAdvertsTypeTraffi == null) {
				AdvertManager.mAdvertsTypeTraffi = new ArrayList<Advert>();
			}
			AdvertManager.mAdvertsTypeTraffi.add(advert);
			break;
			
		case 3:
			if (AdvertManager.mAdvertsTypeGlobal == null) {
				AdvertManager.mAdvertsTypeGlobal = new ArrayList<Advert>();
			}
			AdvertManager.mAdvertsTypeGlobal.add(advert);
			break;
			
		default:
			Logger.error("Unhandled advert type code: " + advert.type);
		}
	}

	// ------------------------------------------
	// Inner Classes / Interfaces
	// ------------------------------------------

	/**
	 * An interface that defines the table fields. <br/>
	 * (It is used by the {@link AdvertsDbConnector} class and the item fields
	 * are included in the {@link Advert} class.)
	 * 
	 */
	private static interface AdvertFields {
		// table fields:
		String AD_ID = "adId";
		/**
		 * This is the alias given to ads_spots.id in the getAdverts query.
		 */
		String SPOT_ID = "adSpotId";
		String ADVERT_TYPE = "type";
		String ROW = "row";
		String STAR_TDATE = "startdate";
		String END_DATE = "enddate";
		String CATEGORY_ID = "categoryId";
		String LATITUDE = "lat";
		String LONGITUDE = "lng";
		String DISTANCE = "distance";
		String WEBSITE = "website";
		String PHONE = "phone";
		String ICON = "icon";
		String MAP_TITLE = "mapTitle";
		String DESCRIPTION = "description";
		String TIMEOUT = "timeout";
		String HEIGHT = "height";
		String TITLE = "title";
		String CODE = "code";
		String BASE_URL = "baseUrl";
		/**
		 * Maps to the adType column, which is separate from the "type" column that ADVERT_TYPE
		 * names.
		 */
		String ADVERT_PLACE_TYPE = "adType";
		String APPEAR_TIME = "appearTime";
		String IMAGE_URL = "imageUrl";
		String DISPLAY_TIME = "displayTime";
		String IS_SUBMENU = "isSubmenu";
		String POLYGON = "polygon";
		String BACKGROUND_COLOR = "backgroundColor";
		String NKH = "nkh";
	}

}
