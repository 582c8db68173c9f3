/*
 * Runs PoiManager.getPoiListItemsForCategory on an AsyncTask background thread, because that call
 * may query the database; it builds the list for the category given at construction, and
 * getCurrentCategory exposes that category.
 */
package com.ralrilio.manager.poi;

import android.os.AsyncTask;

import com.ralrilio.model.poi.PoiCategory;
import com.ralrilio.userinterface.poi.PoiListItemWrapper;

import java.util.ArrayList;

public class PoiListItemTask extends AsyncTask<Void, Void, ArrayList<PoiListItemWrapper>>
{
    private PoiCategory mCurrentCategory;

    public PoiCategory getCurrentCategory() {
        return mCurrentCategory;
    }

    public PoiListItemTask(PoiCategory category) {
        mCurrentCategory = category;
    }

    @Override
    protected ArrayList<PoiListItemWrapper> doInBackground(Void... params)
    {
        PoiManager poiManager = PoiManager.getInstance();
        return poiManager.getPoiListItemsForCategory(mCurrentCategory);
    }
}
