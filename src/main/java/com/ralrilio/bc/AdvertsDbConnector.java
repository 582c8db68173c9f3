/*
 * Loads adverts marked for Android from the shared sqlite database into the static Cache lists,
 * sorted by type into traffi, poi and global lists. open must run before getAdverts, because it
 * sets mDb from DbConnector.open. Each open should be matched by close to keep DbConnector's open
 * count balanced.
 */
package com.ralrilio.bc;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrilio.bo.Advert;
import com.ralrilio.bo.Cache;
import com.ralrilio.util.TraffiLogger;

import java.util.ArrayList;

public class AdvertsDbConnector {


	/**
	 * Static, so the singleton uses the connection returned by the latest open call.
	 */
	private static SQLiteDatabase mDb;  
	private static AdvertsDbConnector mInstance = null;

	private AdvertsDbConnector() {
		// prevent creation of object
	}

	/**
	 * Each call goes through DbConnector.open and raises its open count, even when the instance
	 * already exists.
	 */
	public synchronized static AdvertsDbConnector open() {
		if (mInstance == null) {
			mInstance = new AdvertsDbConnector();
		}
		mDb = DbConnector.open();
		return mInstance;
	}

	public synchronized void close() {
		DbConnector.close();
	}

	/**
	 * Reads the Android adverts from sqlite and adds them to the cache lists
	 * by type.
	 */
	public void getAdverts() {

		// Produces one row per matching ads and ads_spots pair, and each row becomes its own
		// Advert.
		Cursor cursor = mDb.rawQuery("SELECT * FROM ads a INNER JOIN ads_spots s ON (a.id=s.adId) WHERE s.android = 1", null);

		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop body
		// never runs.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {

			Advert adv = new Advert();
			adv.adId = cursor.getInt(cursor.getColumnIndex("adId"));
			adv.type = cursor.getInt(cursor.getColumnIndex("type"));
			adv.row = cursor.getInt(cursor.getColumnIndex("row"));
			adv.categoryId = cursor.getInt(cursor.getColumnIndex("categoryId"));
			adv.lat = cursor.getDouble(cursor.getColumnIndex("lat"));
			adv.lng = cursor.getDouble(cursor.getColumnIndex("lng"));
			adv.distance = cursor.getInt(cursor.getColumnIndex("distance"));
			
			// Any non-zero isSubmenu value counts as true.
			int submenu = cursor.getInt(cursor.getColumnIndex("isSubmenu"));
			if(submenu == 0){
				adv.isSubmenu = false;
			}else{
				adv.isSubmenu = true;				
			}
			
			
			adv.website = cursor.getString(cursor.getColumnIndex("website"));
			adv.phone = cursor.getString(cursor.getColumnIndex("phone"));
			adv.icon = cursor.getString(cursor.getColumnIndex("icon"));
			adv.mapTitle = cursor.getString(cursor.getColumnIndex("mapTitle"));
			adv.description = cursor.getString(cursor.getColumnIndex("description"));
			adv.timeout = cursor.getInt(cursor.getColumnIndex("timeout"));
			adv.heightInPixel = cursor.getInt(cursor.getColumnIndex("height"));
			adv.title = cursor.getString(cursor.getColumnIndex("title"));
			adv.startdate = cursor.getString(cursor.getColumnIndex("startdate"));
			adv.enddate = cursor.getString(cursor.getColumnIndex("enddate"));


			adv.code = cursor.getString(cursor.getColumnIndex("code"));
			adv.baseUrl = cursor.getString(cursor.getColumnIndex("baseUrl"));

			// Lists are created on first need and only ever appended to, so calling getAdverts
			// again adds the same adverts a second time. Types other than 1, 2 and 3 are read and
			// dropped.
			if(adv.type == 1){
				if(Cache.mAdvertsTypeTraffi == null) Cache.mAdvertsTypeTraffi = new ArrayList<Advert>();
				Cache.mAdvertsTypeTraffi.add(adv);
				
				TraffiLogger.debug("Add advert Traffi: " + adv.title);
			}
			else if(adv.type == 2) {
				if(Cache.mAdvertsTypePoi == null) Cache.mAdvertsTypePoi = new ArrayList<Advert>();
				Cache.mAdvertsTypePoi.add(adv);
				
				TraffiLogger.debug("Add advert Poi: " + adv.title);
			}
			else if(adv.type == 3) {
				if(Cache.mAdvertsTypeGlobal == null) Cache.mAdvertsTypeGlobal = new ArrayList<Advert>();
				Cache.mAdvertsTypeGlobal.add(adv);
				
				TraffiLogger.debug("Add advert Global: " + adv.title);
			}
			
			cursor.moveToNext();

		}

		cursor.close();

	}
}
