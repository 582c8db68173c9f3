/*
 * Hosts a screen where the user places a map marker and sends a report for that position with an
 * optional description. The map fragment passes each placed position to onMarkerPlaced. That
 * method stores it and asks ReportManager for an address line, which goes into the description
 * unless the user has typed their own text. When online, sending goes through ReportManager; when
 * offline, a dialog offers a retry or storing the report locally. A report stored without error
 * shows a thank-you toast, sets Config.hasNewReport and closes the screen, while TrackingManager
 * records a session spanning the activity's lifetime plus the send and close events.
 */
package com.ralrilio.userinterface.report;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.manager.exceptionhandling.ErrorHelper;
import com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException;
import com.ralrilio.manager.report.ReportManager;
import com.ralrilio.manager.tracking.TrackingManager;
import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.userinterface.BaseActivity;
import com.ralrilio.userinterface.util.FontManager;
import com.ralrilio.util.InternetStatusHelper;

public class ReportActivity extends BaseActivity implements ReportMapFragment.IReportMapEventListener {

    /**
     * Intent extra key for the report type; onCreate reads it as an int with 1 as default, and 2
     * selects the alternative title and marker icon.
     */
    public static final String REPORT_TYPE = "REPORT_TYPE";

    private int mReportType;
    private EditText mDescription;
    private TextView mTopHint;
    private TextView mBottomHint;
    private LinearLayout mNightMode;
    private MenuItem mSendMenuItem;
    private TextWatcher mMessageTextListener;
    /* set once the user taps into or types in the description */
    private boolean mUserEnteredMessage;
    /**
     * Address text last written by setAddressOnDescription; compared with the current text to tell
     * whether the user replaced it.
     */
    private String mPreviousText;
    /**
     * Set by onBackPressed so onDestroy does not track the same close a second time.
     */
    private boolean mCloseTracked;
    /**
     * Stays at 0,0 until the map fragment places a marker; sendReport and saveReportToLocalDb use
     * whatever value is here.
     */
    private LatLng mReportPosition = new LatLng(0, 0);
    /**
     * Cleared while an online send is in flight and set again in handleReportStoredLocally;
     * onOptionsItemSelected ignores the send item while it is false.
     */
    boolean mIsSendEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before prepareActionBar, which picks the title from mReportType, and before
        // showMapFragment, whose fragment reads the type through getReportType.
        getReportTypeFromExtras();
        prepareActionBar();
        // setContentView must come before initViews, or the findViewById lookups there find no
        // views.
        setLayout();
        initViews();
        setViewStartingValues();
        setTypeFaceOnViews();
        setViewListeners();
        showMapFragment();
        // Paired with stopSession in onDestroy.
        TrackingManager.getInstance().startNewSession(this);
    }

    @Override
    protected void onDestroy() {
        // A back press has already tracked the close; other exits, such as finish after a stored
        // report, are tracked here.
        if (!mCloseTracked) {
            TrackingManager.getInstance().trackCloseReport();
        }
        TrackingManager.getInstance().stopSession();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        TrackingManager.getInstance().trackCloseReport();
        mCloseTracked = true;
        super.onBackPressed();
    }

    private void getReportTypeFromExtras() {
        mReportType = getIntent().getIntExtra(REPORT_TYPE, 1);
    }

    private void prepareActionBar() {
        prepareActionBarHomeArea(true);
        // Type 2 gets the kpm title; every other value, including the default 1, gets the traffi
        // title.
        if (mReportType == 2) {
            setActionBarTitle(getString(R.string.reports_popup_kpm));
        } else {
            setActionBarTitle(getString(R.string.reports_popup_traffi));
        }
    }

    private void setLayout() {
        setContentView(R.layout.activity_report);
    }

    private void initViews() {
        mDescription = (EditText) findViewById(R.id.report_description_input);
        mTopHint = (TextView) findViewById(R.id.report_top_hint);
        mBottomHint = (TextView) findViewById(R.id.report_bottom_hint);
        mNightMode = (LinearLayout) findViewById(R.id.report_night_mode);
    }

    private void showMapFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.report_map, new ReportMapFragment()).commit();
    }

    private void setViewStartingValues() {
        if (isInNightMode()) {
            mNightMode.setVisibility(View.VISIBLE);
        } else {
            mNightMode.setVisibility(View.GONE);
        }
    }

    private void setTypeFaceOnViews() {
        mDescription.setTypeface(FontManager.getInstance().getRobotoRegular());
        mTopHint.setTypeface(FontManager.getInstance().getRobotoRegular());
        mBottomHint.setTypeface(FontManager.getInstance().getRobotoLight());
    }

    private void setViewListeners() {
        setDescriptionClickListener();
        setDescriptionTextListener();
    }

    private void setDescriptionClickListener() {
        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap alone sets the flag, but getAndFillAddressLine still replaces the text if
                // it is empty or still equals the last address written.
                mUserEnteredMessage = true;
            }
        });
    }

    private void setDescriptionTextListener() {
        // Any non-empty change marks user input; the watcher is detached while
        // setAddressOnDescription writes the address so generated text does not set the flag.
        mMessageTextListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s)) {
                    mUserEnteredMessage = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        mDescription.addTextChangedListener(mMessageTextListener);
    }

    /**
     * Shows the progress dialog and tracks the send before checking connectivity. When offline,
     * the retry button calls sendReport again and the cancel button stores the report locally with
     * type 0; when online, sending stays disabled until handleReportStoredLocally runs.
     */
    public void sendReport() {
        showReportProgressDialog();
        TrackingManager.getInstance().trackSendReport();
        if (InternetStatusHelper.isOffLine(this)) {
            hideReportProgressDialog();
            showNoInternetConnectionAlertDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendReport();
                    TrackingManager.getInstance().trackSendReportNoInternetRetry();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveReportToLocalDb(0);
                    TrackingManager.getInstance().trackSendReportNoInternetCancel();
                }
            });
        } else {
            mIsSendEnabled = false;
            // A description equal to the default text, ignoring case, is sent as an empty string.
            String description = mDescription.getText().toString().equalsIgnoreCase(getString(R.string.reports_default_text)) ? "" : mDescription.getText().toString();
            ReportManager.getInstance().sendReport(mReportPosition, mReportType, description, new ReportManager.ReportResultCallback(this) {
                @Override
                public void onSent(int code, AbstractLoggerException e) {

                    // Only an error is reported here; the dialog and the send flag are reset
                    // through onStoredLocally.
                    if (e != null) {
                        ErrorHelper.makeError(ReportActivity.this, e);
                    }
                }

                @Override
                public void onStoredLocally(Traffi traffi, Exception e) {
                    handleReportStoredLocally(traffi, e);
                }
            });
        }
    }

    private void saveReportToLocalDb(int type) {
        // Passes the description text as it stands in the field, the given type, and -1 to
        // ReportManager.
        ReportManager.getInstance().saveReportToLocalDb(mReportPosition, type, mReportType, mDescription.getText().toString(), -1, new ReportManager.ReportResultCallback(this) {
            @Override
            public void onSent(int code, AbstractLoggerException e) {

            }

            @Override
            public void onStoredLocally(Traffi traffi, Exception e) {
                handleReportStoredLocally(traffi, e);
            }
        });
    }

    /**
     * Every call re-enables sending and hides the dialog; only a non-null Traffi with no exception
     * shows the thank-you, flags Config.hasNewReport and finishes, otherwise the user stays on the
     * screen.
     */
    private void handleReportStoredLocally(Traffi traffi, Exception e) {
        mIsSendEnabled = true;
        hideReportProgressDialog();
        if (traffi != null && e == null) {
            Toast.makeText(ReportActivity.this, getText(R.string.report_thankyou), Toast.LENGTH_LONG).show();
            Config.hasNewReport = true;
            finish();
        }
    }

    /**
     * gets the address for the report position and sets it into the {@link #mDescription}
     */
    private void getAndFillAddressLine() {
        // The address replaces the description unless the user entered a message and the current
        // text is non-empty and differs, ignoring case, from the last address written. Example:
        // with last address A, current text A is replaced, while current text B is kept.
        ReportManager.getInstance().getAddressLine(mReportPosition, new ReportManager.ReportMessageCallback(this) {
            @Override
            public void onMessage(String message) {
                if (mUserEnteredMessage) {
                    final String currentText = mDescription.getText().toString();
                    if (!TextUtils.isEmpty(currentText) && !TextUtils.isEmpty(mPreviousText) && !currentText.equalsIgnoreCase(mPreviousText)) {
                        /* do nothing */
                    } else {
                        removeMessageTextListener();
                        setAddressOnDescription(message);
                    }
                } else {
                    removeMessageTextListener();
                    setAddressOnDescription(message);
                }
                // The watcher is removed again before being re-added so it is never registered
                // twice; this also reattaches it on the branch that left the text alone.
                removeMessageTextListener();
                setDescriptionTextListener();
            }
        });
    }

    private void removeMessageTextListener() {
        if (mMessageTextListener != null) {
            mDescription.removeTextChangedListener(mMessageTextListener);
        }
    }

    private void setAddressOnDescription(String value) {
        // The flag is cleared and the text remembered before setText, so the next address callback
        // treats this text as generated, not typed.
        mUserEnteredMessage = false;
        mPreviousText = value;
        mDescription.setText(value);
    }

    @Override
    public int getReportType() {
        return mReportType;
    }

    /**
     * called from within the map fragment added in {@link ReportActivity#showMapFragment()}
     */
    @Override
    public void onMarkerPlaced(LatLng position) {
        // A null position is ignored, keeping the last position and description.
        if (position == null) {
            return;
        }
        mReportPosition = position;
        getAndFillAddressLine();
    }

    @Override
    public void onMapReady() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_report, menu);
        initMenuItems(menu);
        // The send icon follows night mode like the overlay set in setViewStartingValues.
        setMenuItemIconsBasedOnNightMode();
        return true;
    }

    private void initMenuItems(Menu menu) {
        if (menu == null) {
            return;
        }
        mSendMenuItem = menu.findItem(R.id.report_send);
    }

    private void setMenuItemIconsBasedOnNightMode() {
        if (mSendMenuItem == null) {
            return;
        }
        if (isInNightMode()) {
            mSendMenuItem.setIcon(R.drawable.send_report_night_mode);
        } else {
            mSendMenuItem.setIcon(R.drawable.send_report);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The Up button is handled like Back so the close is tracked once.
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.report_send:
                // Taps while an online send is pending are ignored; the item then falls through to
                // the superclass.
                if (mIsSendEnabled) {
                    sendReport();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
