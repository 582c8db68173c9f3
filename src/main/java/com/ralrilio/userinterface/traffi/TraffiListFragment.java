/*
 * Shows the traffi and advert list and forwards user actions to the host activity, which onAttach
 * requires to implement ITraffiListEventInterface. Data is loaded by TraffiListItemUiTask in three
 * cases: onResume shows a progress bar, while new reports and location updates reload silently,
 * the latter at most every 15 seconds. Each finished task replaces mTraffisAndAdverts and calls
 * showTraffiList. That method builds the adapter once and afterwards only swaps its data. The
 * first visible row is saved in onStop and restored once, on the first successful load. Menu
 * actions and row taps reach the host only while the fragment is in the foreground.
 */
package com.ralrilio.userinterface.traffi;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.manager.exceptionhandling.ErrorHelper;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.report.INewReportEventListener;
import com.ralrilio.manager.report.ReportManager;
import com.ralrilio.manager.tracking.TrackingManager;
import com.ralrilio.manager.traffi.TraffiListItemTask;
import com.ralrilio.manager.traffi.TraffiManager;
import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.userinterface.BrowserActivity;
import com.ralrilio.userinterface.main.IMainEventInterface;
import com.ralrilio.util.AppUtils;

import java.util.ArrayList;

public class TraffiListFragment extends Fragment implements INewReportEventListener {

    /** member views */
    private View        mRootView;
    private ListView    mTraffiListView;
    private ProgressBar mProgress;

    /** actionbar **/
    private MenuItem mReportMenuItem;
    private MenuItem mSendReportViaMailMenuItem;

    /** member data */
    private ArrayList<TraffiListItemWrapper>    mTraffisAndAdverts;
    private Location                            mCurrentLocation;
    private TraffiListItemUiTask                mTraffiListItemTask;

    /** adapter data */
    private TraffiListAdapter mTraffiListAdapter;

    /** last list position */
    private boolean mLastPositionRestored;

    /** last reload **/
    private long mLastReload;


    public TraffiListFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time, so later casts in getTraffiListInterface cannot throw
        // ClassCastException.
        if (!(activity instanceof ITraffiListEventInterface)) {
            throw new IllegalStateException("Host Activity must implement " + ITraffiListEventInterface.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);

        mRootView = inflater.inflate(R.layout.fragment_traffi_list, null);

        initViews();
        setViewListeners();

        TrackingManager.getInstance().trackTraffiListPageView();

        return mRootView;
    }

    private void initViews() {
        mTraffiListView = (ListView) mRootView.findViewById(R.id.traffi_list);
        mProgress       = (ProgressBar) mRootView.findViewById(R.id.traffi_list_progress);
    }

    private void setViewListeners() {
        setTraffiSelectionListener();
    }

    private void setTraffiSelectionListener() {
        mTraffiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes mTraffisAndAdverts directly, which lines up because
                // the adapter holds this same list after every load.
                if (!isScreenInForeground() || mTraffisAndAdverts == null) {
                    return;
                }

                TraffiListItemWrapper traffiWrapper = mTraffisAndAdverts.get(position);

                // Advert rows are ignored on tap. The isTraffi check must come first, since
                // getTraffi throws for advert wrappers.
                if (traffiWrapper != null && traffiWrapper.isTraffi()) {
                    getTraffiListInterface().onShowTraffiOnMap(traffiWrapper.getTraffi());
                    TrackingManager.getInstance().trackSelectTraffi(traffiWrapper.getTraffi().title);
                }

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume and is undone in onStop.
        Config.registerForNewReports(this);
        runTraffiListItemTask(TraffiListRefreshType.PROGRESS);
    }

    private void runTraffiListItemTask(TraffiListRefreshType refreshType) {
        // A new task starts only while the screen is in the foreground and AppUtils allows
        // execution given the current task. Otherwise the call is silently dropped.
        if (isScreenInForeground() && AppUtils.canExecuteAsyncTask(mTraffiListItemTask)) {
            mTraffiListItemTask = new TraffiListItemUiTask(refreshType);
            mTraffiListItemTask.execute();
        }
    }

    private boolean isScreenInForeground() {
        // All three must hold: a host exists, the host reports itself alive, and the fragment is
        // visible.
        return (getTraffiListInterface() != null && getTraffiListInterface().isHostActivityAlive() && isVisible());
    }

    @Override
    public void onStop() {
        super.onStop();
        // unregister for reports
        Config.unregisterForNewReports(this);
        // save the last visible position in the list
        PreferencesManager.getInstance().saveTraffiListLastPosition(mTraffiListView.getFirstVisiblePosition());
    }

    private ITraffiListEventInterface getTraffiListInterface() {
        return (ITraffiListEventInterface) getActivity();
    }

    private void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
        mTraffiListView.setVisibility(View.INVISIBLE);
    }

    private void showContent() {
        mProgress.setVisibility(View.INVISIBLE);
        mTraffiListView.setVisibility(View.VISIBLE);
    }

    private void hideScreenContent() {
        mProgress.setVisibility(View.INVISIBLE);
        mTraffiListView.setVisibility(View.INVISIBLE);
    }

    public void updateCurrentLocation(Location currentLocation) {
        mCurrentLocation = currentLocation;
        if (mTraffiListAdapter != null) {
            mTraffiListAdapter.updateCurrentLocation(currentLocation);
        }

        // Each location update also tries a reload, subject to the 15 second limit below.
        reloadTraffiListForGivenTimeInterval();
    }

    private void reloadTraffiListForGivenTimeInterval() {
        // refresh the list at most every 15 seconds
        if (System.currentTimeMillis() - mLastReload > 15 * 1000) {
            TraffiManager.getInstance().clearCache(); // drop cached traffis so they are reloaded
            runTraffiListItemTask(TraffiListRefreshType.WITHOUT_PROGRESS);

            mLastReload = System.currentTimeMillis();
        }
    }

    @Override
    public void onNewReport() {
        if (mTraffiListItemTask != null) {
            // A running load is cancelled so its result cannot overwrite the list. The replacement
            // starts only if runTraffiListItemTask's checks pass.
            mTraffiListItemTask.cancel(true);
        }

        // route through the execute method, just in case multiple calls are made
        runTraffiListItemTask(TraffiListRefreshType.WITHOUT_PROGRESS);
    }

    private void showTraffiList() {
        // Lists that AppUtils rejects hide both the spinner and the list, leaving an empty screen.
        if (!AppUtils.isValidList(mTraffisAndAdverts)) {
            hideScreenContent();
            return;
        }

        if (mTraffiListAdapter == null) {

            // init a new TraffiListAdapter if it is null
            mTraffiListAdapter = new TraffiListAdapter(getActivity(), mTraffisAndAdverts, mCurrentLocation, new TraffiListAdapter.TraffiEventListener() {
                @Override
                public void onDeleteTraffi(TraffiListItemWrapper traffiWrapper) {
                    // Shows a thank-you toast or a generic error dialog depending on
                    // deleteReport's result; the list is not reloaded here.
                    if (ReportManager.getInstance().deleteReport(traffiWrapper.getTraffi())) {
                        Toast.makeText(getActivity(), getText(R.string.report_thankyou), Toast.LENGTH_LONG).show();
                    } else {
                        ErrorHelper.showGenericErrorDialog(getActivity());
                    }
                }

                @Override
                public void onOpenUrlInBrowser(String url) {
                    Intent intent = new Intent(getActivity(), BrowserActivity.class);
                    // BrowserActivity is started with the link under the extra key "URL".
                    intent.putExtra("URL", url);
                    getActivity().startActivity(intent);
                }
            });

            mTraffiListView.setAdapter(mTraffiListAdapter);

        } else {
            // otherwise update the data
            mTraffiListAdapter.updateTraffiAdverts(mTraffisAndAdverts);
            mTraffiListAdapter.notifyDataSetChanged();
        }

        // try to restore the last position (if it is valid)
        if (!mLastPositionRestored) {
            int listLastPosition = PreferencesManager.getInstance().getTraffiListLastPosition();
            if (listLastPosition >= 0 && listLastPosition < mTraffiListAdapter.getCount()) {
                mTraffiListView.requestFocusFromTouch();
                mTraffiListView.setSelection(listLastPosition);
                mTraffiListView.requestFocus();
            }

            mLastPositionRestored = true;
        }

        // show the listview
        showContent();

        applyFastScrollBasedOnListSize();
    }

    private void applyFastScrollBasedOnListSize() {
        // Fast scroll turns on at 100 rows or more: 99 rows leave it off, 100 turn it on.
        if (mTraffisAndAdverts.size() >= 100) {
            mTraffiListView.setFastScrollEnabled(true);
        } else {
            mTraffiListView.setFastScrollEnabled(false);
        }
    }

    public void scrollToTop() {
        // Does nothing before the first load, while backgrounded, or on an empty list.
        if (!isScreenInForeground() || mTraffiListView == null || mTraffiListAdapter == null || mTraffiListAdapter.getCount() <= 0) {
            return;
        }

        mTraffiListView.requestFocusFromTouch();
        mTraffiListView.setSelection(0);
        mTraffiListView.requestFocus();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first, so only this fragment's items remain after inflating.
        menu.clear();
        inflater.inflate(R.menu.menu_traffi_list, menu);

        /** init action bar items **/
        initMenuItems(menu);

        // set the icons based on night mode
        setMenuItemIconsBasedOnNightMode();

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void initMenuItems(Menu menu) {
        if (menu == null) {
            return;
        }

        mReportMenuItem             = menu.findItem(R.id.traffi_list_report);
        mSendReportViaMailMenuItem  = menu.findItem(R.id.traffi_list_send_email);

    }

    private void setMenuItemIconsBasedOnNightMode() {
        // Both items must exist, since menu_traffi_list is expected to provide them.
        if (mReportMenuItem == null || mSendReportViaMailMenuItem == null) {
            return;
        }

        if (PreferencesManager.getInstance().getNightMode()) {
            mReportMenuItem.setIcon(R.drawable.action_map_report_night_mode);
            mSendReportViaMailMenuItem.setIcon(R.drawable.action_mail_night_mode);
        } else {
            mReportMenuItem.setIcon(R.drawable.action_map_report);
            mSendReportViaMailMenuItem.setIcon(R.drawable.action_mail);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            /** report from the actionbar menu **/
            case R.id.traffi_list_report:
                if (isScreenInForeground()) {
                    getTraffiListInterface().onReportFromTraffiList();
                }
                break;

            /** sending a report via mail from actionbar menu **/
            case R.id.traffi_list_send_email:
                if (isScreenInForeground()) {
                    getTraffiListInterface().onSendReportEmail();
                }
                break;
        }

        // Both handled and unhandled items fall through to super and return its result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * PROGRESS swaps the list for a spinner until the task finishes; WITHOUT_PROGRESS keeps the
     * current list visible during the reload.
     */
    public enum TraffiListRefreshType {
        PROGRESS,
        WITHOUT_PROGRESS
    }

    public interface ITraffiListEventInterface extends IMainEventInterface {
        void onReportFromTraffiList();
        void onSendReportEmail();
        void onShowTraffiOnMap(Traffi traffi);
    }

    /**
     * Runs the shared load task and applies the result to this fragment's views on completion.
     */
    private class TraffiListItemUiTask extends TraffiListItemTask {

        private TraffiListRefreshType mTraffiRefreshType;

        public TraffiListItemUiTask(TraffiListRefreshType traffiRefreshType) {
            mTraffiRefreshType = traffiRefreshType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mTraffiRefreshType == TraffiListRefreshType.PROGRESS) {
                showProgress();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<TraffiListItemWrapper> traffisAndAdverts) {
            super.onPostExecute(traffisAndAdverts);
            // The result replaces the list even when null; showTraffiList then hides the content.
            mTraffisAndAdverts = traffisAndAdverts;
            showTraffiList();
        }
    }

}
