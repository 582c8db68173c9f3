/*
 * Looks up a category on an AsyncTask background thread through
 * getParentCategoryForParentCategoryId, which gives the synthetic top category for id 0 and null
 * when no loaded category matches.
 */
package com.ralrilio.manager.poi;

import android.os.AsyncTask;

import com.ralrilio.model.poi.PoiCategory;

public class PoiParentCategoryTask extends AsyncTask<Void, Void, PoiCategory>
{
    private int mParentCategoryId = 0;
    public PoiParentCategoryTask(int parentCategoryId)
    {
        mParentCategoryId = parentCategoryId;
    }

    @Override
    protected PoiCategory doInBackground(Void... params)
    {
        PoiManager poiManager = PoiManager.getInstance();
        return poiManager.getParentCategoryForParentCategoryId(mParentCategoryId);
    }
}
