package com.ralrilio.bl.facebook;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.facebook.FacebookException;
import com.facebook.model.GraphUser;
import com.ralrilio.util.TraffiLogger;

import java.io.IOException;

/**
 * Subclasses handle the result, which is null whenever the lookup failed.
 */
public abstract class GetFacebookUserTask extends AsyncTask<Void, Void, GraphUser> {
	
	private Activity mActivity;
	private Fragment mFragment;
	
	/**
	 * @param activity the activity used as context for the request
	 */	
	public GetFacebookUserTask(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * @param fragment the fragment whose activity is used as context for the request
	 */
	public GetFacebookUserTask(Fragment fragment) {
		mFragment = fragment;
	}

	@Override
	protected GraphUser doInBackground(Void... params) {
		try {
			// The activity takes precedence. With only a fragment, its current activity serves as
			// the context.
			return FacebookHelper.getUser(mActivity != null ? mActivity : mFragment.getActivity());
		} catch (FacebookException e) {
			// Errors are only logged, and the task then returns null.
			TraffiLogger.error(e.getMessage());
		} catch (IOException e) {
			TraffiLogger.error(e.getMessage());
		}
				
		return null;
	}

}
