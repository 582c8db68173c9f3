/*
 * Keeps app-wide lists of reports, points of interest, POI layers and three groups of adverts in
 * static fields shared by every caller; each list stays null until assigned.
 */
package com.ralrilio.bo;

import java.util.ArrayList;

public class Cache {

	public static ArrayList<Traffi> mTraffiList
					= null;
	public static ArrayList<Poi> mPoiList
					= null;
	public static ArrayList<PoiItem> mPoiItemsList
					= null;
	public static ArrayList<String> mPoiLayersList
					= null;
	public static ArrayList<Advert> mAdvertsTypeTraffi
					= null;
	public static ArrayList<Advert> mAdvertsTypePoi
					= null;
	public static ArrayList<Advert> mAdvertsTypeGlobal
					= null;
	
	
	/**
	 * Resets all seven lists to null, so any reader afterwards must handle null until the lists
	 * are filled again.
	 */
	public static void cleanAll() {
		if (mTraffiList != null) {
			mTraffiList = null;
		}
		
		if (mPoiList != null) {
			mPoiList = null;
		}
		
		if (mPoiLayersList != null) {
			mPoiLayersList = null;
		}
		
		if (mPoiItemsList != null) {
			mPoiItemsList = null;
		}
		
		if (mAdvertsTypeTraffi != null) {
			mAdvertsTypeTraffi = null;
		}
		
		if (mAdvertsTypePoi != null) {
			mAdvertsTypePoi = null;
		}
		
		if (mAdvertsTypeGlobal != null) {
			mAdvertsTypeGlobal = null;
		}
	}
}
