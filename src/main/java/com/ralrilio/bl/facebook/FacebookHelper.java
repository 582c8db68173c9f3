package com.ralrilio.bl.facebook;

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
import com.ralrilio.bo.FacebookPost;
import com.ralrilio.ui.FacebookLoginActivity;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

/**
 * Static helper around the active Facebook session. Results of the last user request live in
 * static fields, so calls are not independent of each other.
 */
public class FacebookHelper {
	
	/**
	 * Monitor shared with the login screen. login() waits on it until it is notified.
	 */
	public static final Object LOCK_OBJECT = new Object();
	/**
	 * These three fields are written by the request callback in getUser and read after
	 * executeAndWait returns. getUser resets them on each call.
	 */
	public static GraphUser mGraphUser;
	public static FacebookRequestError mFacebookRequestError;
	public static boolean mWasTheLastRequestFromCache;

	/**
	 * Handle an error that is returned by facebook
	 * and throw a specific exception.
	 * @param pFacebookRequestError a facebook error
	 * @throws IOException
	 */
	public static void handleError(FacebookRequestError pFacebookRequestError) throws IOException {
		// Only SERVER errors throw. Every other category returns normally.
		switch (pFacebookRequestError.getCategory()){
		case SERVER:
			throw new IOException("Failed to connect to to facebook server");
		}		
	}
	

	/**
	 * Gets a user from facebook.
	 * @param context The context from which one the request is called 
	 * @return the user from Facebook
	 * @throws IOException if no connection exists
	 * @throws FacebookOperationCanceledException
	 * @throws FacebookException
	 */
	public static synchronized GraphUser getUser(final Context context) throws IOException, FacebookOperationCanceledException, FacebookException {
		// Clear the previous call's results so a stale user or error cannot leak into this one.
		mGraphUser = null;
		mFacebookRequestError = null;
		mWasTheLastRequestFromCache = false;
		
		// Blocks the calling thread while the login screen runs, so this must not be called on the
		// main thread.
		login(context);
					
		// Get the currently active session.
		Session session = Session.getActiveSession();
						
		// Create a new Request from the active session to get the user
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, Response response) {
				// Either the error or the user is stored, never both. The cache flag is updated
				// only on success.
				FacebookRequestError error = response.getError();
				if (error != null) {
					mFacebookRequestError = error;
				} else {
					mGraphUser = user;
					mWasTheLastRequestFromCache = response.getIsFromCache();
				}						
			}			
		});
			
		// Execute the request and wait for it to be fulfilled.
		request.executeAndWait();

		// Throw any errors if there were any.
		throwSpecificFacebookExceptions(mFacebookRequestError);

		// Null if the callback delivered no user and no error.
		return mGraphUser;
	}	

	/**
	 * Logs out the user at facebook.
	 */
	public static void logout() {
		// Without an active session there is nothing to close.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
	}
	
	/**
	 * Opens a dialog to send a request to a friend via facebook.
	 * @param pFacebookUserId identifier of the receiver
	 * @param pActivity the context that should be bound to the dialog
	 * @param pMessage the message of the request
	 * @param pListener listener called when the dialog completes
	 */
	public static void sendRequestDialog(String pFacebookUserId,
			Context pActivity, String pMessage, WebDialog.OnCompleteListener pListener) {
		Bundle params = new Bundle();
		params.putString("message", pMessage);
		params.putString("to", pFacebookUserId);
		// Uses whatever session is active at this moment. No login is attempted here.
		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(pActivity,
				Session.getActiveSession(), params)).build();
		
		requestsDialog.setOnCompleteListener(pListener);
		requestsDialog.show();
	}
	
	/**
	 * Requests a login if needed via the FacebookLoginActivity
	 * and blocks until the login request has finished.
	 * @param context caller context
	 * @throws FacebookException
	 * @throws FacebookOperationCanceledException the operation was canceled by the user
	 * @throws IOException if the authorization failed
	 */
	public static void login(final Context context) throws FacebookException, FacebookOperationCanceledException, IOException{
		// wait() releases the monitor while blocked, so the login screen can take it to notify.
		synchronized (LOCK_OBJECT) {
			Session activeSession = Session.getActiveSession();
			if (activeSession == null || !activeSession.isOpened()) {
				context.startActivity(new Intent(context, FacebookLoginActivity.class));
				try {
					// Returns when LOCK_OBJECT is notified or on a spurious wakeup. There is no
					// timeout.
					LOCK_OBJECT.wait();
				} catch (InterruptedException e) {
					// An interrupt keeps the thread's interrupt flag set and ends the login wait
					// with an exception.
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Interrupted while waiting for login");
				}
				
				// Throw any errors if there were any.
				throwSpecificFacebookExceptions(FacebookLoginActivity.getException());
			}
		}
	}
	/**
	 * Throws a specific exception.
	 * @param pException the exception to throw
	 * @throws IOException
	 * @throws FacebookOperationCanceledException
	 * @throws FacebookException a general facebook exception
	 */
	public static void throwSpecificFacebookExceptions(Exception pException) throws IOException, FacebookOperationCanceledException, FacebookException {
		if (pException != null) {
			// An authorization failure becomes an IOException with no cause or message. A cancel
			// is rewrapped, and anything else becomes a FacebookException.
			if (pException instanceof FacebookAuthorizationException) {
				throw new IOException();
			} else if (pException instanceof FacebookOperationCanceledException) {
				throw new FacebookOperationCanceledException(pException);
			} else {
				throw new FacebookException(pException);
			}
		}
	}	

	/**
	 * Throws a specific exception.
	 * @param pFacebookRequestError error returned by facebook in a web request
	 * @throws IOException
	 * @throws FacebookException
	 */
	public static void throwSpecificFacebookExceptions(FacebookRequestError pFacebookRequestError) throws IOException, FacebookException{
		if (pFacebookRequestError != null){
			// CLIENT errors map to IOException and every other category to FacebookException.
			// Neither carries the original message.
			switch(pFacebookRequestError.getCategory())	{
			case CLIENT:
				throw new IOException();
			default:
				throw new FacebookException();
			}
		}
	}

	/**
	 * Opens a dialog to post to the users feed
	 * @param context Context
	 * @param facebookPostBO BO with the values to set for the post
	 */
	public static void publishFeedDialog(final Activity context,
			FacebookPost facebookPostBO) {
	    Session session = Session.getActiveSession();
	    
	    // Only checks for "publish_actions"; the dialog below is shown either way.
	    boolean granted = isPermissionAlreadyRequestedFor(session);
	    
	    if(!granted){
	    	//TODO request permission from declined to requested
	    }

	        // Fields of facebookPostBO are passed unchanged as feed dialog parameters.
	        Bundle params = new Bundle();
	        params.putString("name", facebookPostBO.name);
	        params.putString("caption", facebookPostBO.caption);
	        params.putString("description", facebookPostBO.description);
	        params.putString("link", facebookPostBO.link);
	        params.putString("picture", facebookPostBO.picture);

	        WebDialog.OnCompleteListener listener = new WebDialog.OnCompleteListener() {
	            @Override
	            public void onComplete(Bundle values,
	                FacebookException error) {
	                // A toast is shown only when a post id comes back. Cancels and other errors
	                // are ignored.
	                if (error == null) {
	                	// When the story is posted, show a success message.
	                    final String postId = values.getString("post_id");
	                    if (postId != null) {
	                    	Toast.makeText(context,
	                    		2131361893,
	                    		Toast.LENGTH_SHORT).show();
	                    }
	                } else if (error instanceof FacebookOperationCanceledException) {
	                    // User clicked the "x" button
	                } 
	            }
	        };

	        WebDialog feedDialog = (
	            new WebDialog.FeedDialogBuilder(context,
	                session,
	                params))
	            .setOnCompleteListener(listener)
	            .build();
	        feedDialog.show();
	}
	
	/**
	 * Exact, case-sensitive match. session must be non-null because getPermissions is called on it
	 * directly.
	 */
	private static boolean isPermissionAlreadyRequestedFor(Session session){
	    List<String> permissions = session.getPermissions();
	    for (String string : permissions) {
			if (string.compareTo("publish_actions") == 0){
				return true;
			}
		}
	    return false;
	}	
}
