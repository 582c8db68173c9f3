/*
 * Reads points of interest and their categories from the shared SQLite database and turns each
 * cursor row into a Poi or a PoiCategory. Callers get the single instance from open(), which also
 * fetches the database handle that every query uses; they then run queries and call close(), so a
 * query before any open() finds no handle. Each query walks its cursor from the first row to the
 * last through getPoiFrom or getPoiCategoryFrom and closes it before returning. The cumulative
 * query is raw SQL built by putting text into one of two templates.
 */
package com.ralrilio.manager.poi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.ralrilio.manager.database.DbConnector;
import com.ralrilio.model.poi.Poi;
import com.ralrilio.model.poi.PoiCategory;

import java.util.ArrayList;

class PoiDbConnector
{
    public static final String TABLE_POIS = "pois";
    public static final String TABLE_POICATEGORIES = "poicategories";
    private static PoiDbConnector mInstance;
    /**
     * This field is static and every open() reassigns it, so the single instance always queries
     * through the handle that DbConnector returned last.
     */
    private static SQLiteDatabase mDb;

    private PoiDbConnector() {}

    /**
     * CATEGORY_IDS is a placeholder that is replaced with a list such as (3,7,9); rows come back
     * in SQLite's own order, at most 100 of them.
     */
    private static final String QUERY_POIS_FOR_CUMULATIVE_POI_CATEGORY =
            "SELECT * FROM pois WHERE categoryId IN CATEGORY_IDS LIMIT 100";

    /**
     * distanceSquare is the squared difference in degrees and is used only to order rows: for a
     * location at 10.0, 20.0, a row at 10.3, 20.4 scores 0.09 + 0.16 = 0.25. The explicit column
     * list must keep every column that getPoiFrom reads by name.
     */
    private static final String QUERY_POIS_FOR_CUMULATIVE_POI_CATEGORY_ORDERED_BY_APPROXIMATE_DISTANCE =
            "SELECT id, categoryId, poiName, poiDesc, lat, lng, pictogram, phone, " +
                    "website, showOnMap, ((lat - CURRENT_LAT) * "+
                    "(lat - CURRENT_LAT) + (lng - CURRENT_LNG) * (lng - CURRENT_LNG)) as distanceSquare FROM " +
                    "pois WHERE categoryId IN CATEGORY_IDS ORDER BY distanceSquare ASC LIMIT 100";

    /**
     * Creates the instance once but reopens DbConnector on every call; the method is synchronized
     * so that concurrent first calls share one instance.
     */
    public synchronized static PoiDbConnector open() {
        if (mInstance == null)
        {
            mInstance = new PoiDbConnector();
        }
        mDb = DbConnector.open();
        return mInstance;
    }

    /**
     * Only delegates to DbConnector.close(); mDb keeps its value until the next open() replaces
     * it.
     */
    public synchronized void close() {
        DbConnector.close();
    }

    public ArrayList<Poi> getAllPois()
    {
        ArrayList<Poi> result = new ArrayList<>();
        Cursor c = mDb.query(TABLE_POIS,
                null, null,
                null, null, null, null);

        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned; the other queries rely on the same pattern.
        c.moveToFirst();

        while ( !c.isAfterLast() ) {
            result.add(getPoiFrom(c));
            c.moveToNext();
        }

        c.close();
        return result;
    }
    /**
     * Looks up every PoiFields column by name, so the cursor must contain all of them; any
     * non-zero showOnMap value becomes true.
     */
    private Poi getPoiFrom(Cursor c)
    {
        Poi poi = new Poi();
        poi.id = c.getInt(c.getColumnIndex(PoiFields.ID));
        poi.categoryId =  c.getInt(c.getColumnIndex(PoiFields.CATEGORY_ID));
        poi.poiName =  c.getString(c.getColumnIndex(PoiFields.NAME));
        poi.poiDesc =  c.getString(c.getColumnIndex(PoiFields.DESCRIPTION));
        poi.lat =  c.getDouble(c.getColumnIndex(PoiFields.LATITUDE));
        poi.lng =  c.getDouble(c.getColumnIndex(PoiFields.LONGITUDE));
        poi.pictogram =  c.getString(c.getColumnIndex(PoiFields.PICTOGRAM));
        poi.phone =  c.getString(c.getColumnIndex(PoiFields.PHONE));
        poi.website =  c.getString(c.getColumnIndex(PoiFields.WEBSITE));
        poi.showOnMap =  (c.getInt(c.getColumnIndex(PoiFields.SHOW_ON_MAP)) != 0);
        return poi;
    }

    /**
     * Keeps rows whose showOnMap equals 1, ordered by name under the UNICODE collation that
     * Android's SQLite provides.
     */
    public ArrayList<Poi> getAllPoisOnMap()
    {
        ArrayList<Poi> result = new ArrayList<>();
        Cursor c = mDb.query(TABLE_POIS,
                null,
                PoiFields.SHOW_ON_MAP + " = ?",
                new String[] {String.valueOf(1)},
                null, null,
                PoiFields.NAME + " collate UNICODE");

        c.moveToFirst();

        while ( !c.isAfterLast() ) {
            result.add(getPoiFrom(c));
            c.moveToNext();
        }

        c.close();
        return result;
    }

    public ArrayList<PoiCategory> getAllPoiCategories()
    {
        ArrayList<PoiCategory> result = new ArrayList<>();
        Cursor c = mDb.query(TABLE_POICATEGORIES,
                null, null,
                null, null, null, null);

        c.moveToFirst();

        while ( !c.isAfterLast() ) {
            result.add(getPoiCategoryFrom(c));
            c.moveToNext();
        }

        c.close();
        return result;
    }

    private PoiCategory getPoiCategoryFrom(Cursor c)
    {
        PoiCategory poiCategory = new PoiCategory();
        poiCategory.setId(c.getInt(c.getColumnIndex(PoiCategoryFields.ID)));
        poiCategory.setCategoryName(c.getString(c.getColumnIndex(PoiCategoryFields.NAME)));
        poiCategory.setCategoryDesc(c.getString(c.getColumnIndex(PoiCategoryFields.DESCRIPTION)));
        poiCategory.setParentId(c.getInt(c.getColumnIndex(PoiCategoryFields.PARENT_ID)));
        poiCategory.setPictogram(c.getString(c.getColumnIndex(PoiCategoryFields.PICTOGRAM)));
        poiCategory.setColor(c.getString(c.getColumnIndex(PoiCategoryFields.COLOR)));
        poiCategory.setCategoryOrder(c.getInt(c.getColumnIndex(PoiCategoryFields.ORDER)));
        poiCategory.setShowsCumulative(c.getInt(c.getColumnIndex(PoiCategoryFields.SHOW_CUMULATIVE)) != 0);
        return poiCategory;
    }

    public ArrayList<Poi> getPoisByCategoryId(int categoryId)
    {
        ArrayList<Poi> result = new ArrayList<>();
        Cursor c = mDb.query(TABLE_POIS,
                null, PoiFields.CATEGORY_ID + " = ?",
                new String[] {String.valueOf(categoryId)},
                null, null,
                PoiFields.NAME + " collate UNICODE");

        c.moveToFirst();

        while ( !c.isAfterLast() ) {
            result.add(getPoiFrom(c));
            c.moveToNext();
        }

        c.close();
        return result;
    }

    /**
     * Matches on parentId, so the result is the direct children of the given category id, ordered
     * by name.
     */
    public ArrayList<PoiCategory> getPoiCategoriesByCategoryId(int categoryId)
    {
        ArrayList<PoiCategory> result = new ArrayList<>();
        Cursor c = mDb.query(TABLE_POICATEGORIES,
                null,
                PoiCategoryFields.PARENT_ID + " = ?",
                new String[] {String.valueOf(categoryId)},
                null, null,
                PoiCategoryFields.NAME + " collate UNICODE");

        c.moveToFirst();

        while ( !c.isAfterLast() ) {
            result.add(getPoiCategoryFrom(c));
            c.moveToNext();
        }

        c.close();
        return result;
    }

    /**
     * Without a location the unordered template is used. With one, its latitude and longitude are
     * written in as decimal text, so a latitude of -12.5 gives (lat - -12.5), which SQLite reads
     * as subtracting a negative number. The replaceAll patterns contain only letters and
     * underscores, so each matches literally, and every occurrence is replaced.
     */
    public ArrayList<Poi> getPoisForCumulativePoiCategory(ArrayList<Integer> categoryIdList, Location currentLocation)
    {
        String inWhereClause = getInClauseFromIdArray(categoryIdList);
        ArrayList<Poi> result = new ArrayList<>();
        Cursor c = null;

        String query = null;
        if(currentLocation == null)
        {
            query = QUERY_POIS_FOR_CUMULATIVE_POI_CATEGORY.replaceAll("CATEGORY_IDS", inWhereClause);
        }
        else
        {
            query = QUERY_POIS_FOR_CUMULATIVE_POI_CATEGORY_ORDERED_BY_APPROXIMATE_DISTANCE;
            query = query.replaceAll("CURRENT_LAT", String.valueOf(currentLocation.getLatitude()));
            query = query.replaceAll("CURRENT_LNG", String.valueOf(currentLocation.getLongitude()));
            query = query.replaceAll("CATEGORY_IDS", inWhereClause);
        }
        c = mDb.rawQuery(query, null);

        c.moveToFirst();

        while ( !c.isAfterLast() ) {
            result.add(getPoiFrom(c));
            c.moveToNext();
        }

        c.close();
        return result;
    }


    /**
     * Joins the ids with commas inside parentheses, with no comma after the last one: [3, 7, 9]
     * becomes (3,7,9) and [4] becomes (4).
     */
    private String getInClauseFromIdArray(ArrayList<Integer> categoryIdList)
    {
        String result = "";
        for(int i=0; i<categoryIdList.size(); i++)
        {
            result += String.valueOf(categoryIdList.get(i));
            if(i != categoryIdList.size()-1)
            {
                result += ",";
            }
        }

        return "("+result+")";
    }


    private interface PoiFields
    {
        String ID = "id";
        String CATEGORY_ID = "categoryId";
        String NAME = "poiName";
        String DESCRIPTION = "poiDesc";
        String LATITUDE = "lat";
        String LONGITUDE = "lng";
        String PICTOGRAM = "pictogram";
        String PHONE = "phone";
        String WEBSITE = "website";
        String SHOW_ON_MAP = "showOnMap";
    }

    /**
     * Columns of the poicategories table; ID and PICTOGRAM have the same names as pois columns but
     * are read from this table's cursor.
     */
    private interface PoiCategoryFields
    {
        String ID = "id";
        String NAME = "categoryname";
        String DESCRIPTION = "categorydesc";
        String PICTOGRAM = "pictogram";
        String PARENT_ID = "parentId";
        String COLOR = "color";
        String ORDER = "categoryOrder";
        String SHOW_CUMULATIVE = "showsCumulative";
    }
}
