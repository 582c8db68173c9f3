/*
 * Opens a Facebook read session asking for email and user_birthday as soon as the activity is
 * created, showing a progress dialog meanwhile. It reports the outcome to code waiting on
 * FacebookHelper.LOCK_OBJECT. The result is kept in the static mException: it starts as a
 * cancellation, becomes null once the session opens, or holds the session's error. Each outcome
 * notifies one waiter and finishes the activity, and the waiter then reads getException.
 */
package com.ralrilio.userinterface.facebook;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.facebook.FacebookHelper;
import com.ralrilio.userinterface.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class FacebookLoginActivity extends BaseActivity implements Session.StatusCallback {

    private static Exception mException;
    private UiLifecycleHelper mFacebookUILifecycleHelper;
    private ProgressDialog progressDialog;

    // ================================== Base Activity flow
    // ======================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(this);
        progressDialog.show();

        // Preset so that, until the callback reports, getException returns a cancelled login
        // rather than an earlier attempt's result.
        mException = new FacebookOperationCanceledException();
        mFacebookUILifecycleHelper = new UiLifecycleHelper(this, this);
        Session session = new Session.Builder(this)
                .setApplicationId(RalriLio.string(R.string.config_facebbok_app_id))
                .build();
        Session.setActiveSession(session);
        Session.OpenRequest openRequest = new Session.OpenRequest(this);
        openRequest.setCallback(this);

        List<String> permissionList = new ArrayList<String>();
        permissionList.add("email");
        permissionList.add("user_birthday");
        openRequest.setPermissions(permissionList);

        session.openForRead(openRequest);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelled on stop, which also covers the finish() calls made from the callback.
        progressDialog.cancel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded to the helper so the Facebook SDK can complete the login flow started by
        // openForRead.
        mFacebookUILifecycleHelper.onActivityResult(requestCode, resultCode, data);
    }

    // ================================== Callbacks
    // ========================================================

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        // notify must be called while holding the lock's monitor, or it throws
        // IllegalMonitorStateException; mException is written inside the same block. States that
        // are not open and carry no exception are ignored.
        synchronized (FacebookHelper.LOCK_OBJECT) {
            if (state.isOpened()) {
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

    // ============================= Public API
    // ============================

    public static Exception getException() {
        return mException;
    }
}
