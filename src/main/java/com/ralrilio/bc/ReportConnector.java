/*
 * Builds form parameters for two report web service endpoints under Config.HOST and hands each
 * list to a new ConnectionHelper, whose postData performs the request and returns its NetMsg. The
 * methods keep no state, so they can be called in any order, and a ConnectionException from
 * postData passes straight to the caller.
 */
package com.ralrilio.bc;

import com.ralrilio.Config;
import com.ralrilio.bo.ReportSended;
import com.ralrilio.exception.ConnectionException;
import com.ralrilio.util.TraffiLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ReportConnector {

    public ConnectionHelper.NetMsg sendReport(ReportSended report) throws ConnectionException {
        TraffiLogger.debug("Sending traffi report!");
        // Logs every field that is about to be sent, including the checksum, before any network
        // call is made.
        TraffiLogger.debug("DATAS: Lat: "+report.lat+", Lng: "+report.lng+", Type: "+report.type+", Description: "+report.description+", CheckSum: "+report.checksum);
        String url = Config.HOST + "ws/report";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();        
        // lat and lng go out as their String.valueOf text, so a double 47.5 is sent as "47.5";
        // type, description and checksum are passed through unchanged.
        nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(report.lat)));
        nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(report.lng)));
        nameValuePairs.add(new BasicNameValuePair("type", report.type));
        nameValuePairs.add(new BasicNameValuePair("description", report.description));
        nameValuePairs.add(new BasicNameValuePair("checksum", report.checksum));
        return new ConnectionHelper().postData(nameValuePairs, url);
    }

    public ConnectionHelper.NetMsg getReportsList(int lastSyncTime) throws ConnectionException {
        TraffiLogger.debug("Getting traffi reports!");
        String url = Config.HOST + "ws/reportList";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("lastSyncTime", String.valueOf(lastSyncTime)));
        // withTimestamp is always "1", while the int lastSyncTime is sent as its decimal text,
        // e.g. 120 becomes "120".
        params.add(new BasicNameValuePair("withTimestamp", "1"));
        return new ConnectionHelper().postData(params, url);
    }
}
