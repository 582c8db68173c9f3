/*
 * Holds one report with position, text, dates, type and state flags, plus a distance used for
 * sorting.
 */
package com.ralrilio.bo;

import com.ralrilio.util.TraffiLogger;

public class Traffi {

	public int id;
	public double lat;
	public double lng;
	public String location;
	public String title;
	public String description;
	public String startdate;
	public String enddate;
	public int type;
	
	public boolean fix;
	public String descr;
	public int report_id;
	public boolean fromuser;
	
	// used for sorting
	public double distance = 0.0;
	
	// tracking if notified or not
	public boolean notified = false;
	
	// ad row
	public boolean isAdvertRow = false;
	
	public Traffi() {
	}
	
	/**
	 * Equality and hashCode both use only id, so hash sets keep one Traffi per id; each equals
	 * call also writes a debug log line.
	 */
	@Override
	public boolean equals(Object o) {
		TraffiLogger.debug("TRAFFI equals called");
        return this.id == ((Traffi) o).id;
    }

	@Override
	public int hashCode() {
		return id;
	}
}
