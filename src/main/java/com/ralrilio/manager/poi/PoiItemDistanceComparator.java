/*
 * Orders pois nearest first by their stored distanceToCurrentLocationInMetres; ties return 0, so
 * the stable Collections.sort keeps their prior order, such as the name order from the database.
 */
package com.ralrilio.manager.poi;

import com.ralrilio.model.poi.Poi;

import java.util.Comparator;

class PoiItemDistanceComparator implements Comparator<Poi>
{
    @Override
    public int compare(Poi lhs, Poi rhs)
    {
        if(lhs.distanceToCurrentLocationInMetres > rhs.distanceToCurrentLocationInMetres)
        {
            return 1;
        }
        if(lhs.distanceToCurrentLocationInMetres < rhs.distanceToCurrentLocationInMetres)
        {
            return -1;
        }
        return 0;
    }
}
