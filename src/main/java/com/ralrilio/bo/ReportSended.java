/*
 * Bundles the position, type, description and checksum of a report to send.
 */
package com.ralrilio.bo;

/**
 * BO for sending a report
 */
public class ReportSended {
	/**
	 * Each argument is stored in the public field of the same role; lat and lng are boxed Doubles,
	 * so they can be null.
	 */
	public ReportSended(Double mLat, Double mLng, String mType,
			String mDescription, String checksum) {
		this.lat = mLat;
		this.lng = mLng;
		this.type = mType;
		this.description = mDescription;
		this.checksum = checksum;
	}
	public Double lat;
	public Double lng;
	public String type;
	public String description;
	public String checksum;
}
