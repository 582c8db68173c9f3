/*
 * Shows a browsable list of points of interest grouped into categories, loading each level with
 * background tasks and restoring the last seen category, cumulative mode and scroll position from
 * preferences. The host activity must implement IPoiListEventListener and receives title updates
 * plus the navigate, map, call, web, email and share events. onResume starts either the cumulative
 * or the plain list task, and each task's onPostExecute stores its result in mPoiListItems, then
 * showPoiList binds or updates the adapter. backPressed either leaves cumulative mode or loads the
 * parent category, whose task then reruns the list task. The task fields keep the last started
 * instance so a new run of a kind starts only after the previous one has finished or been
 * cancelled.
 */
package com.ralrilio.userinterface.poi;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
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

import com.ralrilio.R;
import com.ralrilio.manager.poi.CumulativePoiListItemTask;
import com.ralrilio.manager.poi.PoiListItemTask;
import com.ralrilio.manager.poi.PoiManager;
import com.ralrilio.manager.poi.PoiParentCategoryTask;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.tracking.TrackingManager;
import com.ralrilio.model.poi.Poi;
import com.ralrilio.model.poi.PoiCategory;
import com.ralrilio.userinterface.main.IMainEventInterface;
import com.ralrilio.userinterface.util.AnimationHelper;
import com.ralrilio.util.Logger;

import java.util.ArrayList;

public class PoiListFragment extends Fragment {

    /**
     * Last started task of each kind; canRunTask checks these so two runs of the same kind never
     * overlap.
     */
    private CumulativePoiListItemUiTask mCumulativePoiListItemTask;
    private PoiParentCategoryIdUiTask mPoiParentCategoryIdTask;
    private PoiListItemUiTask mPoiListItemTask;

    private View mRootView;
    private ProgressBar mProgress;
    private ListView mPoiListView;
    private PoiListAdapter mPoiListAdapter;

    private MenuItem mSendBusinessEmailMenuItem;
    private MenuItem mShareMenuItem;

    /**
     * Latest location from updateCurrentLocation; it reaches the adapter only if the adapter
     * already exists.
     */
    private Location mCurrentLocation;
    /**
     * Result of the last list task; showPoiList treats null as an empty, hidden list.
     */
    private ArrayList<PoiListItemWrapper> mPoiListItems;
    /**
     * Category being shown; null or id 0 counts as the top level.
     */
    private PoiCategory mCurrentCategory;

    /**
     * True while the cumulative view of mCurrentCategory is shown; persisted so onResume reruns
     * the same kind of task.
     */
    private boolean mShowsCumulative;

    /**
     * Set after the first non-null list result so the saved scroll position is applied once per
     * fragment instance, not on every reload.
     */
    private boolean mLastPositionRestored;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time because getPoiListEventInterface casts getActivity() to the
        // listener without checking.
        if (!(activity instanceof IPoiListEventListener)) {
            throw new IllegalStateException("Host Activity must implement " + IPoiListEventListener.class);
        }
    }

    /**
     * Before the first list result there is no adapter, so only the field is updated.
     */
    public void updateCurrentLocation(Location location) {
        mCurrentLocation = location;

        if (mPoiListAdapter != null) {
            mPoiListAdapter.updateCurrentLocation(location);
        }
    }

    public String getCurrentCategoryName() {
        // Null or id 0 is the top level and shows the generic tab title; any other category shows
        // its own name.
        if (mCurrentCategory == null || mCurrentCategory.getId() == 0) {
            return getString(R.string.tab_poi);
        } else {
            return mCurrentCategory.getCategoryName();
        }
    }

    public boolean isCurrentlyOnTopCategory() {
        if (mCurrentCategory == null || mCurrentCategory.getId() == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setInitialCategory();
    }

    private void setInitialCategory() {
        // A stored value of -1 in either id means nothing usable was saved, so the top category is
        // used; otherwise the category is rebuilt from the stored id, parent id and name. The
        // cumulative flag is restored in both cases.
        int categoryId = PreferencesManager.getInstance().getLastSeenCategoryId();
        int categoryParentId = PreferencesManager.getInstance().getLastSeenCategoryParentId();
        String categoryName = PreferencesManager.getInstance().getLastSeenCategoryName();
        mShowsCumulative = PreferencesManager.getInstance().getLastSeenCategoryAsCumulative();

        if (categoryId == -1 || categoryParentId == -1) {
            mCurrentCategory = PoiManager.CATEGORY_TOP;
        } else {
            mCurrentCategory = new PoiCategory();

            mCurrentCategory.setId(categoryId);
            mCurrentCategory.setParentId(categoryParentId);
            mCurrentCategory.setCategoryName(categoryName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        mRootView = inflater.inflate(R.layout.fragment_poi_list, null);

        initViews();
        setViewListeners();

        // TRACK SCREEN HIT
        TrackingManager.getInstance().trackPoiListPageView();

        return mRootView;
    }

    private void initViews() {
        mPoiListView = (ListView) mRootView.findViewById(R.id.poi_list);
        mProgress = (ProgressBar) mRootView.findViewById(R.id.poi_progress);
    }

    private void setViewListeners() {
        setPoiItemSelectionListener();
    }

    private void setPoiItemSelectionListener() {
        mPoiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                // The click position indexes mPoiListItems directly, so the adapter must show
                // items in the same order as that list.
                PoiListItemWrapper selectedPoiListItem = mPoiListItems.get(position);

                // Checked in order cumulative, category, poi; an advert row matches none and the
                // click does nothing.
                if (selectedPoiListItem.isShowsCumulative()) {
                    // The tracked name is the category being left, since mCurrentCategory changes
                    // only later in handleCategoryItemSelection.
                    TrackingManager.getInstance().trackSelectCumulativePoiList(mCurrentCategory.getCategoryName());
                    mPoiListAdapter.clearExpandedListItem();
                    handleCumulativeSelection();
                } else if (selectedPoiListItem.isPoiCategory()) {
                    TrackingManager.getInstance().trackSelectPoiCategory(mCurrentCategory.getCategoryName());
                    mPoiListAdapter.clearExpandedListItem();
                    handleCategoryItemSelection(selectedPoiListItem);
                } else if (selectedPoiListItem.isPoi()) {
                    mPoiListAdapter.onItemClickAtPosition(position);
                }
            }
        });
    }

    /**
     * mShowsCumulative becomes true only when the result arrives while the screen is in the
     * foreground, not here.
     */
    private void handleCumulativeSelection() {
        runCumulativePoiListTask();
        mPoiListView.setSelection(0);
    }

    private void runCumulativePoiListTask() {
        // When not visible or an earlier cumulative task is still pending or running, the request
        // is dropped without retry.
        if (isScreenInForeground() && canRunTask(mCumulativePoiListItemTask)) {
            mCumulativePoiListItemTask = new CumulativePoiListItemUiTask();
            mCumulativePoiListItemTask.execute();
            Logger.debug("Starting cumulative poi list item task.");
        }
    }

    /**
     * Switches to the tapped category, persists it with the scroll position reset, then reloads.
     */
    private void handleCategoryItemSelection(PoiListItemWrapper selectedPoiListItem) {
        mCurrentCategory = selectedPoiListItem.getPoiCategory();

        // STORE LAST SEEN CATEGORY
        saveLastSeenCategory();

        runPoiListTask();
        mPoiListView.setSelection(0);
    }

    private void saveLastSeenCategory() {
        PreferencesManager.getInstance().saveLastSeenCategoryId(mCurrentCategory.getId());
        PreferencesManager.getInstance().saveLastSeenCategoryParentId(mCurrentCategory.getParentId());
        PreferencesManager.getInstance().saveLastSeenCategoryName(mCurrentCategory.getCategoryName());
        // Reset so a later restore does not apply the previous category's scroll offset to the new
        // list.
        PreferencesManager.getInstance().savePoiListLastPosition(0);
    }

    public void backPressed() {
        // From the cumulative view, back returns to the plain list of the same category; otherwise
        // the parent category is loaded and its task reloads the list.
        if (mShowsCumulative) {
            mShowsCumulative = false;
            PreferencesManager.getInstance().saveLastSeenCategoryAsCumulative(mShowsCumulative);
            runPoiListTask();
        } else {
            runPoiParentCategoryIdTask();
        }
    }

    private void runPoiParentCategoryIdTask() {
        if (isScreenInForeground() && canRunTask(mPoiParentCategoryIdTask)) {
            mPoiParentCategoryIdTask = new PoiParentCategoryIdUiTask();
            mPoiParentCategoryIdTask.execute();
            Logger.debug("Starting poi parent category id task.");
        }
    }

    public void scrollToTop() {
        // Views exist only after onCreateView and the adapter only after the first list result, so
        // both are checked before scrolling.
        if (isScreenInForeground() && mPoiListView != null && mPoiListAdapter != null && mPoiListAdapter.getCount() > 0) {
            // Taking focus from touch mode before setSelection lets the jump apply to the list.
            mPoiListView.requestFocusFromTouch();
            mPoiListView.setSelection(0);
            mPoiListView.requestFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // REFRESH LIST WHEN COMING BACK TO POI LIST
        if (mShowsCumulative) {
            runCumulativePoiListTask();
        } else {
            runPoiListTask();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved on every stop; showPoiList reads it back only once per instance.
        PreferencesManager.getInstance().savePoiListLastPosition(mPoiListView.getFirstVisiblePosition());
    }

    private void runPoiListTask() {
        if (isScreenInForeground() && canRunTask(mPoiListItemTask)) {
            mPoiListItemTask = new PoiListItemUiTask();
            mPoiListItemTask.execute();
            Logger.debug("Starting poi list item task.");
        }
    }

    private boolean isScreenInForeground() {
        // Requires a host, a host that reports itself alive, and a visible fragment; every task
        // start and UI update here goes through this check.
        return getPoiListEventInterface() != null && getPoiListEventInterface().isHostActivityAlive() && isVisible();
    }

    private boolean canRunTask(AsyncTask task) {
        // Only a PENDING or RUNNING task blocks a new run; for example a second onResume while
        // PoiListItemUiTask is RUNNING does nothing.
        return task == null || task.getStatus() == AsyncTask.Status.FINISHED || task.isCancelled();
    }

    private void showProgress() {
        // SHOW PROGRESS WHILE TASK RUNS
        mPoiListView.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.VISIBLE);
    }

    private void showContent() {
        mProgress.setVisibility(View.INVISIBLE);
        // The list comes back with a 400 ms fade instead of showing at once.
        AnimationHelper.fadeIn(mPoiListView, 400);
    }

    private void hideScreenContent() {
        mPoiListView.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.INVISIBLE);
    }

    private void showPoiList() {
        // CHECK IF A POI WAS SELECTED TO BE SHOWN ON MAP
        Poi selectedPoi = PoiManager.getInstance().getSelectedPoiToShowOnMap();

        // IF POI IS SELECTED, START MAP WITH SELECTED POI
        if (selectedPoi != null) {
            getPoiListEventInterface().onShowPoiOnMapUnderPoiList(selectedPoi);
        } else {
            // A null result leaves both list and progress hidden. The new empty adapter is set
            // on the list view.
            if (mPoiListItems == null) {
                mPoiListAdapter = new PoiListAdapter(getActivity(), new ArrayList<PoiListItemWrapper>(), null);
                mPoiListView.setAdapter(mPoiListAdapter);
                setPoiActionEventListener();
                hideScreenContent();
            } else {
                // The first non-null result creates the adapter and its action listener; later
                // results reuse the same adapter.
                if (mPoiListAdapter == null) {
                    mPoiListAdapter = new PoiListAdapter(getActivity(), mPoiListItems, null);
                    mPoiListView.setAdapter(mPoiListAdapter);
                    setPoiActionEventListener();
                } else {
                    mPoiListAdapter.updatePoiListItems(mPoiListItems);
                    mPoiListAdapter.notifyDataSetChanged();
                }

                if (!mLastPositionRestored) {
                    int lastPoiListPosition = PreferencesManager.getInstance().getPoiListLastPosition();

                    // An out-of-range position is skipped but still counts as restored; for
                    // example a saved 25 with 10 items leaves the list at the top.
                    if (lastPoiListPosition >= 0 && lastPoiListPosition < mPoiListAdapter.getCount()) {
                        mPoiListView.requestFocusFromTouch();
                        mPoiListView.setSelection(lastPoiListPosition);
                        mPoiListView.requestFocus();
                    }

                    mLastPositionRestored = true;
                }

                applyFastScrollBasedOnListSize();
            }
        }
    }

    private void applyFastScrollBasedOnListSize() {
        // 100 or more items enable fast scroll and 99 disables it; only reached with a non-null
        // list.
        if (mPoiListItems.size() >= 100) {
            mPoiListView.setFastScrollEnabled(true);
        } else {
            mPoiListView.setFastScrollEnabled(false);
        }
    }

    private void setPoiActionEventListener() {
        // Each action reaches the host only while in the foreground, so events after the host is
        // gone are dropped.
        mPoiListAdapter.setPoiActionEventListener(new PoiListAdapter.IPoiActionEventListener() {

            @Override
            public void onNavigateToPoi(Poi poi) {
                if (isScreenInForeground()) {
                    getPoiListEventInterface().onNavigateToPoiFromPoiList(poi);
                }
            }

            @Override
            public void onShowPoiOnMap(Poi poi) {
                if (isScreenInForeground()) {
                    getPoiListEventInterface().onShowPoiOnMapUnderPoiList(poi);
                }
            }

            @Override
            public void onCallPoi(Poi poi) {
                if (isScreenInForeground()) {
                    getPoiListEventInterface().onCallPoiFromPoiList(poi);
                }
            }

            @Override
            public void onOpenPoiWebPage(Poi poi) {
                if (isScreenInForeground()) {
                    getPoiListEventInterface().onOpenPoiWebPageFromPoiList(poi);
                }
            }
        });
    }

    private void showPoiCategoryTitle() {
        // The back button is requested for any category other than the top level.
        if (isCurrentlyOnTopCategory()) {
            getPoiListEventInterface().onUpdateScreenTitleFromPoiList(getCurrentCategoryName(), false);
        } else {
            getPoiListEventInterface().onUpdateScreenTitleFromPoiList(getCurrentCategoryName(), true);
        }
    }

    private IPoiListEventListener getPoiListEventInterface() {
        return (IPoiListEventListener) getActivity();
    }

    /**
     * Loads the parent of the current category; the parent id is read from mCurrentCategory when
     * the task is constructed.
     */
    private class PoiParentCategoryIdUiTask extends PoiParentCategoryTask {

        public PoiParentCategoryIdUiTask() {
            super(mCurrentCategory.getParentId());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress();
        }

        @Override
        protected void onPostExecute(PoiCategory parentCategory) {
            super.onPostExecute(parentCategory);

            // The parent is stored and persisted even when not in the foreground, so the next
            // onResume loads the parent's list.
            mCurrentCategory = parentCategory;

            // STORE LAST SEEN CATEGORY
            saveLastSeenCategory();

            // SHOW CATEGORY LIST
            if (isScreenInForeground()) {
                mPoiListView.setSelection(0);
                runPoiListTask();
            }
        }
    }

    /**
     * Unlike the other two tasks, this one shows the progress bar when constructed rather than in
     * onPreExecute.
     */
    private class CumulativePoiListItemUiTask extends CumulativePoiListItemTask {

        public CumulativePoiListItemUiTask() {
            super(mCurrentCategory);

            showProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ArrayList<PoiListItemWrapper> result) {
            super.onPostExecute(result);

            // Stored even off screen; onResume starts a new load anyway.
            mPoiListItems = result;

            if (isScreenInForeground()) {
                showPoiCategoryTitle();
                showPoiList();
                showContent();

                // Cumulative mode is recorded and persisted only after its result was shown in the
                // foreground.
                mShowsCumulative = true;
                PreferencesManager.getInstance().saveLastSeenCategoryAsCumulative(mShowsCumulative);
            }
        }
    }

    /**
     * Loads the plain list for the category current at construction time.
     */
    private class PoiListItemUiTask extends PoiListItemTask {

        public PoiListItemUiTask() {
            super(mCurrentCategory);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress();
        }

        @Override
        protected void onPostExecute(ArrayList<PoiListItemWrapper> result) {
            super.onPostExecute(result);

            // Stored even off screen; showPoiList runs only when in the foreground.
            mPoiListItems = result;

            if (isScreenInForeground()) {
                showPoiCategoryTitle();
                showPoiList();
                showContent();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so items already in this menu are not kept alongside the inflated ones.
        menu.clear();

        // INFLATE MENU RESOURCE
        inflater.inflate(R.menu.menu_poi_list, menu);

        initMenuItems(menu);

        setMenuItemIconsBasedOnNightMode();

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void initMenuItems(Menu menu) {
        if (menu == null) {
            return;
        }

        mSendBusinessEmailMenuItem = menu.findItem(R.id.poi_list_send_email);
        mShareMenuItem = menu.findItem(R.id.poi_list_share);
    }

    private void setMenuItemIconsBasedOnNightMode() {
        // Icons are set only when both items exist in the inflated menu.
        if (mShareMenuItem == null || mSendBusinessEmailMenuItem == null) {
            return;
        }

        // SHOW DIFFERENT ICON IN ACTIONBAR IF DAY OR NIGHT MODE IS SELECTED
        if (PreferencesManager.getInstance().getNightMode()) {
            mShareMenuItem.setIcon(R.drawable.action_share_night_mode);
            mSendBusinessEmailMenuItem.setIcon(R.drawable.action_mail_night_mode);
        } else {
            mShareMenuItem.setIcon(R.drawable.action_share);
            mSendBusinessEmailMenuItem.setIcon(R.drawable.action_mail);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both handled cases still fall through to the superclass call for the return value.
        switch (item.getItemId()) {
            case R.id.poi_list_send_email:
                getPoiListEventInterface().onSendBusinessOpportunityEmailUnderPoiList();
                break;
            case R.id.poi_list_share:
                getPoiListEventInterface().onShareUnderPoiList();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Extends IMainEventInterface, which supplies isHostActivityAlive used by
     * isScreenInForeground.
     */
    public interface IPoiListEventListener extends IMainEventInterface {

        void onUpdateScreenTitleFromPoiList(String poiCategoryName, boolean showBackButton);

        void onNavigateToPoiFromPoiList(Poi poi);

        void onShowPoiOnMapUnderPoiList(Poi poi);

        void onSendBusinessOpportunityEmailUnderPoiList();

        void onShareUnderPoiList();

        void onCallPoiFromPoiList(Poi poi);

        void onOpenPoiWebPageFromPoiList(Poi poi);
    }

}
