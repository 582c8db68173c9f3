/*
 * Runs PoiManager.getPoiListForCumulativePoiCategory on an AsyncTask background thread, because
 * that call may query the database; it returns the pois of the category given at construction and
 * of all its descendants, and getCurrentCategory exposes that category.
 */
package com.ralrilio.manager.poi;

import android.os.AsyncTask;

import com.ralrilio.model.poi.PoiCategory;
import com.ralrilio.userinterface.poi.PoiListItemWrapper;

import java.util.ArrayList;

public class CumulativePoiListItemTask extends AsyncTask<Void, Void, ArrayList<PoiListItemWrapper>>
{
    private PoiCategory mCurrentCategory;

    public PoiCategory getCurrentCategory() {
        return mCurrentCategory;
    }

    public CumulativePoiListItemTask(PoiCategory category) {
        mCurrentCategory = category;
    }

    @Override
    protected ArrayList<PoiListItemWrapper> doInBackground(Void... params)
    {
        PoiManager poiManager = PoiManager.getInstance();
        return poiManager.getPoiListForCumulativePoiCategory(mCurrentCategory);
    }
}
