/*
 * Values for a report-sending request. The coordinates are boxed Doubles, so they can be left
 * null, which primitive doubles cannot express.
 */
package com.ralrilio.model.report;

/**
 * DTO for sending traffi report request
 */

public class ReportSent {

    public Double lat;
    public Double lng;
    public String type;
    public String description;
    public String checksum;

    public ReportSent(Double lat, Double lng, String type, String description, String checksum){
        this.lat = lat;
        this.lng = lng;
        this.type = type;
        this.description = description;
        this.checksum = checksum;
    }
}
