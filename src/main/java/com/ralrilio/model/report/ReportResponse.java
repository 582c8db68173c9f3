/*
 * Report service reply: isOk matches status "OK" in any case, and hasId treats a reportId of 0 as
 * absent.
 */
package com.ralrilio.model.report;

/**
 * Response from traffi report service
 */
public class ReportResponse {

    public String status;  // OK
    public int reportId;
    public String errorCode;


    public boolean isOk() {
        return status != null &&  status.equalsIgnoreCase("OK");
    }

    public boolean hasId() {
        return reportId != 0;
    }
}
