/*
 * Builds point-of-interest lists per category, a cumulative list over a category and all its
 * descendants, and map search results, all from one process-wide instance. Categories load once
 * from PoiDbConnector into mPoiCategories and feed lookups and tree walks. List results sit in
 * three caches, one each for the top category, the last other category and the last cumulative
 * category, and each is reused until it is replaced or emptied by clearCache(). Browse lists
 * combine an optional cumulative entry, child categories, pois sorted by distance from the
 * location given to updateLocation(), and adverts at configured rows. The list and lookup methods
 * are synchronized on the instance.
 */
package com.ralrilio.manager.poi;

import android.location.Location;

import com.google.android.gms.maps.model.LatLngBounds;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.advert.AdvertManager;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.model.Advert;
import com.ralrilio.model.poi.Poi;
import com.ralrilio.model.poi.PoiCategory;
import com.ralrilio.userinterface.poi.PoiListItemWrapper;
import com.ralrilio.util.AppUtils;
import com.ralrilio.util.InternetStatusHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class PoiManager {
    /**
     * Built during class initialisation, so the application context must exist before PoiManager
     * is first used. CATEGORY_ID_TOP, declared below, is a compile-time constant inlined as 0, so
     * the order of declaration does not matter.
     */
    public static final PoiCategory CATEGORY_TOP = getTopPoiCategory();
    public static final int CATEGORY_ID_TOP = 0;
    /**
     * Category id of the list held in mLastSearchPoiItems; a cache hit also needs that list to be
     * valid, so clearCache can leave the id as it is. The cumulative id below works the same way.
     */
    private static int mCategoryIdFromLastSearch = -1;
    private static int categoryIdFromLastCumulativeSearch = -1;
    private static PoiManager mInstance;
    private static Poi mSelectedPoiToShowOnMap;

    public static synchronized PoiManager getInstance() {
        if (mInstance == null)
        {
            mInstance = new PoiManager();
        }
        return mInstance;
    }

    private PoiManager() {
    }

    /**
     * Null until updateLocation is called, or until the cumulative query copies
     * Config.currentLocation into it.
     */
    private Location mCurrentLocation;

    private ArrayList<Poi> mPoisOnMap;
    private ArrayList<PoiCategory> mPoiCategories;
    private ArrayList<PoiListItemWrapper> mTopPoiItems;
    private ArrayList<PoiListItemWrapper> mLastSearchPoiItems;
    private ArrayList<PoiListItemWrapper> mLastCumulativeSearchPoiItems;

    public synchronized void updateLocation(Location newLocation) {
        mCurrentLocation = newLocation;
    }

    /**
     * Makes the next calls reload from the database; the location and the selected map poi are
     * kept.
     */
    public synchronized void clearCache()
    {
        mPoisOnMap = null;
        mPoiCategories = null;
        mTopPoiItems = null;
        mLastSearchPoiItems = null;
        mLastCumulativeSearchPoiItems = null;
    }

    private static PoiCategory getTopPoiCategory()
    {
        PoiCategory result = new PoiCategory();
        result.setId(CATEGORY_ID_TOP);
        result.setCategoryName(
                RalriLio.getAppContext().getString(R.string.tab_poi));
        result.setCategoryDesc(
                RalriLio.getAppContext().getString(R.string.tab_poi));
        return result;
    }


    private void sortPois(ArrayList<Poi> poisToSort)
    {
        if(poisToSort!= null)
            Collections.sort(poisToSort, new PoiItemDistanceComparator());
    }

    /**
     * Loads and sorts the categories on first use, then returns the same list. Every caller is
     * synchronized or runs inside a synchronized method, so the load happens under the instance
     * lock.
     */
    private ArrayList<PoiCategory> getAllPoiCategories()
    {
        if(mPoiCategories == null)
        {
            PoiDbConnector dbConnector = PoiDbConnector.open();
            mPoiCategories = dbConnector.getAllPoiCategories();
            dbConnector.close();
            sortPoiCategories(mPoiCategories);
        }
        return mPoiCategories;
    }

    private void sortPoiCategories(ArrayList<PoiCategory> cats)
    {
        if(cats!=null)
            Collections.sort(cats, new PoiItemCategoryOrderComparator());
    }

    /**
     * Each call returns a new agent with its own cancel flag.
     */
    public PoiSearchAgent getSearchAgent()
    {
        return new PoiSearchAgent();
    }

    /**
     * Loads once, then re-sorts the cached list in place on every call by whatever distance each
     * poi currently stores.
     */
    private synchronized ArrayList<Poi> getAllPoisOnMap()
    {
        if(mPoisOnMap == null)
        {
            PoiDbConnector dbConnector = PoiDbConnector.open();
            mPoisOnMap = dbConnector.getAllPoisOnMap();
            dbConnector.close();
        }
        sortPois(mPoisOnMap);
        return  mPoisOnMap;
    }

    /**
     * The bounds are strict and exclude the edges: for a box from 10,20 to 11,21, a poi at
     * 10.5,20.5 is inside and one at 10.0,20.5 is not.
     */
    private synchronized boolean isPoiInArea(Poi poi, LatLngBounds latLngBounds)
    {
        return  (poi.lat > latLngBounds.southwest.latitude) &&
                    (poi.lat < latLngBounds.northeast.latitude) &&
                    (poi.lng > latLngBounds.southwest.longitude) &&
                    (poi.lng < latLngBounds.northeast.longitude);
    }

    public synchronized PoiCategory getPoiCategoryForCategoryId(int categoryId)
    {
        getAllPoiCategories();
        PoiCategory result = null;
        if(AppUtils.isValidList(mPoiCategories))
        {
            for(PoiCategory cat: mPoiCategories)
            {
                if(cat.getId()==categoryId)
                {
                    result = cat;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Id 0 yields CATEGORY_TOP, which has no database row; other ids are looked up in the loaded
     * list, and the result is null when the id is absent.
     */
    public synchronized PoiCategory getParentCategoryForParentCategoryId(int parentCategoryId)
    {
        getAllPoiCategories();
        if(parentCategoryId == 0)
            return CATEGORY_TOP;
        PoiCategory result = null;
        if(AppUtils.isValidList(mPoiCategories))
        {
            for(PoiCategory cat: mPoiCategories)
            {
                if(cat.getId()==parentCategoryId)
                {
                    result = cat;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The top category and one other category are served from cache. On a miss the list is built
     * in this order: a cumulative entry if the category shows cumulative, child categories by
     * categoryOrder, the category's own pois nearest first, then adverts. A cached list keeps the
     * distances from when it was built, and callers receive the cached object itself.
     */
    public synchronized ArrayList<PoiListItemWrapper> getPoiListItemsForCategory(PoiCategory requestedCategory)
    {
        getAllPoiCategories();

        if(requestedCategory.getId() == CATEGORY_ID_TOP && AppUtils.isValidList(mTopPoiItems))
        {
            return mTopPoiItems;
        }
        else if(requestedCategory.getId() == mCategoryIdFromLastSearch
                && AppUtils.isValidList(mLastSearchPoiItems))
        {
            return mLastSearchPoiItems;
        }
        else
        {
            ArrayList<PoiListItemWrapper> result = new ArrayList<>();
            if(requestedCategory.isShowsCumulative())
            {
                PoiListItemWrapper cumulativeItem = PoiListItemWrapper.poiListItemOf(true);
                result.add(cumulativeItem);
            }
            PoiDbConnector dbConnector = PoiDbConnector.open();
            ArrayList<PoiCategory> subCategories = dbConnector.getPoiCategoriesByCategoryId(requestedCategory.getId());
            ArrayList<Poi> pois = dbConnector.getPoisByCategoryId(requestedCategory.getId());
            dbConnector.close();

            sortPoiCategories(subCategories);

            for(PoiCategory subCategory: subCategories)
            {
                result.add(PoiListItemWrapper.poiListItemOf(subCategory));
            }

            for(Poi poi: pois)
            {
                // Distances must be set before sortPois, because it only compares the stored
                // values.
                poi.calculateDistanceToCurrentLocation(mCurrentLocation);
            }

            sortPois(pois);

            for(Poi poi: pois)
            {
                result.add(PoiListItemWrapper.poiListItemOf(poi));
            }

            addAdvertsTo(result, requestedCategory.getId());

            // The top list has its own slot, so opening a child category does not evict it; any
            // other category replaces the single last-search slot.
            if(requestedCategory.getId() == CATEGORY_ID_TOP)
            {
                mTopPoiItems = result;
            }
            else
            {
                mCategoryIdFromLastSearch = requestedCategory.getId();
                mLastSearchPoiItems = result;
            }
            return result;
        }
    }

    /**
     * Adverts are added only when they are not switched off in preferences, the device is online
     * and a poi-list advert list exists. Each map value is a target row; rows are handled in the
     * map's iteration order, and each insertion shifts later items. Example: with 5 items, row 3
     * inserts at index 3 and pushes the old item 3 to index 4, while row 8 is past the end and
     * appends at index 5.
     */
    private void addAdvertsTo(ArrayList<PoiListItemWrapper> result, int categoryId)
    {
        if(!PreferencesManager.getInstance().getAdvertOffed())
            if(InternetStatusHelper.isOnline(RalriLio.getAppContext()) && AppUtils.isValidList(AdvertManager.getInstance().getAdvertsForPoiList()))
            {
                Map<Integer, Integer> adViewList = AdvertManager.getInstance().getRowNumbersFor(AdvertManager.getInstance().getAdvertsForPoiList());

                for(Map.Entry<Integer, Integer> entry : adViewList.entrySet())
                {
                    final int adRow = entry.getValue();
                    final ArrayList<Advert> adVierArrayList = getAdvertsFor(adRow, categoryId);
                    // A row without adverts for this category is skipped; later rows still get
                    // theirs.
                    if(!AppUtils.isValidList(adVierArrayList))
                        continue;
                    if(result.size() > adRow)
                        result.add(adRow, PoiListItemWrapper.poiListItemOf(adVierArrayList));
                    else
                        result.add(PoiListItemWrapper.poiListItemOf(adVierArrayList));
                }
            }
    }

    /**
     * Keeps only the adverts for this row whose categoryId matches, so the list can be empty.
     */
    private ArrayList<Advert> getAdvertsFor(int rowNumber, int categoryId)
    {
        ArrayList<Advert> adServeIds=AdvertManager.getInstance().getAdvertsForRow(AdvertManager.getInstance().getAdvertsForPoiList(), rowNumber);
        ArrayList<Advert> adVierArrayList=new ArrayList<>();
        for(Advert advert : adServeIds)
        {
            if(advert.categoryId==categoryId)
                adVierArrayList.add(advert);
        }
        return adVierArrayList;
    }

    /**
     * Caches one cumulative list, keyed by category id. On a miss the database returns at most 100
     * pois from the category and its descendants, nearest first by the rough degree measure when a
     * location is known. Those pois then get distances in metres and are re-sorted. With no
     * location at all, the 100 rows are whichever ones SQLite returns.
     */
    public synchronized ArrayList<PoiListItemWrapper> getPoiListForCumulativePoiCategory(PoiCategory requestedCategory)
    {
        getAllPoiCategories();
        ArrayList<PoiListItemWrapper> result;
        if(requestedCategory.getId() == categoryIdFromLastCumulativeSearch
                && AppUtils.isValidList(mLastCumulativeSearchPoiItems))
        {
            // return last search result
            result = mLastCumulativeSearchPoiItems;
        }
        else
        {
            ArrayList<Integer> categoryIdList = getCategoryAndSubcategoryIdsForPoiCategory(requestedCategory);
            PoiDbConnector dbConnector = PoiDbConnector.open();
            // The fallback is stored in mCurrentLocation, so it stays in use until updateLocation
            // replaces it.
            if(mCurrentLocation == null)
            {
                // try to get location from Config, so that you have
                // approximate location
                mCurrentLocation = Config.currentLocation;
            }
            ArrayList<Poi> poiList = dbConnector.getPoisForCumulativePoiCategory(categoryIdList, mCurrentLocation);
            dbConnector.close();
            for(Poi poi: poiList)
            {
                poi.calculateDistanceToCurrentLocation(mCurrentLocation);
            }
            sortPois(poiList);

            result = new ArrayList<PoiListItemWrapper>();
            for(Poi poi: poiList)
            {
                result.add(PoiListItemWrapper.poiListItemOf(poi));
            }
            categoryIdFromLastCumulativeSearch = requestedCategory.getId();
            mLastCumulativeSearchPoiItems = result;
        }

        return result;
    }

    /**
     * Returns the category's id followed by its descendants, depth-first: category 5 with children
     * 8 and 9, where 8 has child 12, gives [5, 8, 12, 9] if 8 sorts before 9.
     */
    private ArrayList<Integer> getCategoryAndSubcategoryIdsForPoiCategory(PoiCategory poiCategory)
    {
        ArrayList<Integer> resultIdList = new ArrayList<>();
        ArrayList<PoiCategory> resultSubcategoryList = new ArrayList<>();

        resultIdList.add(poiCategory.getId());
        if(!AppUtils.isValidList(mPoiCategories))
        {
            // no categories loaded, fall back to the top category id
            resultIdList.add(CATEGORY_ID_TOP);
        }
        else
        {
            getPoiCategoriesAndSubCategoriesForParentCategoryId(resultSubcategoryList, poiCategory.getId());
        }
        for(PoiCategory subcategory : resultSubcategoryList)
        {
            resultIdList.add(subcategory.getId());
        }
        return resultIdList;

    }

    /**
     * Pre-order walk: each child is appended before its own children, with one recursion level per
     * level of the tree.
     */
    private void getPoiCategoriesAndSubCategoriesForParentCategoryId(ArrayList<PoiCategory> resultContainer, int parentCategoryId)
    {
        if(resultContainer==null)
            return;
        ArrayList<PoiCategory> originalList = getPoiCategoriesForParentCategoryId(parentCategoryId);
        for(PoiCategory category: originalList)
        {
            resultContainer.add(category);
            getPoiCategoriesAndSubCategoriesForParentCategoryId(resultContainer, category.getId());
        }
    }

    /**
     * Scans the whole cached list; matches keep the categoryOrder sort of mPoiCategories.
     */
    private ArrayList<PoiCategory> getPoiCategoriesForParentCategoryId(int parentCategoryId)
    {
        getAllPoiCategories();
        ArrayList<PoiCategory> result = new ArrayList<>();

        if(AppUtils.isValidList(mPoiCategories))
        {
            for(PoiCategory cat: mPoiCategories)
            {
                if(cat.getParentId()==parentCategoryId)
                {
                    result.add(cat);
                }
            }
        }

        return result;
    }




    /**
     * Filters the map pois to a visible box on the calling thread. cancel() may be called from
     * another thread: the volatile flag is checked before each poi, and a cancelled search returns
     * the matches found so far.
     */
    public class PoiSearchAgent
    {
        private volatile boolean mIsCanceled = false;

        private PoiSearchAgent(){}

        public void cancel()
        {
            mIsCanceled = true;
        }

        public ArrayList<Poi> getPoisByVisibleArea(LatLngBounds latLngBounds)
        {
            ArrayList<Poi> allPois = getAllPoisOnMap();
            ArrayList<Poi> results = new ArrayList<>();
            if (allPois!= null) {
                for(Poi poi: allPois)
                {
                    if(mIsCanceled)
                    {
                        return results;
                    }
                    if(poi.showOnMap)
                    {
                        if(isPoiInArea(poi, latLngBounds))
                        {
                            results.add(poi);
                        }
                    }


                }
            }
            return results;
        }
    }

    /**
     * Null acts as a clear.
     */
    public void setSelectedPoiToShowOnMap(Poi selectedPoi)
    {
        if(selectedPoi==null){
            clearSelectedPoiToShowOnMap();
        }else {
            mSelectedPoiToShowOnMap = selectedPoi;
        }
    }
    public Poi getSelectedPoiToShowOnMap()
    {
        return mSelectedPoiToShowOnMap;
    }
    public void clearSelectedPoiToShowOnMap()
    {
        mSelectedPoiToShowOnMap = null;
    }
}
