/*
 * Shows Traffi items near the current location in a list view borrowed from MainActivity, sorted
 * and mixed with empty advert rows. GetTraffiListTaskPublish does the loading; its onPostExecute
 * filters, measures and sorts the results, then inserts advert rows into mListArray, the list the
 * adapter displays. Two Handlers poll shared Config flags: one checks isNewReportList every
 * second, the other checks newLocation every minute. Either one starts a new load only when no
 * load task is running. onActivityCreated creates both handlers, so it must run before onResume,
 * and onDestroyView ends both polling loops.
 */
package com.ralrilio.ui;

import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.maps.GeoPoint;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.adapter.SpecialAdapterTraffi;
import com.ralrilio.bc.PreferencesConnector;
import com.ralrilio.bl.GetTraffiListTask;
import com.ralrilio.bo.Advert;
import com.ralrilio.bo.Cache;
import com.ralrilio.bo.TabStates;
import com.ralrilio.bo.Traffi;
import com.ralrilio.bo.TraffiComparator;
import com.ralrilio.util.ErrorHelper;
import com.ralrilio.util.OwnListView;
import com.ralrilio.util.TraffiHelper;
import com.ralrilio.util.TraffiLogger;

import java.util.ArrayList;
import java.util.Collections;

public class TraffiFragment extends Fragment {

	protected ViewGroup listContainer;
	protected OwnListView listView;
	private SpecialAdapterTraffi mSpecialAdapter;
	/**
	 * Shared with the adapter and changed in place, so each clear or refill must be followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<Traffi> mListArray = new ArrayList<Traffi>();
	private Handler mHandler;
	private Handler mReportSyncHandler;
	/**
	 * Every start point checks this task first, so this fragment runs at most one load at a time.
	 */
	private GetTraffiListTaskPublish mGetTraffiListTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View lv = inflater.inflate(R.layout.com_facebook_picker_image, container, false);
		// The list view is added to this container in onActivityCreated.
		listContainer = (ViewGroup) lv.findViewById(R.color.widget_traffi_count_stroke);
		((MainActivity) getActivity()).tracker.trackPageView("/Traffilist");
		return lv;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new load starts unless the task is RUNNING, that is when it is PENDING, FINISHED or
		// absent. The list is cleared first because onPostExecute appends to it.
		if (mGetTraffiListTask == null || (mGetTraffiListTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0)) {
			TraffiLogger.debug("Refreshing traffi list");
			if (mSpecialAdapter != null) {
				mListArray.clear();
				mSpecialAdapter.notifyDataSetChanged();
			}
			mGetTraffiListTask = new GetTraffiListTaskPublish();
			mGetTraffiListTask.execute();
		}

		// Removing any queued poll before posting a new one keeps one pending poll per handler,
		// even when onResume runs many times.
		mReportSyncHandler.removeMessages(0);
		mHandler.removeMessages(0);
		mReportSyncHandler.sendEmptyMessageDelayed(0, 1000);
		mHandler.sendEmptyMessageDelayed(0, 60000);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = ((MainActivity) getActivity()).getTraffiListView();
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		mSpecialAdapter = new SpecialAdapterTraffi(getActivity(), mListArray, R.layout.abc_simple_decor, new int[] { R.color.text_light_night_mode, R.color.traffi_type_hugo, R.color.actionbar_tab_traffi_count_background_night_mode, R.color.blue_traffi_night_mode, R.color.notification_button_pressed, R.color.notification_button_normal, R.color.night_mode_background });
		listView.setAdapter(mSpecialAdapter);
		listView.setFastScrollEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores clicks while the list is empty.
				if (mListArray.size() > 0) {
					((MainActivity) getActivity()).tracker.trackEvent("_trackEvent", "SelectTraffi", "Traffi:" + mListArray.get(position).title, -1);

					// GeoPoint takes microdegrees, so a latitude of 47.5 becomes 47500000.
					GeoPoint traffiGeoPoint = new GeoPoint((int) (mListArray.get(position).lat * 1E6), (int) (mListArray.get(position).lng * 1E6));
					((MainActivity) getActivity()).mShowCurrentSpeed = true;
					((MainActivity) getActivity()).navigateFragment(TabStates.MAP, traffiGeoPoint);
				}
			}
		});
		listContainer.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Messages from sendEmptyMessageDelayed have an empty data bundle, so getInt
				// returns 0 and the poll goes on. The what=1 message from onDestroyView skips the
				// re-post, which ends the loop.
				int sentInt = msg.getData().getInt("what");
				if (sentInt == 0) {
					// The flag is cleared even when a load is already running, so that location
					// change does not start a later reload.
					if (Config.currentLocation != null && Config.newLocation) {
						Config.newLocation = false;
						if (mGetTraffiListTask == null || (mGetTraffiListTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0)) {
							TraffiLogger.debug("Refreshing traffi list");
							if (mSpecialAdapter != null) {
								mListArray.clear();
								mSpecialAdapter.notifyDataSetChanged();
							}
							mGetTraffiListTask = new GetTraffiListTaskPublish();
							mGetTraffiListTask.execute();
						}
					}
					// Reschedules itself, giving a poll once a minute.
					mHandler.sendEmptyMessageDelayed(0, 60000);
				}
				return true;
			}
		});
		mReportSyncHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				int sentInt = msg.getData().getInt("what");
				if (sentInt == 0) {
					// Same pattern as the location poll, but for a new report list and rescheduled
					// every second.
					if (Config.isNewReportList) {
						Config.isNewReportList = false;
						if (mGetTraffiListTask == null || (mGetTraffiListTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0)) {
							TraffiLogger.debug("Refreshing traffi list");
							if (mSpecialAdapter != null) {
								mListArray.clear();
								mSpecialAdapter.notifyDataSetChanged();
							}
							mGetTraffiListTask = new GetTraffiListTaskPublish();
							mGetTraffiListTask.execute();
						}
					}
					mReportSyncHandler.sendEmptyMessageDelayed(0, 1000);
				}
				return true;
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Both handlers get a what=1 message, which stops their loops after the queued polls are
		// removed.
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putInt("what", 1);
		msg.setData(b);
		Message msgSync = new Message();
		Bundle bSync = new Bundle();
		bSync.putInt("what", 1);
		msgSync.setData(bSync);
		if (mHandler != null) {
			mHandler.removeMessages(0);
			mHandler.sendMessage(msg);
		}
		if (mReportSyncHandler != null) {
			mReportSyncHandler.removeMessages(0);
			mReportSyncHandler.sendMessage(msgSync);
		}
		unbindDrawables(listContainer);
		System.gc();
	}

	/**
	 * Walks the tree, detaching background drawables and removing children. AdapterView is skipped
	 * because its removeAllViews throws UnsupportedOperationException.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	private class GetTraffiListTaskPublish extends GetTraffiListTask {
		@Override
		protected void onPostExecute(ArrayList<Traffi> result) {
			// ex is set by the parent task; on error the list stays as onResume or the handler
			// left it.
			if (isExceptionExist()) {
				ErrorHelper.makeError((MainActivity) getActivity(), ex);
			} else if (result != null && result.size() > 0) {
				// Called once before the loop so the isTraffiInTime checks below can use it.
				TraffiHelper.setTimesForHelper();
				for (Traffi listItem : result) {
					// After cancellation the remaining items are skipped, but sorting and the
					// adapter update still run.
					if (!isCancelled()) {
						// Items with a latitude or longitude of exactly 0 are dropped.
						if (listItem.lat != 0 && listItem.lng != 0) {
							if (TraffiHelper.isTraffiInTime(listItem)) {
								// Without a known location no item is added, so the list stays
								// empty.
								if (Config.currentLocation != null) {
									Location traffiLocation = new Location("");
									traffiLocation.setLatitude(listItem.lat);
									traffiLocation.setLongitude(listItem.lng);
									float distance = Config.currentLocation.distanceTo(traffiLocation);
									// A zero distance leaves the item's previous distance value
									// unchanged.
									if (distance > 0) {
										listItem.distance = distance;
									}
									mListArray.add(listItem);
								}
							}
						}
					}
				}
				Collections.sort(mListArray, new TraffiComparator());
				ArrayList<Advert> advertsList = new ArrayList<Advert>();
				// Keeps the first advert for each row number, so two adverts never claim the same
				// row.
				if (Cache.mAdvertsTypeTraffi != null && Cache.mAdvertsTypeTraffi.size() > 0 && !PreferencesConnector.getInstance().getAdvertOffed()) {
					for (Advert advRow : Cache.mAdvertsTypeTraffi) {
						boolean isAdded = false;
						for (Advert advert : advertsList) {
							if (advert.row == advRow.row) {
								isAdded = true;
								break;
							}
						}
						if (!isAdded) {
							advertsList.add(advRow);
						}
					}
				}
				if (advertsList.size() > 0) {
					TraffiLogger.debug("Inserting adverts...");
					ArrayList<Traffi> finalList = new ArrayList<Traffi>();
					// Example: adverts at rows 0 and 3 with 4 Traffis give size 6 and the order A,
					// T0, T1, A, T2, T3. A row at or beyond size is never reached.
					int size = mListArray.size() + advertsList.size();
					TraffiLogger.debug("Traffis size: " + mListArray.size());
					TraffiLogger.debug("Traffi banners size: " + advertsList.size());
					int traffiindex = 0;
					for (int i = 0; i < size; i++) {
						boolean isAdvert = false;
						for (Advert advert : advertsList) {
							if (advert.row == i) {
								isAdvert = true;
								break;
							}
						}
						if (isAdvert) {
							Traffi advertRow = new Traffi();
							advertRow.isAdvertRow = true;
							TraffiLogger.debug("Insert Advert to position " + i);
							finalList.add(advertRow);
						} else {
							TraffiLogger.debug("Insert Traffi to position " + i);
							// The guard covers the extra loop turns left by unreached advert rows,
							// so no index goes past the end.
							if (traffiindex < mListArray.size()) {
								finalList.add(mListArray.get(traffiindex));
								traffiindex++;
							}
						}
					}
					// Refilled in place because the adapter holds this same list object.
					mListArray.clear();
					mListArray.addAll(finalList);
				}
				mSpecialAdapter.notifyDataSetChanged();
			} else {
				TraffiLogger.debug("GetTraffiListTask null or empty list");
			}
		}
	}
}
