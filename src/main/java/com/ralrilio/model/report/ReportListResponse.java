package com.ralrilio.model.report;

import com.ralrilio.model.traffi.Traffi;

import java.util.ArrayList;

/**
 * DTO for the reported traffi list response
 */

public class ReportListResponse {

    public String timestamp;
    /**
     * Starts as an empty list rather than null when constructed.
     */
    public ArrayList<Traffi> reportList = new ArrayList<>();

}
