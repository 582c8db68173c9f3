/*
 * Shows a dialog-style activity for a traffi notification, turning the screen on and drawing over
 * the lock screen. onCreate reads the extras first, then prepares the window, inflates the layout
 * and fills the icon, address and message from those extras. Tapping the map button dismisses the
 * keyguard, waits 250 ms, hands the extra list of traffis within reporting distance to
 * TraffiManager, opens MainActivity and finishes. Without a tap the activity closes itself after
 * 7.5 seconds. A tracking session is started in onCreate and stopped in onDestroy.
 */
package com.ralrilio.userinterface.traffi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilio.R;
import com.ralrilio.manager.notification.NotificationTextHelper;
import com.ralrilio.manager.tracking.TrackingManager;
import com.ralrilio.manager.traffi.TraffiManager;
import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.userinterface.BaseActivity;
import com.ralrilio.userinterface.main.MainActivity;
import com.ralrilio.util.Logger;

import java.util.ArrayList;

public class NotificationDialogActivity extends BaseActivity {

    /**
     * Intent extra keys; the sender must use these exact strings, since each is read back with the
     * same constant.
     */
    public static final String EXTRA_KEY_NOTIFICATION_MORE_TRAFFI_IN_REGION             = "NOTIFICATION_MORE_TRAFFI_IN_REGION";
    public static final String EXTRA_KEY_NOTIFICATION_IS_3KM                            = "NOTIFICATION_IS_3KM";
    public static final String EXTRA_KEY_NOTIFICATION_DETECTED_TRAFFI                   = "NOTIFICATION_DETECTED_TRAFFI";
    public static final String EXTRA_KEY_NOTIFICATION_TRAFFIS_WITHIN_REPORTING_DISTANCE = "NOTIFICATION_TRAFFIS_WITHIN_REPORTING_DISTANCE";

    private boolean mMoreTraffiInRegion;
    private boolean mIs3Km;
    private Traffi  mDetectedTraffi;

    /** Layout views */
    private ImageView mTraffiIcon;
    private TextView  mMessage;
    private TextView  mAddress;
    private Button    mShowOnMap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with stopSession in onDestroy, so the session spans the activity's lifetime.
        TrackingManager.getInstance().startNewSession(this);

        // Must run before setViewStartingValues, which reads the three fields filled here.
        getDataFromExtras();

        // Comes before setLayout because Android throws if a window feature such as
        // FEATURE_NO_TITLE is requested after content has been set.
        prepareWindow();
        setLayout();

        initViews();
        setViewStartingValues();
        setViewListeners();

        finishDelayedIfNoInteraction();

    }

    private void getDataFromExtras() {
        mMoreTraffiInRegion = getIntent().getBooleanExtra(EXTRA_KEY_NOTIFICATION_MORE_TRAFFI_IN_REGION, false);
        mIs3Km              = getIntent().getBooleanExtra(EXTRA_KEY_NOTIFICATION_IS_3KM, false);

        // A wrong-typed extra is logged and treated as absent, so the dialog falls back to the
        // generic icon instead of crashing.
        try {
            mDetectedTraffi = (Traffi) getIntent().getSerializableExtra(EXTRA_KEY_NOTIFICATION_DETECTED_TRAFFI);
        } catch (ClassCastException e) {
            Logger.error(e.getMessage());
            mDetectedTraffi = null;
        }
    }

    private void prepareWindow() {
        // no title bar
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // turn the screen on and show the window over keyguard
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    private void setLayout() {
        setContentView(R.layout.activity_notification_dialog);

    }

    private void initViews() {
        mTraffiIcon = (ImageView) findViewById(R.id.notification_dialog_traffi_icon);
        mMessage    = (TextView) findViewById(R.id.notification_dialog_message);
        mAddress    = (TextView) findViewById(R.id.notification_dialog_address);
        mShowOnMap  = (Button) findViewById(R.id.notification_dialog_show_on_map);

    }

    private void setViewStartingValues() {
        if (!isActivityAlive() || mMessage == null) {
            return;
        }

        // With the more-in-region flag set, even a given traffi gets the generic icon, and the
        // address view keeps its layout default. The address is shown only for a non-empty descr.
        if (mDetectedTraffi != null && !mMoreTraffiInRegion) { // only if a Traffi is given and only one Traffi
            mTraffiIcon.setImageResource(mDetectedTraffi.getIconResourceId());
            if (!TextUtils.isEmpty(mDetectedTraffi.descr)) {
                mAddress.setText(mDetectedTraffi.descr);
                mAddress.setVisibility(View.VISIBLE);

            }
        } else {
            mTraffiIcon.setImageResource(R.drawable.traffi_type_user_report);
        }

        // The message is built from all three values in both branches; mDetectedTraffi may be null
        // here.
        mMessage.setText(NotificationTextHelper.getNotificationDialogMessage(mMoreTraffiInRegion, mIs3Km, mDetectedTraffi));

    }

    private void setViewListeners() {
        setShowOnMapListener();
    }

    private void setShowOnMapListener() {
        mShowOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Added only on tap, so the keyguard stays in place while the dialog is merely
                // shown over it.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

                // Wait a quarter second before navigating to the map
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TrackingManager.getInstance().trackOpenNotificationPopup();

                        // open the MainActivity when user decides to do so
                        Intent launchMainActivityIntent = new Intent(NotificationDialogActivity.this, MainActivity.class);

                        // The list is handed over before startActivity. A missing extra passes
                        // null.
                        TraffiManager.getInstance().setTraffisFromNotification(getTraffisWithinReportingDistanceFromExtras());

                        startActivity(launchMainActivityIntent);

                        // close this activity
                        finish();
                    }
                }, 250);
            }
        });
    }

    private ArrayList<Traffi> getTraffisWithinReportingDistanceFromExtras() {
        // Unchecked cast of the serializable extra; getSerializableExtra returns null when the key
        // is absent.
        return (ArrayList<Traffi>) getIntent().getSerializableExtra(EXTRA_KEY_NOTIFICATION_TRAFFIS_WITHIN_REPORTING_DISTANCE);
    }

    private void finishDelayedIfNoInteraction() {
        // The 7500 ms timer is posted once and is not removed by a tap. finish is called only if
        // isActivityAlive still reports true.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isActivityAlive()) {
                    finish();
                }
            }
        }, 7500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the session opened in onCreate.
        TrackingManager.getInstance().stopSession();
    }

}
