/*
 * Sends a user's traffic report to the backend, saves it in the local database and stores when the
 * next report of that type may be sent; it also deletes reports and turns coordinates into an
 * address line. A send runs in a fixed chain: SendReportTask, then onSent, then
 * saveReportToLocalDb on a worker thread, then startSendTimeTask, which ends with onStoredLocally.
 * Deletion deactivates the report locally first and only then sends the delete request. Every
 * callback is posted to the UI thread of the activity held by the callback object.
 */
package com.ralrilio.manager.report;

import android.annotation.TargetApi;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.database.LocalDbConnector;
import com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException;
import com.ralrilio.manager.exceptionhandling.exception.ServerException;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.tracking.TrackingManager;
import com.ralrilio.manager.traffi.TraffiHelper;
import com.ralrilio.manager.traffi.TraffiManager;
import com.ralrilio.model.report.ReportDelete;
import com.ralrilio.model.report.ReportDeleteResponse;
import com.ralrilio.model.report.ReportResponse;
import com.ralrilio.model.report.ReportSent;
import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.userinterface.BaseActivity;
import com.ralrilio.util.AppUtils;
import com.ralrilio.util.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class ReportManager
{
	/**
	 * Report type codes. They are sent as strings, stored in Traffi.type, and decide which
	 * preference startSendTimeTask writes the resend time to.
	 */
	public static final int REPORT_TYPE_TRAFFI = 1;
	public static final int REPORT_TYPE_KPM = 2;

	private static ReportManager mInstance;

	/**
	 * Lazily created singleton; synchronized so that two threads calling at the same time for the
	 * first time still get one shared instance.
	 */
	public static synchronized ReportManager getInstance()
	{
		if (mInstance == null)
			mInstance = new ReportManager();

		return mInstance;
	}

	private ReportManager()
	{
	}

	/**
	 * Küld reportot, majd menti lokálisan is, majd beállítja a küldési időt a reporttípus alapján.
	 *
	 * @param position       report koordinátái
	 * @param reportType     report típusa
	 * @param description    report leírást
	 * @param resultCallback a válasz lekérésére szolgáló interface
	 */
	public void sendReport(final LatLng position, final int reportType, final String description, final ReportResultCallback resultCallback)
	{
		SendReportTask sendReportTask = new SendReportTask()
		{
			@Override
			protected void onPostExecute(final ReportResponse reportResponse)
			{
				// Stays 0 unless the server returns an id, so a failed send is still saved
				// locally, with report id 0.
				int resultId = 0;

				// The exception field is set by SendReportTask.doInBackground when the request or
				// parsing failed; -1 tells onSent that no id exists.
				if (isExceptionExist())
				{
					resultCallback.triggerOnSent(-1, exception);
				}
				else if (reportResponse != null && reportResponse.isOk() && reportResponse.hasId())
				{

					resultId = reportResponse.reportId;
					resultCallback.triggerOnSent(resultId, null);
				}
				else
				{
					resultCallback.triggerOnSent(-1, new ServerException());
				}

				// Runs after all three branches, so the local save and the resend-time lookup
				// happen even when sending failed.
				saveReportToLocalDb(position, resultId, reportType, description, -1, resultCallback);
			}
		};

		// The same normalized position feeds both the sent coordinates and the checksum, so the
		// two always match.
		LatLng normalizedPosition = TraffiHelper.normalizeLatLng(position);

		final ReportSent reportSent = new ReportSent(normalizedPosition.latitude, normalizedPosition.longitude, String.valueOf(reportType), description, TraffiHelper.calculateCheckSum(normalizedPosition, String.valueOf(reportType)));

		// From API 11 the task runs on the shared thread pool so it can run in parallel; older
		// devices use plain execute.
		if (Build.VERSION.SDK_INT < 11)
			sendReportTask.execute(reportSent);
		else
			sendReportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reportSent);
	}

	/**
	 * Report törlése, majd törlést kérő report indítása.
	 *
	 * @param traffi törlőn szant reportot adja meg.
	 * @return A lokális adatbázisban deaktiválás sikere
	 */
	public boolean deleteReport(Traffi traffi)
	{
		// Stays false when deactivation returns false or anything in the try throws.
		boolean result = false;

		// Tracking runs before the local deactivation, so it is recorded even if deletion then
		// fails.
		TrackingManager.getInstance().trackDeleteReport(traffi);

		LocalDbConnector localDbConnector = LocalDbConnector.getInstance(RalriLio.getAppContext());

		try
		{
			localDbConnector.open();

			// The server delete request is only sent after the local row is deactivated; the
			// return value does not wait for the server's answer.
			if (localDbConnector.deactivateReport(traffi))
			{
				TraffiManager.getInstance().clearCache();
				Config.onNewReport();

				sendDeleteReport(traffi);
				result = true;
			}
		}
		catch (Exception e)
		{
			Logger.error(e.getMessage());
		}
		finally
		{
			localDbConnector.close();
		}

		return result;
	}

	/**
	 * Report törlésére kérés küldése.
	 *
	 * @param traffi a törlédni kívánt report.
	 */
	private void sendDeleteReport(Traffi traffi)
	{
		DeleteReportTask deleteReportTask = new DeleteReportTask()
		{
			@Override
			protected void onPostExecute(final ReportDeleteResponse reportDeleteResponse)
			{
				// The server's answer is only logged; the caller of deleteReport is not told about
				// it.
				super.onPostExecute(reportDeleteResponse);
				if (isExceptionExist())
				{
					Logger.error("Failed to delete traffi report: " + exception.getMessage());
				}
				else if (reportDeleteResponse != null && reportDeleteResponse.isOk())
				{
					Logger.error("Traffi report deleted!");
				}
				else
				{
					Logger.error("Failed to delete traffi report!");
				}
			}
		};

		LatLng normalizedPosition = TraffiHelper.normalizeLatLng(traffi.getPosition());
		// The checksum is built from the stored position and type in the same way as when the
		// report was sent.
		final ReportDelete reportDelete = new ReportDelete(traffi.id, TraffiHelper.calculateCheckSum(normalizedPosition, String.valueOf(traffi.type)));

		if (Build.VERSION.SDK_INT < 11)
			deleteReportTask.execute(reportDelete);
		else
			deleteReportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reportDelete);
	}

	/**
	 * Reportot mentése a lokális adatbázisba.
	 *
	 * @param position       hova történt a report
	 * @param reportId       report azonosítója
	 * @param reportType     report típusa
	 * @param description    report leírása
	 * @param userId         a report beküldőjének azonosítója
	 * @param resultCallback a mentési művelet válaszának lekérde3esére szolgá felület.
	 */
	public void saveReportToLocalDb(final LatLng position, final int reportId, final int reportType, final String description, final int userId, final ReportResultCallback resultCallback)
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					final LatLng normalizedPosition = TraffiHelper.normalizeLatLng(position);

					LocalDbConnector localDbConnector = LocalDbConnector.getInstance(RalriLio.getAppContext());
					localDbConnector.open();
					Traffi traffi = new Traffi();
					try
					{
						localDbConnector.beginTransaction();

						// The default placeholder text is stored as an empty description. A null
						// description throws here, and the outer catch reports it through
						// onStoredLocally(null, e).
						final String reportDescription = !description.equals(RalriLio.getAppContext().getString(R.string.reports_default_text)) ? description : "";
						traffi.report_id = reportId;
						traffi.lat = normalizedPosition.latitude;
						traffi.lng = normalizedPosition.longitude;
						traffi.type = reportType;
						traffi.descr = reportDescription;
						traffi.userId = userId;

						localDbConnector.replaceReportData(traffi);

						localDbConnector.setTransactionSuccessful();
					}
					finally
					{
						// Ends the transaction and closes the database also when the save throws.
						localDbConnector.endTransaction();
						localDbConnector.close();
					}

					TraffiManager.getInstance().clearCache();

					// This code runs on a worker thread, so Config.onNewReport is posted to the
					// activity's UI thread.
					resultCallback.activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Config.onNewReport();
						}
					});

					Config.hasNewReport = true;
					// The resend-time lookup only starts after a successful save; if the save
					// fails, the catch below reports the error instead.
					startSendTimeTask(traffi, resultCallback);
				}
				catch (Exception e)
				{
					Logger.error("FAILED TO SAVE TRAFFI!!!" + e.getMessage());
					resultCallback.triggerOnStoredLocally(null, e);
				}
			}
		}.start();
	}

	/**
	 * Következő reportküldés időpontjának lekérdezése.
	 *
	 * @param traffi         A reportot küldő traffi-t adja meg.
	 * @param resultCallback A reportküldési művelet válaszára szolgáló interface-t adja meg.
	 */
	@TargetApi(11)
	public void startSendTimeTask(final Traffi traffi, final ReportResultCallback resultCallback)
	{
		GetReportSendTimeTask sendTimeTask = new GetReportSendTimeTask()
		{
			@Override
			protected void onPostExecute(final String reportResendTime)
			{
				super.onPostExecute(reportResendTime);

				// If the task recorded an exception, no resend time is stored and the caller gets
				// onStoredLocally(null, exception).
				if (!isExceptionExist())
				{
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
					Logger.debug("ReSend time is: " + reportResendTime);

					try
					{
						Date nowTime = new Date();
						// The server sends a duration such as "00:05:30". It is parsed as a time
						// of day, and its hour, minute and second are added to the current time:
						// now + 5 min + 30 s, which is now + 330000 ms.
						Date desiredReSendTime = sdf.parse(reportResendTime);

						Calendar newReSendTime = GregorianCalendar.getInstance();
						newReSendTime.setTime(desiredReSendTime);

						Calendar delta = GregorianCalendar.getInstance();
						delta.setTime(nowTime);

						delta.add(Calendar.HOUR_OF_DAY, newReSendTime.get(Calendar.HOUR_OF_DAY));
						delta.add(Calendar.MINUTE, newReSendTime.get(Calendar.MINUTE));
						delta.add(Calendar.SECOND, newReSendTime.get(Calendar.SECOND));

						// Any other type stores no resend time but still reports success with the
						// traffi.
						if (traffi.type == REPORT_TYPE_TRAFFI)
							PreferencesManager.getInstance().saveTraffiReSendTime(delta.getTimeInMillis());
						else if (traffi.type == REPORT_TYPE_KPM)
							PreferencesManager.getInstance().saveKpmReSendTime(delta.getTimeInMillis());

						Logger.debug("ReSendTime to type " + traffi.type + " setted to " + delta.getTimeInMillis() + " millisecond!");
						Config.hasNewReport = true;
						resultCallback.triggerOnStoredLocally(traffi, null);
					}
					catch (Exception e)
					{
						Logger.error("FAILED TO SEND TRAFFI!!!" + e.getMessage());
						resultCallback.triggerOnStoredLocally(null, e);
					}
				}
				else
				{
					resultCallback.triggerOnStoredLocally(null, exception);
				}
			}
		};

		if (Build.VERSION.SDK_INT < 11)
			sendTimeTask.execute();
		else
			sendTimeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * A koordináta alapján lekéri a tartozó címsort.
	 *
	 * @param position        A koordináátát adja meg.
	 * @param messageCallback A választ fogadó InterfaceMessage-t adja meg.
	 */
	public void getAddressLine(final LatLng position, final ReportMessageCallback messageCallback)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String addressLine;
				try
				{
					Geocoder geocoder;
					List<Address> addresses;
					geocoder = new Geocoder(messageCallback.activity, Locale.getDefault());

					// Asks for at most one result; all address lines are read from that first
					// Address.
					addresses = geocoder.getFromLocation(position.latitude, position.longitude, 1);

					addressLine = getAddressLineFromAddresses(addresses);
				}
				catch (IOException e)
				{
					Logger.error(e.getMessage());
					// On a geocoder I/O error the callback gets null; when no lines are found it
					// gets "".
					addressLine = null;
				}

				messageCallback.triggerOnMessage(addressLine);
			}
		}).start();
	}

	/**
	 * Egy Address listából az első cím első két sorát fűzi össze ("második, első" alakban).
	 *
	 * @param addresses A címek kilistázására szolgáló tömböt adja meg.
	 * @return Az összefűzött címsor, vagy üres String.
	 */
	private String getAddressLineFromAddresses(List<Address> addresses)
	{
		String firstAddress = getAddressPartOrEmptyText(addresses, 0);
		String secondAddress = getAddressPartOrEmptyText(addresses, 1);
		String thirdAddress = getAddressPartOrEmptyText(addresses, 2);

		String result = "";
		if (TextUtils.isEmpty(secondAddress))
		{
			if (!TextUtils.isEmpty(firstAddress))
				result = firstAddress;
		}
		else
		{
			if (!TextUtils.isEmpty(firstAddress))
				result = secondAddress + ", " + firstAddress;
			else
				result = secondAddress;
		}

		return result;
	}

	/**
	 * Egy Address listából visszaadja az első sor bizonyos elemét.
	 *
	 * @param addresses A címek vektorát adja meg.
	 * @param index     Az elem indexét adja meg.
	 * @return Visszadott string.
	 */
	private String getAddressPartOrEmptyText(List<Address> addresses, int index)
	{
		String result = "";

		// If AppUtils.isValidList rejects the list, the result stays "".
		if (AppUtils.isValidList(addresses))
		{
			try
			{
				// A missing line comes back from Address.getAddressLine as null, which the
				// TextUtils.isEmpty checks in the caller treat like an empty string.
				result = addresses.get(0).getAddressLine(index);
			}
			catch (IndexOutOfBoundsException e)
			{
			}
		}
		return result;
	}

	/**
	 * Holds the activity whose UI thread receives every result; saveReportToLocalDb also reads the
	 * activity field directly.
	 */
	private static abstract class ReportCallback
	{
		public BaseActivity activity;

		public ReportCallback(BaseActivity activity)
		{
			this.activity = activity;
		}

		protected void runOnUiThread(Runnable runnable)
		{
			activity.runOnUiThread(runnable);
		}
	}

	public static abstract class ReportResultCallback extends ReportCallback
	{

		public ReportResultCallback(BaseActivity activity)
		{
			super(activity);
		}

		/**
		 * Gets the server id, or -1 together with the exception that caused the failure.
		 */
		public abstract void onSent(int reportId, AbstractLoggerException e);

		/**
		 * Gets the saved Traffi with a null exception, or a null Traffi with the exception from
		 * saving or from the resend-time lookup.
		 */
		public abstract void onStoredLocally(Traffi traffi, Exception e);

		/**
		 * Private, but ReportManager can call it because it is nested; subclasses only implement
		 * onSent, which always runs on the UI thread.
		 */
		private void triggerOnSent(final int reportId, final AbstractLoggerException e)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					onSent(reportId, e);
				}
			});
		}

		private void triggerOnStoredLocally(final Traffi traffi, final Exception e)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					onStoredLocally(traffi, e);
				}
			});
		}
	}

	public static abstract class ReportMessageCallback extends ReportCallback
	{
		public ReportMessageCallback(BaseActivity activity)
		{
			super(activity);
		}

		public abstract void onMessage(String message);

		/**
		 * Posts the address line, which may be null or "", to the UI thread before onMessage sees
		 * it.
		 */
		private void triggerOnMessage(final String message)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					onMessage(message);
				}
			});
		}
	}
}
