/*
 * Carries two flags for a POI category: whether it has subcategories and whether it shows
 * cumulative.
 */
package com.ralrilio.bo;

public class PoiCategoryMeta {

	public boolean hasSubCategories;
	public boolean showsCumulative;
}
