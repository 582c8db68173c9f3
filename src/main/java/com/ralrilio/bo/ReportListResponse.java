/*
 * Holds a report list with its timestamp; the constructor starts the list empty, so it is non-null
 * after construction.
 */
package com.ralrilio.bo;

import java.util.ArrayList;

public class ReportListResponse {

	public String timestamp;
	
	public ArrayList<Traffi> reportList;
	
	public ReportListResponse() {
		reportList = new ArrayList<Traffi>();
	}
	
}
