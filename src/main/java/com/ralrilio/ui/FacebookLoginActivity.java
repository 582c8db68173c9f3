/*
 * Opens a new Facebook session for the email and user_birthday read permissions while a progress
 * dialog is shown, and hands the result to code waiting on FacebookHelper.LOCK_OBJECT. mException
 * starts as a cancellation exception. The status callback replaces it with null on success or with
 * the reported error, notifies one waiter and finishes. The woken code reads the result through
 * getException.
 */
package com.ralrilio.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.ralrilio.Config;
import com.ralrilio.bl.facebook.FacebookHelper;

import java.util.ArrayList;
import java.util.List;

public class FacebookLoginActivity extends Activity implements Session.StatusCallback {
	private UiLifecycleHelper mFacebookUILifecycleHelper;
	private ProgressDialog progressDialog;
	/**
	 * The field is static so waiting code can read it without an instance. The preset cancellation
	 * value remains if the flow ends without a callback.
	 */
	private static Exception mException;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		mException = new FacebookOperationCanceledException();
		mFacebookUILifecycleHelper = new UiLifecycleHelper(this, this);
		Session session = new Session.Builder(this).setApplicationId(Config.FACEBOOK_APP_ID).build();
		Session.setActiveSession(session);
		Session.OpenRequest openRequest = new Session.OpenRequest(this);
		openRequest.setCallback(this);
		List<String> permissions = new ArrayList<String>();
		permissions.add("email");
		permissions.add("user_birthday");
		openRequest.setPermissions(permissions);
		session.openForRead(openRequest);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		progressDialog.cancel();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mFacebookUILifecycleHelper.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// mException is set inside the lock before notify, so the woken thread sees the final
		// value. Intermediate states without an exception do nothing.
		synchronized (FacebookHelper.LOCK_OBJECT) {
			if(state.isOpened()) {
				mException = null;
				FacebookHelper.LOCK_OBJECT.notify();
				finish();
			} else if (exception != null) {
				mException = exception;
				FacebookHelper.LOCK_OBJECT.notify();
				finish();
			}
		}
	}
	
	public static Exception getException() {
		return mException;
	}
}
