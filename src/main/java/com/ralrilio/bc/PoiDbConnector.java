/*
 * Reads points of interest and their categories from the shared SQLite database and maps each row
 * into a Poi, PoiCategory or PoiCategoryMeta object. open() must run first, because it stores the
 * handle from DbConnector.open() in the static mDb that every query uses. Some lookups query the
 * tables directly. getAllPoisByCategory and getCumulativePois instead work on Cache.mPoiItemsList,
 * a combined list of all pois and categories that is loaded once through getAllPoiItemsFromDB and
 * then reused. getCumulativePois walks that cached tree recursively to gather every poi below a
 * category.
 */
package com.ralrilio.bc;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrilio.bo.Cache;
import com.ralrilio.bo.Poi;
import com.ralrilio.bo.PoiCategory;
import com.ralrilio.bo.PoiCategoryMeta;
import com.ralrilio.bo.PoiItem;
import com.ralrilio.util.TraffiLogger;

import java.util.ArrayList;

public class PoiDbConnector {

	/**
	 * Created lazily by open() and kept for the life of the process; it holds no per-instance
	 * state, so every caller shares it.
	 */
	private static PoiDbConnector mInstance = null;
	/**
	 * Static, so all callers see the handle set by the most recent open(); close() leaves it
	 * assigned.
	 */
	private static SQLiteDatabase mDb;

	private PoiDbConnector() {

	}

	/**
	 * Synchronized, so two threads cannot both create an instance. The database handle is
	 * refreshed on every call, not only the first, so calling open() after close() picks up
	 * whatever DbConnector.open() returns at that moment.
	 */
	public static synchronized PoiDbConnector open() {

		if (mInstance == null) {
			mInstance = new PoiDbConnector();
		}

		mDb = DbConnector.open();

		return mInstance;
	}

	/**
	 * Only delegates to DbConnector.close(); the instance and mDb stay assigned until the next
	 * open() replaces the handle.
	 */
	public synchronized void close() {

		DbConnector.close();
	}

	/**
	 * Returns every poi row in table order, with no sorting. As a side effect it fills
	 * Cache.mPoiItemsList on first use, which runs two more queries through getAllPoiItemsFromDB.
	 */
	public ArrayList<Poi> getAllPois() {

		ArrayList<Poi> poiItems = new ArrayList<Poi>();
		Poi poiItem;

		Cursor cursor = mDb.query("pois", null, null, null,
				null, null, null);

		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop body
		// never runs and an empty list is returned; every query below relies on the same pattern.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			poiItem = new Poi();

			poiItem.id = cursor.getInt(cursor
					.getColumnIndex("id"));
			poiItem.categoryId = cursor.getInt(cursor
					.getColumnIndex("categoryId"));
			poiItem.poiName = cursor.getString(cursor
					.getColumnIndex("poiName"));
			poiItem.poiDesc = cursor.getString(cursor
					.getColumnIndex("poiDesc"));
			poiItem.lat = cursor.getDouble(cursor
					.getColumnIndex("lat"));
			poiItem.lng = cursor.getDouble(cursor
					.getColumnIndex("lng"));
			poiItem.pictogram = cursor.getString(cursor
					.getColumnIndex("pictogram"));
			poiItem.phone = cursor.getString(cursor
					.getColumnIndex("phone"));
			poiItem.website = cursor.getString(cursor
					.getColumnIndex("website"));

			// The column is read as an int and any nonzero value counts as true, so stored values
			// 1 and 2 both give showOnMap = true.
			int showOnMap = cursor.getInt(cursor
					.getColumnIndex("showOnMap"));
			if (showOnMap == 0) {
				poiItem.showOnMap = false;
			} else {
				poiItem.showOnMap = true;
			}

			poiItems.add(poiItem);

			cursor.moveToNext();
		}

		cursor.close();

		// Filled only when null, so later calls keep the first snapshot even if the tables change
		// afterwards.
		if (Cache.mPoiItemsList == null) {
			Cache.mPoiItemsList = getAllPoiItemsFromDB();
		}
		return poiItems;
	}

	/**
	 * Builds one level of a category browser. It returns the pois whose categoryId equals
	 * categoryID, sorted by name, followed by the direct subcategories whose parentId equals
	 * categoryID, sorted by their own name. The two groups are sorted separately, so a subcategory
	 * never appears between pois. The cache is neither read nor updated.
	 */
	public ArrayList<PoiItem> getPoiItemsByCategory(int categoryID) {

		ArrayList<PoiItem> poitems = new ArrayList<PoiItem>();
		Poi poiItem;
		PoiCategory poiCategory;

		// Android's UNICODE collation orders names by Unicode rules rather than by raw byte order.
		Cursor cursor = mDb.query("pois", null,
				"categoryId = ?",
				new String[] { String.valueOf(categoryID) }, null, null,
				"poiName collate UNICODE");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			poiItem = new Poi();

			poiItem.id = cursor.getInt(cursor
					.getColumnIndex("id"));
			poiItem.categoryId = cursor.getInt(cursor
					.getColumnIndex("categoryId"));
			poiItem.poiName = cursor.getString(cursor
					.getColumnIndex("poiName"));
			poiItem.poiDesc = cursor.getString(cursor
					.getColumnIndex("poiDesc"));
			poiItem.lat = cursor.getDouble(cursor
					.getColumnIndex("lat"));
			poiItem.lng = cursor.getDouble(cursor
					.getColumnIndex("lng"));
			poiItem.pictogram = cursor.getString(cursor
					.getColumnIndex("pictogram"));
			poiItem.phone = cursor.getString(cursor
					.getColumnIndex("phone"));
			poiItem.website = cursor.getString(cursor
					.getColumnIndex("website"));
			int showOnMap = cursor.getInt(cursor
					.getColumnIndex("showOnMap"));
			if (showOnMap == 0) {
				poiItem.showOnMap = false;
			} else {
				poiItem.showOnMap = true;
			}

			poitems.add(poiItem);

			cursor.moveToNext();
		}

		cursor.close();

		// The same list is reused, so the categories are appended after all the pois.
		cursor = mDb.query("poicategories", null,
				"parentId = ?",
				new String[] { String.valueOf(categoryID) }, null, null,
				"categoryname collate UNICODE");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			poiCategory = new PoiCategory();

			poiCategory.id = cursor.getInt(cursor
					.getColumnIndex("id"));
			poiCategory.categoryname = cursor.getString(cursor
					.getColumnIndex("categoryname"));
			poiCategory.categorydesc = cursor.getString(cursor
					.getColumnIndex("categorydesc"));
			poiCategory.parentId = cursor.getInt(cursor
					.getColumnIndex("parentId"));
			poiCategory.pictogram = cursor.getString(cursor
					.getColumnIndex("pictogram"));
			poiCategory.color = cursor.getString(cursor
					.getColumnIndex("color"));

			int showsCumulative = cursor.getInt(cursor
					.getColumnIndex("showsCumulative"));
			if (showsCumulative == 0) {
				poiCategory.showsCumulative = false;
			} else {
				poiCategory.showsCumulative = true;
			}

			poitems.add(poiCategory);

			cursor.moveToNext();
		}
		cursor.close();

		return poitems;
	}

	/**
	 * Loads every poi and then every category into one list, pois first, each group sorted by
	 * name. This is the list stored in Cache.mPoiItemsList.
	 */
	public ArrayList<PoiItem> getAllPoiItemsFromDB() {

		ArrayList<PoiItem> poitems = new ArrayList<PoiItem>();
		Poi poiItem;
		PoiCategory poiCategory;

		Cursor cursor = mDb.query("pois", null, null, null,
				null, null, "poiName collate UNICODE");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			poiItem = new Poi();

			poiItem.id = cursor.getInt(cursor
					.getColumnIndex("id"));
			poiItem.categoryId = cursor.getInt(cursor
					.getColumnIndex("categoryId"));
			poiItem.poiName = cursor.getString(cursor
					.getColumnIndex("poiName"));
			poiItem.poiDesc = cursor.getString(cursor
					.getColumnIndex("poiDesc"));
			poiItem.lat = cursor.getDouble(cursor
					.getColumnIndex("lat"));
			poiItem.lng = cursor.getDouble(cursor
					.getColumnIndex("lng"));
			poiItem.pictogram = cursor.getString(cursor
					.getColumnIndex("pictogram"));
			poiItem.phone = cursor.getString(cursor
					.getColumnIndex("phone"));
			poiItem.website = cursor.getString(cursor
					.getColumnIndex("website"));
			int showOnMap = cursor.getInt(cursor
					.getColumnIndex("showOnMap"));
			if (showOnMap == 0) {
				poiItem.showOnMap = false;
			} else {
				poiItem.showOnMap = true;
			}

			poitems.add(poiItem);

			cursor.moveToNext();
		}
		cursor.close();

		cursor = mDb.query("poicategories", null, null, null,
				null, null, "categoryname collate UNICODE");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			poiCategory = new PoiCategory();

			poiCategory.id = cursor.getInt(cursor
					.getColumnIndex("id"));
			poiCategory.categoryname = cursor.getString(cursor
					.getColumnIndex("categoryname"));
			poiCategory.categorydesc = cursor.getString(cursor
					.getColumnIndex("categorydesc"));
			poiCategory.parentId = cursor.getInt(cursor
					.getColumnIndex("parentId"));
			poiCategory.pictogram = cursor.getString(cursor
					.getColumnIndex("pictogram"));
			poiCategory.color = cursor.getString(cursor
					.getColumnIndex("color"));

			int showsCumulative = cursor.getInt(cursor
					.getColumnIndex("showsCumulative"));
			if (showsCumulative == 0) {
				poiCategory.showsCumulative = false;
			} else {
				poiCategory.showsCumulative = true;
			}

			poitems.add(poiCategory);

			cursor.moveToNext();
		}
		cursor.close();

		return poitems;
	}

	/**
	 * Returns the cached items whose getParentID() equals id, in the cache's order, so pois come
	 * before categories. The cache is loaded on the first call and is not refreshed here.
	 */
	public ArrayList<PoiItem> getAllPoisByCategory(int id) {

		ArrayList<PoiItem> returnPoiItems = new ArrayList<PoiItem>();

		if (Cache.mPoiItemsList == null) {
			Cache.mPoiItemsList = getAllPoiItemsFromDB();
		}

		for (PoiItem item : Cache.mPoiItemsList) {
			if (item.getParentID() == id) {
				returnPoiItems.add(item);
			}
		}

		return returnPoiItems;
	}

	/**
	 * Collects every poi under category id at any depth. Items reporting isCategory() are expanded
	 * by a recursive call, and all others are cast to Poi. Example: if category 5 holds poi A and
	 * category 7, and 7 holds poi B, the result for 5 is [A, B]. The parent links must form a
	 * tree, because a category that leads back to itself would recurse without end.
	 */
	public ArrayList<Poi> getCumulativePois(int id) {
		ArrayList<Poi> returnPois = new ArrayList<Poi>();

		ArrayList<PoiItem> temp = getAllPoisByCategory(id);
		for (PoiItem item : temp) {
			if (item.isCategory()) {
				returnPois.addAll(getCumulativePois(item.getID()));
			} else {
				returnPois.add((Poi) item);
			}
		}

		return returnPois;
	}

	/**
	 * Loads the category whose own id equals id. Each matching row overwrites the same object, so
	 * the last row wins. With no match, a fresh PoiCategory with its default field values is
	 * returned instead of null.
	 */
	public PoiCategory getPoiParentCategory(int id) {

		TraffiLogger.debug("Getting POI parent for category ID: " + id);

		Cursor cursor = mDb.query("poicategories", null,
				"id = ?",
				new String[] { String.valueOf(id) }, null, null,
				"categoryname collate UNICODE");

		PoiCategory poiParent = new PoiCategory();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			poiParent.id = cursor.getInt(cursor
					.getColumnIndex("id"));
			poiParent.categoryname = cursor.getString(cursor
					.getColumnIndex("categoryname"));
			poiParent.categorydesc = cursor.getString(cursor
					.getColumnIndex("categorydesc"));
			poiParent.parentId = cursor.getInt(cursor
					.getColumnIndex("parentId"));
			poiParent.pictogram = cursor.getString(cursor
					.getColumnIndex("pictogram"));
			poiParent.color = cursor.getString(cursor
					.getColumnIndex("color"));

			int showsCumulative = cursor.getInt(cursor
					.getColumnIndex("showsCumulative"));
			if (showsCumulative == 0) {
				poiParent.showsCumulative = false;
			} else {
				poiParent.showsCumulative = true;
			}
			cursor.moveToNext();
		}

		cursor.close();
		return poiParent;
	}

	/**
	 * Combines two queries on poicategories: the showsCumulative value of the category with this
	 * id, and whether any category names this id as its parentId.
	 */
	public PoiCategoryMeta getPoiCategoryMeta(int id) {

		TraffiLogger.debug("Getting POI category metas for ID: " + id);

		PoiCategoryMeta pm = new PoiCategoryMeta();

		Cursor cursor = mDb.rawQuery(
				"SELECT showsCumulative FROM poicategories WHERE id = '"
						+ id + "'", null);

		// If no category has this id, the loop is skipped and showsCumulative keeps the value
		// PoiCategoryMeta starts with.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {

			int showsCumulative = cursor.getInt(cursor
					.getColumnIndex("showsCumulative"));
			if (showsCumulative == 0) {
				pm.showsCumulative = false;
			} else {
				pm.showsCumulative = true;
			}

			cursor.moveToNext();
		}
		cursor.close();

		// COUNT always yields exactly one row, so hasSubCategories is always set: a count of 3
		// gives true and a count of 0 gives false.
		cursor = mDb.rawQuery(
				"SELECT COUNT(id) as 'count' FROM poicategories WHERE parentId = '"
						+ id + "'", null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {

			int hasSubCategories = cursor.getInt(cursor
					.getColumnIndex("count"));
			if (hasSubCategories == 0) {
				pm.hasSubCategories = false;
			} else {
				pm.hasSubCategories = true;
			}

			cursor.moveToNext();
		}

		cursor.close();
		return pm;
	}

	/**
	 * Returns each distinct pictogram among the pois flagged showOnMap = 1, one entry per value.
	 * There is no ORDER BY, so the order is whatever SQLite returns.
	 */
	public ArrayList<String> getPoiLayers() {
		ArrayList<String> poiImages = new ArrayList<String>();
		Cursor cursor = mDb.rawQuery(
				"SELECT DISTINCT pictogram FROM pois WHERE showOnMap = '1'",
				null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String pictogram = cursor.getString(cursor
					.getColumnIndex("pictogram"));
			poiImages.add(pictogram);
			cursor.moveToNext();
		}
		cursor.close();
		return poiImages;
	}

	/**
	 * Loads every poi with the given pictogram, sorted by name, whatever its showOnMap value. A
	 * value returned by getPoiLayers can be passed here to load the pois for that pictogram.
	 */
	public ArrayList<Poi> getPoiItemsByLayers(String pictogram) {

		ArrayList<Poi> poitems = new ArrayList<Poi>();
		Poi poiItem;

		Cursor cursor = mDb.query("pois", null,
				"pictogram = ?",
				new String[] { pictogram }, null, null,
				"poiName collate UNICODE");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			poiItem = new Poi();

			poiItem.id = cursor.getInt(cursor
					.getColumnIndex("id"));
			poiItem.categoryId = cursor.getInt(cursor
					.getColumnIndex("categoryId"));
			poiItem.poiName = cursor.getString(cursor
					.getColumnIndex("poiName"));
			poiItem.poiDesc = cursor.getString(cursor
					.getColumnIndex("poiDesc"));
			poiItem.lat = cursor.getDouble(cursor
					.getColumnIndex("lat"));
			poiItem.lng = cursor.getDouble(cursor
					.getColumnIndex("lng"));
			poiItem.pictogram = cursor.getString(cursor
					.getColumnIndex("pictogram"));
			poiItem.phone = cursor.getString(cursor
					.getColumnIndex("phone"));
			poiItem.website = cursor.getString(cursor
					.getColumnIndex("website"));
			int showOnMap = cursor.getInt(cursor
					.getColumnIndex("showOnMap"));
			if (showOnMap == 0) {
				poiItem.showOnMap = false;
			} else {
				poiItem.showOnMap = true;
			}

			poitems.add(poiItem);

			cursor.moveToNext();
		}

		cursor.close();
		return poitems;
	}
}
