package com.ralrilio.model.report;

/**
 * DTO for report deleting request
 */

public class ReportDelete {

    public int rid;        // id of traffi report
    public String checksum;

    /**
     * Identifies the report to delete by rid, together with its checksum.
     */
    public ReportDelete(int rid, String checksum) {
        this.rid = rid;
        this.checksum = checksum;
    }

}
