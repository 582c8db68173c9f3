/*
 * Represents a POI category as a PoiItem: each accessor reads one public field, isCategory always
 * returns true, and two flags mark the entry as an advert row or a cumulative row.
 */
package com.ralrilio.bo;

public class PoiCategory extends PoiItem {

	public int id;
	public String categoryname;
	public String categorydesc;
	public String pictogram;
	public int parentId;
	
	// ad row
	public boolean isAdvertRow = false;
	
	// cumulative row
	public boolean isCumulativeRow = false;
	
	public String color;
	public boolean showsCumulative;
	
	@Override
	public int getID() {
		return id;
	}

	@Override
	public boolean isCategory() {
		return true;
	}

	@Override
	public String getImage() {
		return pictogram;
	}

	@Override
	public String getName() {
		return categoryname;		
	}

	@Override
	public String getDescription() {
		return categorydesc;
	}

	@Override
	public int getParentID() {
		return parentId;
	}

	@Override
	public boolean isAdvertRow() {
		return isAdvertRow;
	}

	@Override
	public boolean isCumulativeRow() {
		return isCumulativeRow;
	}	

	/**
	 * Renaming writes categoryname, so getName returns the new value afterwards.
	 */
	@Override
	public void setName(String name) {
		categoryname = name;
	}
}
