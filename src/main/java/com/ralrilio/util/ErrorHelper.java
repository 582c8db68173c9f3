/*
 * Shows error dialogs and turns exceptions into the checked types callers declare. makeError maps
 * the exception class to a title and message resource pair, with a generic pair for other types.
 * It shows the dialog only if the context's activity is not finishing.
 */
package com.ralrilio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ralrilio.R;
import com.ralrilio.exception.AbstractLoggerException;
import com.ralrilio.exception.ConnectionException;
import com.ralrilio.exception.GpsException;
import com.ralrilio.exception.PreferencesException;
import com.ralrilio.exception.ServerException;

public class ErrorHelper {
	/**
	 * Show dialog with text from resource, chosen by the exception type.
	 */
	public static void makeError(Context context, AbstractLoggerException exception) {
		// A null context or exception does nothing; the context must be an Activity because of the
		// cast below.
		if (context != null && exception != null) {
			String headerText;
			String messageText;
			if (exception instanceof ConnectionException) {
				headerText = context.getText(R.string.error_connection).toString();
				messageText = context.getText(R.string.error_connectiondetail).toString();
				TraffiLogger.debug("Error: Connection fail");
			} else if (exception instanceof ServerException) {
				headerText = context.getText(R.string.error_noserver).toString();
				messageText = context.getText(R.string.error_noserverdetail).toString();
				TraffiLogger.debug("Error: NoServer fail");
			} else if (exception instanceof GpsException) {
				headerText = context.getText(R.string.error_gps).toString();
				messageText = context.getText(R.string.error_gpsdetail).toString();
				TraffiLogger.debug("Error: GPS fail");
			} else {
				headerText = context.getText(R.string.error_appfail).toString();
				messageText = context.getText(R.string.error_appfaildetail).toString();
				TraffiLogger.debug("Error: Unknown fail");
			}
			if (!((Activity) context).isFinishing()) {
				showErrorDialog(context, headerText, messageText);
			} else {
				TraffiLogger.debug("ErrorDialog error!");
			}
		}
	}

	/**
	 * Show dialog with custom text.
	 */
	public static void showErrorDialog(Context context, final String titletext, final String messagetext) {
		// The close button's listener is empty, so tapping it only dismisses the dialog.
		TraffiLogger.debug("ErrorDialog is showing!");
		new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(titletext).setMessage(messagetext).setPositiveButton(R.string.error_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		}).show();
	}

	public static void showErrorDialog(final Activity activity, final boolean finish, final String titletext, final String messagetext) {
		TraffiLogger.debug("ErrorDialog is showing!");
		if (activity != null && !activity.isFinishing()) {
			new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(titletext).setMessage(messagetext).setPositiveButton(R.string.error_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The activity is finished only when finish is true and it is not already
					// finishing.
					if (activity != null && !activity.isFinishing() && finish) {
						activity.finish();
					}
				}
			}).show();
		}
	}

	/**
	 * Rethrows connection, preferences and server exceptions as they are and wraps any other type
	 * in a ConnectionException. A null argument returns without throwing.
	 */
	public static void exceptionThrower(Exception ex) throws ConnectionException, PreferencesException, ServerException {
		if (ex != null) {
			if (ex instanceof ConnectionException) {
				throw (ConnectionException) ex;
			} else if (ex instanceof PreferencesException) {
				throw (PreferencesException) ex;
			} else if (ex instanceof ServerException) {
				throw (ServerException) ex;
			} else {
				throw new ConnectionException(ex);
			}
		}
	}
}
