/*
 * Shows one POI category as a list, filling an ArrayList that backs SpecialAdapterPoiItem and a
 * list view obtained from MainActivity. onResume starts a list load for the activity's current or
 * parent category, together with a category-meta load. When the list load finishes, doTasks starts
 * a parent-category load. That load's result sets the parent id and title, sorts the rows, may
 * prepend a cumulative row, and splices in adverts. Clicking the cumulative row replaces the rows
 * with the cumulative list for cumulativeID. Category ids, back-press and header-click flags live
 * on MainActivity and in static fields, so the activity and these tasks read and write the same
 * state.
 */
package com.ralrilio.ui;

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

import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.adapter.SpecialAdapterPoiItem;
import com.ralrilio.bc.PreferencesConnector;
import com.ralrilio.bl.GetCumulativePoiListTask;
import com.ralrilio.bl.GetPoiCategoryMetas;
import com.ralrilio.bl.GetPoiListTask;
import com.ralrilio.bl.GetPoiParentCategory;
import com.ralrilio.bo.Advert;
import com.ralrilio.bo.Cache;
import com.ralrilio.bo.Poi;
import com.ralrilio.bo.PoiCategory;
import com.ralrilio.bo.PoiCategoryMeta;
import com.ralrilio.bo.PoiItem;
import com.ralrilio.bo.PoiItemComparator;
import com.ralrilio.util.ErrorHelper;
import com.ralrilio.util.OwnListView;
import com.ralrilio.util.TraffiLogger;

import java.util.ArrayList;
import java.util.Collections;

public class POIListFragment extends Fragment {
	/**
	 * Backing list shared with the adapter by reference; the shown code only adds, clears or
	 * refills it in place and then calls notifyDataSetChanged, and never assigns a new list to
	 * this field.
	 */
	private ArrayList<PoiItem> mListArray = new ArrayList<PoiItem>();

	protected ViewGroup listContainer;
	protected OwnListView listView;

	/**
	 * Static, so it outlives this fragment instance; when true, the next onResume reloads the
	 * cumulative list instead of the category list and resets it to false.
	 */
	public static boolean loadBackCumulative = false;
	/**
	 * Set from the category-meta result; when true, the parent-category result prepends a
	 * cumulative row to the list.
	 */
	public static boolean hasCumulativeHeader = false;
	public static String cumulativeHeaderText;
	/**
	 * Category id that the cumulative row loads and that adverts are matched against; onResume
	 * sets it to the listed category, but only when it starts a new meta task.
	 */
	public static int cumulativeID;

	private LoadPoiListTaskPublish mGetPoiListTask;
	private GetCumulativePoiListTaskPublish mGetCumulativePoiListTask;
	private PoiCategoryMetaTaskPublish mGetPoiCategoryMeta;

	private SpecialAdapterPoiItem mSpecialAdapter;
	private PoiParentIDTaskPublish mGetPoiParentTask;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// Tracking
		((MainActivity) getActivity()).tracker
				.trackPageView("/POICategory");

		final View root = inflater.inflate(R.layout.activity_dashboard,
				container, false);

		listContainer = (ViewGroup) root.findViewById(R.color.widget_traffi_count_stroke);

		return root;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The list view comes from MainActivity rather than from the inflated layout; it is
		// attached to listContainer at the end of this method and removed again by unbindDrawables
		// in onDestroyView.
		listView = ((MainActivity) getActivity()).getPOIListView();
		listView.setCacheColorHint(0);
		listView.setDivider(null);
		listView.setDividerHeight(0);

		mSpecialAdapter = new SpecialAdapterPoiItem(getActivity(), mListArray,
				R.layout.abc_search_dropdown_item_icons_2line,
				new int[] { R.color.settings_content_background,
						R.color.poi_actions_background,
						R.color.poi_actions_background_pressed,
						R.color.settings_screen_background,
						R.color.settings_rate_gift_background,
						R.color.settings_screen_divider,
						R.color.settings_rate_gift_background_pressed,
						R.color.settings_share_gift_background,
						R.color.settings_share_gift_background_pressed,
						R.color.settings_text_highlight,
						R.color.traffi_type_policehu,
						R.color.traffi_list_title_near_user,
						R.color.notification_button_pressed,
						R.color.notification_button_normal,
						R.color.traffi_list_title_default });
		listView.setAdapter(mSpecialAdapter);
		listView.setFastScrollEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> arg0, final View arg1,
					final int arg2, final long arg3) {
				// arg2 is the clicked position in mListArray; the size check ignores clicks while
				// the list is empty.
				if (mListArray.size() > 0) {
					// The cumulative row starts the cumulative load; every other row is passed
					// to navigatePOIList.
					if (mListArray.get(arg2).isCumulativeRow()) {// check if row
																// is cumulative
						TraffiLogger.debug("Cumulative clicked!");
						// Tracking
						((MainActivity) getActivity()).tracker
								.trackEvent(
										"_trackEvent",
										"SelectPOIList",
										"CategoryList:" + cumulativeHeaderText,
										-1);

						// A new cumulative task starts only when none exists or the previous one
						// is not RUNNING, so repeated taps during a load are ignored.
						if ((!(mGetCumulativePoiListTask != null)) ||
								(mGetCumulativePoiListTask.getStatus()
										.compareTo(AsyncTask.Status.RUNNING) != 0)) {
							// Emptying the list and notifying the adapter first removes the old
							// rows, so the cumulative result is appended to an empty list.
							mListArray.clear();
							if (mSpecialAdapter != null) {
								mSpecialAdapter.notifyDataSetChanged();
							}

							((MainActivity) getActivity()).mFromCumulativeList = true;

							mGetCumulativePoiListTask = new GetCumulativePoiListTaskPublish();
							TraffiLogger
									.debug("Getting cumulativeList for parentid: "
											+ ((MainActivity) getActivity()).mParentPoiCategory);
							TraffiLogger
									.debug("Getting cumulativeList for currentid: "
											+ ((MainActivity) getActivity()).mCurrentPoiCategory);
							TraffiLogger.debug("CumulativeID: "
									+ cumulativeID);
							TraffiLogger
									.debug("Cumulative header text setted to: "
											+ cumulativeHeaderText);
							((MainActivity) getActivity()).mCurrentPoiCategory = cumulativeID;
							((MainActivity) getActivity())
									.checkAndRunLoadingDialog();
							// mCurrentPoiCategory was set to cumulativeID just before this, so the
							// activity treats the cumulative category as current while the loading
							// dialog is shown; GetCumulativePoiListTaskPublish closes that dialog.
							mGetCumulativePoiListTask.execute(cumulativeID);
						}
					} else {
						// Exceptions from navigation are only logged, so a failing row click
						// leaves the list as it was.
						try {
							((MainActivity) getActivity())
									.navigatePOIList(mListArray.get(arg2));
						} catch (Exception e) {
							TraffiLogger.debug("EXCEPTION: " + e.getMessage());
						}
					}
				}
			}
		});

		listContainer.addView(listView, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
	}

	/**
	 * Chooses one of three paths each time the fragment resumes: a header-view click consumes its
	 * flag and keeps the current rows; loadBackCumulative reloads the cumulative list; otherwise
	 * the category list is reloaded.
	 */
	public void onResume() {
		super.onResume();
		
		if (((MainActivity) getActivity()) != null
				&& ((MainActivity) getActivity()).isHeaderViewClick == true) {
			((MainActivity) getActivity()).isHeaderViewClick = false;
		} else {
			if (loadBackCumulative) {
				loadBackCumulative = false;

				TraffiLogger.debug("Cumulative loaded back!");

				// Same start guard and steps as the cumulative-row click in onActivityCreated,
				// without the tracking event.
				if ((mGetCumulativePoiListTask == null)
						|| (mGetCumulativePoiListTask.getStatus().compareTo(
								AsyncTask.Status.RUNNING) != 0)) {
					mListArray.clear();
					if (mSpecialAdapter != null) {
						mSpecialAdapter.notifyDataSetChanged();
					}

					((MainActivity) getActivity()).mFromCumulativeList = true;

					mGetCumulativePoiListTask = new GetCumulativePoiListTaskPublish();
					TraffiLogger
							.debug("Getting cumulativeList for parentid: "
									+ ((MainActivity) getActivity()).mParentPoiCategory);
					TraffiLogger
							.debug("Getting cumulativeList for currentid: "
									+ ((MainActivity) getActivity()).mCurrentPoiCategory);
					TraffiLogger.debug("CumulativeID: " + cumulativeID);
					((MainActivity) getActivity()).mCurrentPoiCategory = cumulativeID;
					((MainActivity) getActivity()).checkAndRunLoadingDialog();
					mGetCumulativePoiListTask.execute(cumulativeID);
				}
			} else {
				if (mGetPoiListTask == null
						|| mGetPoiListTask.getStatus().compareTo(
								AsyncTask.Status.RUNNING) != 0) {
					mListArray.clear();
					if (mSpecialAdapter != null) {
						mSpecialAdapter.notifyDataSetChanged();
					}

					mGetPoiListTask = new LoadPoiListTaskPublish();
					// After a back press, the parent category is listed and also becomes
					// mCurrentPoiCategory; isBackPressed stays set until doTasks clears it after
					// the list load.
					if (((MainActivity) getActivity()) != null
							&& ((MainActivity) getActivity()).isBackPressed) {
						mGetPoiListTask
								.execute(((MainActivity) getActivity()).mParentPoiCategory);
						((MainActivity) getActivity()).lastListedCategory = ((MainActivity) getActivity()).mParentPoiCategory;

						// cumulativeID follows the listed category only when a new meta task
						// starts; if one is still RUNNING, cumulativeID keeps its previous value.
						if ((mGetPoiCategoryMeta == null)
								|| (mGetPoiCategoryMeta.getStatus().compareTo(
										AsyncTask.Status.RUNNING) != 0)) {
							mGetPoiCategoryMeta = new PoiCategoryMetaTaskPublish();
							mGetPoiCategoryMeta
									.execute(((MainActivity) getActivity()).mParentPoiCategory);
							cumulativeID = ((MainActivity) getActivity()).mParentPoiCategory;
						}
						((MainActivity) getActivity()).mCurrentPoiCategory = ((MainActivity) getActivity()).mParentPoiCategory;
					} else {
						mGetPoiListTask
								.execute(((MainActivity) getActivity()).mCurrentPoiCategory);
						((MainActivity) getActivity()).lastListedCategory = ((MainActivity) getActivity()).mCurrentPoiCategory;

						if ((mGetPoiCategoryMeta == null)
								|| (mGetPoiCategoryMeta.getStatus().compareTo(
										AsyncTask.Status.RUNNING) != 0)) {
							mGetPoiCategoryMeta = new PoiCategoryMetaTaskPublish();
							mGetPoiCategoryMeta
									.execute(((MainActivity) getActivity()).mCurrentPoiCategory);
							cumulativeID = ((MainActivity) getActivity()).mCurrentPoiCategory;
						}
					}
					// The header text starts as the activity's title and is later overwritten with
					// the category name by PoiParentIDTaskPublish.
					cumulativeHeaderText = ((MainActivity) getActivity()).mPoiTitle;
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// This also removes listView from listContainer, because the container is not an
		// AdapterView; a view that still has a parent cannot be added to another container.
		unbindDrawables(listContainer);
		System.gc();
	}

	/**
	 * Walks the view tree depth first, clearing each background drawable's callback and then
	 * removing children. It does not descend into or empty an AdapterView, because
	 * AdapterView.removeAllViews throws UnsupportedOperationException.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if ((view instanceof ViewGroup) && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Fills the list for the cumulative view: computes each item's distance, sorts the rows, and
	 * closes the loading dialog on the error, empty and filled outcomes alike.
	 */
	private class GetCumulativePoiListTaskPublish extends
			GetCumulativePoiListTask {

		@Override
		protected void onPostExecute(ArrayList<Poi> result) {
			if (isExceptionExist()) {
				((MainActivity) getActivity()).checkAndCloseLoadingDialog();
				ErrorHelper.makeError(getActivity(), ex);
			} else {
				if (result != null && result.size() > 0) {
					for (Poi listItem : result) {
						// Items are appended only while the task is not cancelled; a cancel
						// partway through keeps the items already added.
						if (!isCancelled()) {
							// When no current location is known, an item's distance is left as it
							// was.
							if (Config.currentLocation != null) {
								Location poiLocation = new Location("");
								poiLocation.setLatitude(listItem.lat);
								poiLocation.setLongitude(listItem.lng);
								listItem.distance = Config.currentLocation
										.distanceTo(poiLocation);
							}
							mListArray.add(listItem);
						}
					}

					// The rows are sorted here, because this path never reaches
					// PoiParentIDTaskPublish, which sorts the normal category list.
					Collections.sort(mListArray, new PoiItemComparator());

					mSpecialAdapter.notifyDataSetChanged();
					((MainActivity) getActivity()).checkAndCloseLoadingDialog();

				} else {
					((MainActivity) getActivity()).checkAndCloseLoadingDialog();
					TraffiLogger.debug("CumulativePoiListTask null or empty list");
				}
			}

		}
	}

	/**
	 * Appends the category list, with distances for non-category rows, then starts the
	 * parent-category task, which does the sorting, cumulative row and adverts.
	 */
	private class LoadPoiListTaskPublish extends GetPoiListTask {

		@Override
		protected void onPostExecute(ArrayList<PoiItem> result) {
			if (isExceptionExist()) {
				ErrorHelper.makeError(getActivity(), ex);
			} else {
				if (result != null && result.size() > 0) {
					for (PoiItem listItem : result) {
						if (!isCancelled()) {
							// Only non-category rows get a distance, and the cast requires every
							// non-category PoiItem to be a Poi.
							if (!listItem.isCategory()) {
								if (Config.currentLocation != null) {
									Location poiLocation = new Location("");
									poiLocation
											.setLatitude(((Poi) listItem).lat);
									poiLocation.setLongitude(((Poi) listItem).lng);
									listItem.distance = Config.currentLocation
											.distanceTo(poiLocation);
								}
							}
							mListArray.add(listItem);
						}
					}

				} else {
					TraffiLogger.debug("LoadPoiListTaskPublish null or empty list");
				}
				// The parent task starts even when the list came back empty, so the title and
				// adverts still update; it does not start after an exception.
				if (isAdded()) {
					if ((mGetPoiParentTask == null)
							|| (mGetPoiParentTask.getStatus().compareTo(
									AsyncTask.Status.RUNNING) != 0)) {
						// doTasks executes this instance, since it creates its own task only when
						// mGetPoiParentTask is null.
						mGetPoiParentTask = new PoiParentIDTaskPublish();
						// With no activity attached, doTasks is tried once more after 200 ms
						// through a Handler; if the activity is still missing then, doTasks does
						// nothing.
						if (((MainActivity) getActivity()) == null) {
							// retry shortly until the activity is attached
							Handler wait = new Handler(new Handler.Callback() {

								@Override
								public boolean handleMessage(final Message msg) {
									doTasks();
									return false;
								}
							});
							wait.sendEmptyMessageDelayed(1, 200);
						} else {
							doTasks();
						}
					}
				}
			}
		}

	}

	/**
	 * Stores the meta result in the static hasCumulativeHeader, which PoiParentIDTaskPublish reads
	 * when it rebuilds the list.
	 */
	private class PoiCategoryMetaTaskPublish extends GetPoiCategoryMetas {
		@Override
		protected void onPostExecute(PoiCategoryMeta result) {
			if (isExceptionExist()) {
				ErrorHelper.makeError(getActivity(), ex);
			} else {
				if (isAdded()) {
					if (getActivity() != null) {
						TraffiLogger.debug("showsCumulative: "
								+ result.showsCumulative);
						TraffiLogger.debug("hasSubCategories: "
								+ result.hasSubCategories);
						if (result.showsCumulative) {
							hasCumulativeHeader = true;
						} else {
							hasCumulativeHeader = false;
						}
					}
				}
			}
		}
	}

	/**
	 * Last step of a category load: updates the activity's parent id and title from the returned
	 * category, then rebuilds mListArray (sort, optional cumulative row, advert rows) and notifies
	 * the adapter.
	 */
	private class PoiParentIDTaskPublish extends GetPoiParentCategory {
		@Override
		protected void onPostExecute(PoiCategory result) {
			if (isExceptionExist()) {
				ErrorHelper.makeError(getActivity(), ex);
			} else {
				if (isAdded()) {
					if (((MainActivity) getActivity()) != null) {
						if (result != null) {
							// mParentPoiCategory becomes the returned category's parent id, which
							// onResume lists after the next back press.
							TraffiLogger.debug("PoiParentID setted to: "
									+ result.getID());
							((MainActivity) getActivity()).mParentPoiCategory = result
									.getParentID();
							TraffiLogger.debug("PoiListTitle setted to: "
									+ result.getName());
							cumulativeHeaderText = result.getName();
							((MainActivity) getActivity()).mTitleText
									.setText(result.getName());
						} else {
							TraffiLogger.debug("PoiParentIDTaskPublish null or empty list");
						}

						// Sorting before the cumulative row is prepended keeps that row first,
						// whatever the comparator does.
						Collections.sort(mListArray, new PoiItemComparator());

						// This reads whatever value the meta task last stored; that task is
						// started alongside the list load in onResume.
						if (hasCumulativeHeader) {
							ArrayList<PoiItem> finalList = new ArrayList<PoiItem>();
							Poi item = new Poi();
							item.isCumulativeRow = true;
							finalList.add(item);
							finalList.addAll(mListArray);
							mListArray.clear();
							mListArray.addAll(finalList);
						}

						ArrayList<Advert> advertsList = new ArrayList<Advert>();

						// Adverts are collected only when the cache holds some and adverts are not
						// switched off in preferences; only those for cumulativeID qualify, and
						// when two share a row value the first in cache order wins.
						if (Cache.mAdvertsTypePoi != null
								&& Cache.mAdvertsTypePoi.size() > 0 && !PreferencesConnector
									.getInstance().getAdvertOffed()) {
							for (Advert adv : Cache.mAdvertsTypePoi) {
								if (adv.categoryId == cumulativeID) {
									boolean contains = false;
									for (Advert ad : advertsList) {
										if (ad.row == adv.row) {
											contains = true;
											break;
										}
									}
									if (!contains) {
										advertsList.add(adv);
									}
								}
							}
						}

						// Merges adverts at their row positions. Example: rows [A, B, C] with
						// adverts at rows 0 and 2 give size 5 and the result [ad, A, ad, B, C]. An
						// advert whose row is not below the combined size is never reached and is
						// dropped.
						if (advertsList.size() > 0) {
							TraffiLogger.debug("Inserting adverts...");
							int poiindex = 0;
							ArrayList<PoiItem> finalList = new ArrayList<PoiItem>();
							int size = mListArray.size() + advertsList.size();
							for (int i = 0; i < size; i++) {
								boolean hasAdvert = false;
								for (Advert adv : advertsList) {
									if (adv.row == i) {
										hasAdvert = true;
										break;
									}
								}

								if (hasAdvert) {
									Poi advertRow = new Poi();
									advertRow.isAdvertRow = true;
									advertRow.categoryId = cumulativeID;
									TraffiLogger.debug("Insert Advert to position " + i);
									finalList.add(advertRow);
								} else {
									// Once every POI has been placed, the remaining positions
									// without an advert add nothing.
									if (mListArray.size() > poiindex) {
										finalList.add(mListArray.get(poiindex));
										poiindex++;
									}
								}
							}
							mListArray.clear();
							mListArray.addAll(finalList);
						}

						mSpecialAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Executes the parent-category task for the category just listed: the parent id after a back
	 * press, otherwise the current id. It clears the back-press flag and does nothing while no
	 * activity is attached. It expects mGetPoiParentTask to be a task that has not run yet,
	 * because an AsyncTask can execute only once.
	 */
	public void doTasks() {
		if (((MainActivity) getActivity()) != null) {
			if (mGetPoiParentTask == null) {
				mGetPoiParentTask = new PoiParentIDTaskPublish();
			}
			if (((MainActivity) getActivity()).isBackPressed) {
				mGetPoiParentTask
						.execute(((MainActivity) getActivity()).mParentPoiCategory);
				TraffiLogger.debug("Return set backpressed: false");
				((MainActivity) getActivity()).isBackPressed = false;
			} else {
				mGetPoiParentTask
						.execute(((MainActivity) getActivity()).mCurrentPoiCategory);
			}
		}
	}
}
