/*
 * AsyncTask that posts a ReportSent through ReportConnector and turns a 200 response body into a
 * ReportResponse with Gson. Failures are not thrown out of the task: they are stored in the
 * inherited exception field and the task returns null. The onPostExecute override in ReportManager
 * therefore checks isExceptionExist before using the result.
 */
package com.ralrilio.manager.report;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ralrilio.backend.ConnectionHelper;
import com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException;
import com.ralrilio.manager.exceptionhandling.exception.ConnectionException;
import com.ralrilio.manager.exceptionhandling.exception.ServerException;
import com.ralrilio.model.report.ReportResponse;
import com.ralrilio.model.report.ReportSent;
import com.ralrilio.util.BaseAsyncTask;
import com.ralrilio.util.Logger;

public class SendReportTask extends BaseAsyncTask<ReportSent, Void, ReportResponse>
{
	private ReportConnector mReportConnector = new ReportConnector();

	public ReportResponse sendReport(ReportSent reportSent) throws AbstractLoggerException
	{
		final ConnectionHelper.NetMsg netMsg = mReportConnector.sendReport(reportSent);
		// Only HTTP 200 is parsed; any other status becomes a ConnectionException.
		if (netMsg.mStatusCode == 200)
		{
			try
			{
				// Gson returns null for an empty body, and ReportManager treats that as a server
				// error.
				return new Gson().fromJson(netMsg.mContent, ReportResponse.class);
			}
			catch (JsonParseException e)
			{
				Logger.error(e.getMessage());
				throw new ServerException(e);
			}
		}
		else
			throw new ConnectionException();
	}

	@Override
	protected ReportResponse doInBackground(ReportSent... params)
	{
		try
		{
			// Only the first argument is sent, even if more are passed.
			return sendReport(params[0]);
		}
		catch (AbstractLoggerException e)
		{
			exception = e;
		}
		return null;
	}
}
