/*
 * Delete reply whose isOk is true only for status "OK", in any case.
 */
package com.ralrilio.model.report;

public class ReportDeleteResponse {

    public String status;  // OK
    public String errorCode;

    public boolean isOk() {
        return status != null &&  status.equalsIgnoreCase("OK");
    }
}
