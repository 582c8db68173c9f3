/*
 * Sends a delete request for one report on a background thread and turns the server's JSON reply
 * into a ReportDeleteResponse. doInBackground passes its first argument to deleteReport, which
 * posts through ReportConnector, rejects any status other than 200 with a ConnectionException,
 * then parses the body with Gson. A JSON parse failure is logged and rethrown as ServerException,
 * and any such exception ends the task with a null result.
 */
package com.ralrilio.manager.report;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ralrilio.backend.ConnectionHelper;
import com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException;
import com.ralrilio.manager.exceptionhandling.exception.ConnectionException;
import com.ralrilio.manager.exceptionhandling.exception.ServerException;
import com.ralrilio.model.report.ReportDelete;
import com.ralrilio.model.report.ReportDeleteResponse;
import com.ralrilio.util.BaseAsyncTask;
import com.ralrilio.util.Logger;

import org.apache.http.HttpStatus;

public class DeleteReportTask extends BaseAsyncTask<ReportDelete, Void, ReportDeleteResponse> {

    private ReportConnector reportConnector = new ReportConnector();

    /**
     * Delete the given report.
     *
     * @param reportToDelete
     * @throws ConnectionException
     */
    public ReportDeleteResponse deleteReport(ReportDelete reportToDelete) throws AbstractLoggerException {
        ReportDeleteResponse response = null;

        ConnectionHelper.NetMsg message = reportConnector.deleteReport(reportToDelete);
        Logger.debug(message.toString());
        // The body is only parsed after this check, so an error page never reaches Gson.
        if (message.mStatusCode != HttpStatus.SC_OK) {
            throw new ConnectionException();
        }

        try {
            Gson gson = new Gson();
            response = gson.fromJson(message.mContent, ReportDeleteResponse.class);
        } catch(JsonParseException e) {
            Logger.error(e.getMessage());
            throw new ServerException(e);
        }

        return response;
    }

    @Override
    protected ReportDeleteResponse doInBackground(ReportDelete... params) {
        try {
            // Only the first parameter is used; extra ones are ignored.
            return deleteReport(params[0]);
        } catch (AbstractLoggerException e) {
            // The error is kept in the field inherited from BaseAsyncTask instead of being thrown,
            // so the task result is null.
            exception = e;
        }

        return null;
    }
}
