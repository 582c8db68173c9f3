/*
 * Turns app exceptions into a logged message and, when the screen is in the foreground, a modal
 * alert dialog with one close button. makeError picks a title and message by exception type and
 * then delegates to showErrorDialog. Every dialog path first checks AppUtils.isScreenInForeground
 * at AT_LEAST_ACTIVITY level, so nothing is shown for a screen that is not up.
 */
package com.ralrilio.manager.exceptionhandling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralrilio.R;
import com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException;
import com.ralrilio.manager.exceptionhandling.exception.ConnectionException;
import com.ralrilio.manager.exceptionhandling.exception.GpsException;
import com.ralrilio.manager.exceptionhandling.exception.ServerException;
import com.ralrilio.util.AppUtils;
import com.ralrilio.util.Logger;

public class ErrorHelper
{
	public static void makeError( final Activity activity, final AbstractLoggerException exc )
	{
		// A null activity or exception returns silently, with no logging and no dialog.
		if ( activity == null || exc == null ) return;

		String title = null;
		String message = null;

		// The instanceof checks run in order, and any other subclass falls to the generic texts.
		// For example, a PreferencesException shows the error_appfail title and logs "Unknown
		// fail".
		if ( exc instanceof ConnectionException )
		{
			title = activity.getString( R.string.error_connection );
			message = activity.getString( R.string.error_connectiondetail );
			Logger.debug( "Error: Connection fail" );
		}
		else if ( exc instanceof ServerException )
		{
			title = activity.getString( R.string.error_noserver );
			message = activity.getString( R.string.error_noserverdetail );
			Logger.debug( "Error: NoServer fail" );
		}
		else if ( exc instanceof GpsException )
		{
			title = activity.getString( R.string.error_gps );
			message = activity.getString( R.string.error_gpsdetail );
			Logger.debug( "Error: GPS fail" );
		}
		else
		{
			title = activity.getString( R.string.error_appfail );
			message = activity.getString( R.string.error_appfaildetail );
			Logger.debug( "Error: Unknown fail" );
		}

		// The texts are resolved and the debug line is logged even when the screen is not in the
		// foreground; only the dialog is skipped.
		if( !AppUtils.isScreenInForeground( activity, null, AppUtils.ScreenForegroundPriority.AT_LEAST_ACTIVITY ) )
		{
			return;
		}

		showErrorDialog( activity, title, message );
	}

	public static void showGenericErrorDialog( Activity activity )
	{
		// The strings are read before any foreground check, so activity must be non-null here.
		showErrorDialog( activity, activity.getString( R.string.error_appfail ), activity.getString( R.string.error_appfaildetail ) );
	}

	public static void showErrorDialog( final Activity activity, final String title, final String message )
	{
		if( !AppUtils.isScreenInForeground( activity, null, AppUtils.ScreenForegroundPriority.AT_LEAST_ACTIVITY ) )
		{
			return;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		builder.setIcon( android.R.drawable.ic_dialog_alert )
			.setTitle( title )
			.setMessage( message )
			.setPositiveButton( R.string.error_close, new DialogInterface.OnClickListener()
			{
				// The empty handler only closes the dialog, because an AlertDialog button
				// dismisses its dialog on click.
				@Override
				public void onClick( final DialogInterface dialog, final int which )
				{
				}
			} );
		builder.show();
	}

	/**
	 * Works like the three-argument overload, except that with finish set to true the close button
	 * also ends the activity.
	 */
	public static void showErrorDialog( final Activity activity, final boolean finish, final String title, final String message )
	{
		if( !AppUtils.isScreenInForeground( activity, null, AppUtils.ScreenForegroundPriority.AT_LEAST_ACTIVITY ) )
		{
			return;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		builder.setIcon( android.R.drawable.ic_dialog_alert )
			.setTitle( title )
			.setMessage( message )
			.setPositiveButton( R.string.error_close, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( final DialogInterface dialog, final int which )
				{
					// The foreground state is checked again at click time, because the screen may
					// have gone to the background after the dialog was shown; in that case the
					// activity is not finished.
					if( !AppUtils.isScreenInForeground( activity, null, AppUtils.ScreenForegroundPriority.AT_LEAST_ACTIVITY ) )
					{
						return;
					}

					if ( finish )
					{
						activity.finish();
					}
				}
			} );
		builder.show();
	}
}
