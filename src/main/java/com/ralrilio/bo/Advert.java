/*
 * Holds one advert's display, location, category and scheduling data; two adverts count as equal
 * when their adId values match.
 */
package com.ralrilio.bo;

public class Advert {

	public String title;
	public int adId;
	public double lng;
	public double lat;
	public String description;
	public String icon;
	public String website;
	public String code;
	public int type;
	public int row;
	public int categoryId;
	
	public boolean isSubmenu;
	/**
	 * Timeout defaults to zero and the base URL to an empty string rather than null.
	 */
	public int timeout = 0;
	public String baseUrl = "";
	public String phone;
	public String startdate;
	public String enddate;
	public String mapTitle;
	public int heightInPixel;
	
	public int distance;
	
	/**
	 * Only adId is compared, so adverts with the same adId but different titles or positions are
	 * treated as the same advert.
	 */
	@Override
	public boolean equals(Object o) {
		return this.adId == ((Advert)o).adId;
	}
	
}
