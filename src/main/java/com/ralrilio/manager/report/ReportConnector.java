/*
 * Builds form parameters for the three report web-service calls and posts them with
 * ConnectionHelper to a URL made from the configured API base plus a per-call endpoint resource.
 * Each method creates its own ConnectionHelper and returns the raw NetMsg without looking at its
 * status; DeleteReportTask and GetReportListTask check the status code and parse the content. The
 * class is package-private, so only code in this package can call it.
 */
package com.ralrilio.manager.report;

import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.backend.ConnectionHelper;
import com.ralrilio.manager.exceptionhandling.exception.ConnectionException;
import com.ralrilio.model.report.ReportDelete;
import com.ralrilio.model.report.ReportSent;
import com.ralrilio.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class ReportConnector {

    /**
     * Send report to the WS.
     *
     * @param reportSent
     * @throws ConnectionException
     */
    public ConnectionHelper.NetMsg sendReport(ReportSent reportSent) throws ConnectionException {
        Logger.debug("Sending traffi report!");
        // Coordinates, description and checksum are written to the debug log.
        Logger.debug("DATAS: Lat: " + reportSent.lat + ", Lng: " + reportSent.lng + ", Type: " + reportSent.type + ", Description: "
                + reportSent.description + ", CheckSum: " + reportSent.checksum);

        ConnectionHelper.NetMsg ret = null;

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // lat and lng are sent as String.valueOf text; type, description and checksum are passed
        // unchanged.
        params.add(new BasicNameValuePair("lat", String.valueOf(reportSent.lat)));
        params.add(new BasicNameValuePair("lng", String.valueOf(reportSent.lng)));
        params.add(new BasicNameValuePair("type", reportSent.type));
        params.add(new BasicNameValuePair("description", reportSent.description));
        params.add(new BasicNameValuePair("checksum", reportSent.checksum));

        ConnectionHelper conh = new ConnectionHelper();

        // The URL is plain concatenation of two string resources, so the endpoint resource must
        // carry any separator the base lacks.
        ret = conh.postData(params, RalriLio.string(R.string.config_api_url)
                + RalriLio.string(R.string.config_api_endpoint_report));

        return ret;
    }

    /**
     * Gets the reports list.
     *
     * @throws ConnectionException
     */
    public ConnectionHelper.NetMsg getReportsList(int lastSyncTime) throws ConnectionException {
        Logger.debug("Getting traffi reports!");

        ConnectionHelper.NetMsg ret = null;

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The sync time goes out as decimal text, for example 1400000000 becomes "1400000000".
        params.add(new BasicNameValuePair("lastSyncTime", String.valueOf(lastSyncTime)));
        // Asks for the timestamp field that GetReportListTask parses and saves as the next sync
        // timestamp.
        params.add(new BasicNameValuePair("withTimestamp", "1"));

        ConnectionHelper conh = new ConnectionHelper();
        ret = conh.postData(params, RalriLio.string(R.string.config_api_url)
                + RalriLio.string(R.string.config_api_endpoint_report_list));

        return ret;
    }

    /**
     * Delete the given report.
     *
     * @param reportToDelte
     * @throws ConnectionException
     */
    public ConnectionHelper.NetMsg deleteReport(ReportDelete reportToDelte) throws ConnectionException {
        Logger.debug("Deleting traffi report!");
        Logger.debug("DATAS: rid: " + reportToDelte.rid + ", checkSum: " + reportToDelte.checksum);

        ConnectionHelper.NetMsg ret = null;

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // rid is converted to text and paired with the checksum.
        params.add(new BasicNameValuePair("rid", String.valueOf(reportToDelte.rid)));
        params.add(new BasicNameValuePair("checksum", reportToDelte.checksum));

        ConnectionHelper conh = new ConnectionHelper();

        // The delete endpoint resource is appended to the same API base.
        ret = conh.postData(params, RalriLio.string(R.string.config_api_url)
                + RalriLio.string(R.string.config_api_endpoint_delete_report));

        return ret;
    }
}
