/*
 * Background task that fetches the Facebook user through the blocking FacebookHelper.getUser,
 * using either an activity or the activity of a fragment. Failures are logged, and null is
 * returned in their place, which the subclass then receives as the result.
 */
package com.ralrilio.manager.facebook;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.facebook.FacebookException;
import com.facebook.model.GraphUser;
import com.ralrilio.util.Logger;

import java.io.IOException;

public abstract class GetFacebookUserTask extends AsyncTask<Object, Object, GraphUser>
{
	private Activity mActivity;
	private Fragment mFragment;
	
	public GetFacebookUserTask( final Activity activity )
	{
		mActivity = activity;
	}
	
	public GetFacebookUserTask( final Fragment fragment )
	{
		mFragment = fragment;
	}

	/**
	 * Runs on the AsyncTask worker thread, which keeps getUser's login wait and network call off
	 * the UI thread.
	 */
	@Override
	protected GraphUser doInBackground( final Object... params )
	{
		try
		{
			// The activity wins when both are set. With the fragment constructor, the fragment's
			// current activity is used.
			return FacebookHelper.getUser( mActivity != null ? mActivity : mFragment.getActivity() );
		}
		catch (final FacebookException facebookException ) 
		{
			Logger.error( facebookException.getMessage() );
		}
		catch (final IOException ioException) 
		{
			// Catches IOException and its subclasses, which include the InterruptedIOException
			// thrown when the login wait is interrupted.
			Logger.error( ioException.getMessage() );
		}
		// Reached only after a caught failure, so null here means the fetch failed.
		return null;
	}
}
