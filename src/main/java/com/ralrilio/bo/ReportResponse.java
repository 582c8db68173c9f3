/*
 * Holds a status, an error code as text and a report id.
 */
package com.ralrilio.bo;

public class ReportResponse {

	public String errorCode;
	public String status;
	
	public int reportId;
	
}
