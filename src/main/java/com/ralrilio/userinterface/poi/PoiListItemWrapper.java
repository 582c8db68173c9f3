/*
 * One row of the point-of-interest list, holding a category, a poi, a list of adverts or the
 * cumulative flag, each set by its own private constructor behind a poiListItemOf factory. The is
 * checks report which content is non-null, or the flag, and PoiListFragment uses them to route
 * clicks. row starts at -1 and is never changed here.
 */
package com.ralrilio.userinterface.poi;

import com.ralrilio.model.Advert;
import com.ralrilio.model.poi.Poi;
import com.ralrilio.model.poi.PoiCategory;

import java.util.ArrayList;

public class PoiListItemWrapper {

    /**
     * -1 for every wrapper; no code here assigns another value.
     */
    private int row;
    private PoiCategory poiCategory;
    private Poi poi;
    private ArrayList<Advert> adverts;
    private boolean showsCumulative;

    private PoiListItemWrapper(Poi poi) {
        row = -1;
        this.poi = poi;
    }

    private PoiListItemWrapper(PoiCategory poiCategory) {
        row = -1;
        this.poiCategory = poiCategory;
    }

    private PoiListItemWrapper(ArrayList<Advert> adverts) {
        row = -1;
        this.adverts = adverts;
    }

    /**
     * poiListItemOf(false) yields a wrapper for which every is check returns false.
     */
    private PoiListItemWrapper(boolean showsCumulative) {
        row = -1;
        this.showsCumulative = showsCumulative;
    }

    public static PoiListItemWrapper poiListItemOf(boolean showsCumulative) {
        return new PoiListItemWrapper(showsCumulative);
    }

    public static PoiListItemWrapper poiListItemOf(PoiCategory poiCategory) {
        return new PoiListItemWrapper(poiCategory);
    }

    public static PoiListItemWrapper poiListItemOf(Poi poi) {
        return new PoiListItemWrapper(poi);
    }

    public static PoiListItemWrapper poiListItemOf(ArrayList<Advert> adverts) {
        return new PoiListItemWrapper(adverts);
    }

    public boolean isShowsCumulative() {
        return showsCumulative;
    }

    public boolean isPoiCategory() {
        // Wrapping a null category also gives false, so such a row is treated like an advert row
        // on click.
        return poiCategory == null ? false : true;
    }

    public boolean isPoi() {
        return poi == null ? false : true;
    }

    public boolean isAdvert() {
        return adverts == null ? false : true;
    }

    public int getRow() {
        return row;
    }

    public PoiCategory getPoiCategory() {
        return poiCategory;
    }

    public Poi getPoi() {
        return poi;
    }

    public ArrayList<Advert> getAdverts() {
        return adverts;
    }

}
