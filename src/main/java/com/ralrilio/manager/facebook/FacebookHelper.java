/*
 * Wraps the Facebook SDK session for login, fetching the current user, logout, and request and
 * feed dialogs. getUser blocks: it first runs login, which may start FacebookLoginActivity and
 * wait on LOCK_OBJECT until another thread notifies it, then runs a /me request synchronously and
 * reads the result from static fields. Facebook errors are turned into IOException,
 * FacebookOperationCanceledException or FacebookException by the two
 * throwSpecificFacebookExceptions overloads. The dialog methods use whatever session is active at
 * call time.
 */
package com.ralrilio.manager.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.ralrilio.R;
import com.ralrilio.model.FacebookPost;
import com.ralrilio.userinterface.facebook.FacebookLoginActivity;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

/**
 * Manages the facebook communication with the API.
 *
 */
public class FacebookHelper
{
	/**
	 * Monitor that login waits on. A waiting caller wakes only when some thread calls notify or
	 * notifyAll on this same object.
	 */
	public static final Object LOCK_OBJECT = new Object();
	/**
	 * These static result slots are written by the request callback and read after executeAndWait.
	 * getUser calls are serialized so that one call never reads another call's result.
	 */
	public static GraphUser mGraphUser;
	public static FacebookRequestError mFacebookRequestError;
	/**
	 * True only when the last successful request was served from the SDK cache.
	 */
	public static boolean mWasTheLastRequestFromCache;

	// This method is blocking. Don't use it on UI Thread.
	public static synchronized GraphUser getUser( final Context context ) throws IOException, FacebookOperationCanceledException, FacebookException
	{
		// The slots are cleared first so a failed or empty request cannot return the previous
		// call's user or error.
		mGraphUser = null;
		mFacebookRequestError = null;
		mWasTheLastRequestFromCache = false;
		// Login can block this thread until the login screen's flow notifies LOCK_OBJECT, and it
		// throws if that flow reported an error.
		login( context );

		final Request request = Request.newMeRequest( Session.getActiveSession(), new Request.GraphUserCallback()
		{
			@Override
			public void onCompleted( final GraphUser user, final Response response )
			{
				final FacebookRequestError facebookRequestError = response.getError();
				if ( facebookRequestError != null )
				{
					mFacebookRequestError = facebookRequestError;
				} 
				else 
				{
					mGraphUser = user;
					mWasTheLastRequestFromCache = response.getIsFromCache();
				}
				
			}
		});		

		request.executeAndWait();

		// Any request error throws here, so the method returns only on success, and the returned
		// user is whatever the callback received.
		throwSpecificFacebookExceptions( mFacebookRequestError );

		return mGraphUser;
	}
	
	public static void logout() 
	{
		final Session session = Session.getActiveSession();
		// If there is no active session, logout does nothing.
		if( session != null )
		{
			session.closeAndClearTokenInformation();
		}
	}

	public static void sendRequestDialog( final String toUserId, final Context context, final String content, final WebDialog.OnCompleteListener completeListener )
	{
		final Bundle params = new Bundle();
		params.putString( "message", content );
		params.putString( "to", toUserId );

		// Uses the active session as it is now; no login is attempted first.
		final WebDialog requestsDialog = new WebDialog.RequestsDialogBuilder( context, Session.getActiveSession(), params ).build();

		requestsDialog.setOnCompleteListener( completeListener );
		requestsDialog.show();
	}

	/**
	 * Only the SERVER category throws. Every other category falls through, and the method returns
	 * normally.
	 */
	public static void handleError( final FacebookRequestError facebookRequestError ) throws IOException 
	{
		switch ( facebookRequestError.getCategory() )
		{
			case SERVER:
			{
				throw new IOException( "Failed to connect to to facebook server" );			
			}
			case THROTTLING:
			case CLIENT:
			case AUTHENTICATION_REOPEN_SESSION:
			case AUTHENTICATION_RETRY:
			case PERMISSION:
			case BAD_REQUEST:
			case OTHER:
			default:
		}		
	}

	public static void login( final Context context ) throws FacebookException, FacebookOperationCanceledException, IOException
	{
		// The lock is held while the session is checked and the login screen is started. wait()
		// releases it, so the notifying thread can acquire it.
		synchronized ( LOCK_OBJECT )
		{

			final Session session = Session.getActiveSession();
			// With an open session the method returns at once, without waiting.
			if( session == null || !session.isOpened() )
			{
				final Intent intent = new Intent( context, FacebookLoginActivity.class );				
				context.startActivity( intent );
				
				try
				{
					// The wait has no timeout, so this thread stays blocked until LOCK_OBJECT is
					// notified or the thread is interrupted.
					LOCK_OBJECT.wait();
				}
				catch ( InterruptedException e )
				{
					// An interrupt keeps the thread's interrupt flag set and ends the login wait
					// with an exception.
					Thread.currentThread().interrupt();
					throw new InterruptedIOException( "Interrupted while waiting for login" );
				}
				
				// After waking, the exception stored by FacebookLoginActivity decides the outcome.
				// A null exception means login returns normally.
				throwSpecificFacebookExceptions( FacebookLoginActivity.getException() );
			}
		}
	}
	
	public static void throwSpecificFacebookExceptions( final Exception exception ) throws IOException, FacebookOperationCanceledException, FacebookException
	{
		if( exception != null )
		{
			// Authorization failures become a plain IOException with no message or cause, and
			// cancellation is rewrapped as its own type so callers can tell it apart.
			if( exception instanceof FacebookAuthorizationException )
			{
				throw new IOException(  );
			}
			else if( exception instanceof FacebookOperationCanceledException )
			{
				throw new FacebookOperationCanceledException( exception );
			}
			else
			{
				throw new FacebookException( exception );
			}
		}
	}

	public static void throwSpecificFacebookExceptions( final FacebookRequestError facebookRequestError ) throws IOException, FacebookException
	{
		if( facebookRequestError != null )
		{
			// Any non-null error throws: CLIENT becomes IOException, and every other category,
			// SERVER included, becomes FacebookException.
			switch ( facebookRequestError.getCategory() )
			{
				case CLIENT:
				{
					throw new IOException(  );
				}
				case SERVER:
				case THROTTLING:
				case AUTHENTICATION_REOPEN_SESSION:
				case AUTHENTICATION_RETRY:
				case PERMISSION:
				case BAD_REQUEST:
				case OTHER:
				default:
				{
					throw new FacebookException(  );
				}
			}
		}
	}

	public static void publishFeedDialog( final Activity context, final FacebookPost postValue )
	{
		publishFeedDialog( context, postValue, null );
	}
	
	/**
	 * Opens the feed dialog on the active session with the post's five fields. The outcome goes to
	 * the listener if one is given, otherwise to a short toast.
	 */
	public static void publishFeedDialog( final Activity context, final FacebookPost postValue, final PublishListener setionListener )
	{
		final Session activeSession = Session.getActiveSession();
		isPermissionAlreadyRequestedFor( activeSession );

		final Bundle params = new Bundle();
		
		params.putString( "name", postValue.name );
		params.putString( "caption", postValue.caption );
		params.putString( "description", postValue.description );
		params.putString( "link", postValue.link );
		params.putString( "picture", postValue.picture );

		final WebDialog.OnCompleteListener o = new WebDialog.OnCompleteListener()
		{
			@Override
			public void onComplete( final Bundle values, final FacebookException error )
			{
				// Success means error is null. A cancellation or any other error counts as
				// failure.
				boolean responseSuccessful = false;
				if ( error == null )
				{
					responseSuccessful = true;
				}
				else if ( !responseSuccessful && error instanceof FacebookOperationCanceledException )
				{
					responseSuccessful = false;
				}
				if ( setionListener != null )
				{
					if ( responseSuccessful )
					{
						setionListener.onShareSuccess();
					}
					else
					{
						setionListener.onShareFailed();
					}
				}
				else
				{
					if ( responseSuccessful )
					{
						Toast.makeText( context, R.string.share_response_success, Toast.LENGTH_SHORT ).show();
					}
					else
					{
						Toast.makeText( context, R.string.error_share_failed, Toast.LENGTH_SHORT ).show();
					}
				}
			}
		};

		// The dialog is built and shown in one step; onComplete runs once the user finishes or
		// closes it.
		new WebDialog.FeedDialogBuilder( context, activeSession, params ).setOnCompleteListener( o ).build().show();
	}

	private static boolean isPermissionAlreadyRequestedFor( final Session activeSession )
	{
		// Checks for an exact "publish_actions" entry; any other permission string does not match.
		final List<String> permissions = activeSession.getPermissions();
		for ( final String string : permissions )
		{
			if( string.compareTo( "publish_actions" ) == 0 ) 
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Callback for publishFeedDialog. Exactly one of its methods is called per dialog outcome.
	 */
	public interface PublishListener 
	{
		public void onShareSuccess();
		public void onShareFailed();
	}
}
