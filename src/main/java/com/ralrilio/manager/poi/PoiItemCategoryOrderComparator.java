/*
 * Orders categories ascending by categoryOrder and returns 0 for equal values, so the stable
 * Collections.sort keeps their prior relative order.
 */
package com.ralrilio.manager.poi;

import com.ralrilio.model.poi.PoiCategory;

import java.util.Comparator;

class PoiItemCategoryOrderComparator implements Comparator<PoiCategory>
{
    @Override
    public int compare(PoiCategory lhs, PoiCategory rhs)
    {
        if(lhs.getCategoryOrder() > rhs.getCategoryOrder())
        {
            return 1;
        }
        if(lhs.getCategoryOrder() < rhs.getCategoryOrder())
        {
            return -1;
        }
        return 0;
    }
}
