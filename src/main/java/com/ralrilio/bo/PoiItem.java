/*
 * Common base for entries in POI lists, declaring accessors that subclasses such as PoiCategory
 * implement, plus a distance field, zero by default, that PoiItemComparator sorts by.
 */
package com.ralrilio.bo;

public abstract class PoiItem {

	// used for sorting
	public double distance = 0.0;
	
	public abstract int 	getID();
	public abstract boolean isCategory();
	public abstract boolean isAdvertRow();
	public abstract boolean isCumulativeRow();
	
	public abstract String  getImage();
	public abstract String  getName();
	public abstract void	setName(String name);
	public abstract String  getDescription();
	
	public abstract int 	getParentID();
}
