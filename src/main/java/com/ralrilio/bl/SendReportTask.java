/*
 * Sends one report through ReportConnector on a background thread and returns the server reply,
 * parsed by Gson into a ReportResponse. On failure it returns null and keeps the exception in ex.
 */
package com.ralrilio.bl;

import com.google.gson.Gson;
import com.ralrilio.bc.ConnectionHelper;
import com.ralrilio.bc.ReportConnector;
import com.ralrilio.bo.ReportResponse;
import com.ralrilio.bo.ReportSended;
import com.ralrilio.exception.AbstractLoggerException;
import com.ralrilio.exception.ConnectionException;

public class SendReportTask extends BaseAsyncTask<ReportSended, Void, ReportResponse> {    
    private ReportConnector mReportConnector = new ReportConnector();
    
    public ReportResponse sendReport(ReportSended report) throws AbstractLoggerException {
        ConnectionHelper.NetMsg response = mReportConnector.sendReport(report);
        
        // A status other than 200 becomes a ConnectionException, so the caller gets null instead
        // of an error body being parsed.
        if (response.mStatusCode != 200) {
            throw new ConnectionException();
        }

        Gson gson = new Gson();
        ReportResponse result = gson.fromJson(response.mContent, ReportResponse.class);
        return result;
    }

    @Override
    protected ReportResponse doInBackground(ReportSended... params) {
        try {
            return sendReport(params[0]);
        } catch (AbstractLoggerException ex) {
            this.ex = ex;
        }
        return null;
    }

}
