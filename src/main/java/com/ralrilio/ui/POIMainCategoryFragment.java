/*
 * Shows the top-level POI category list. onActivityCreated connects the list view from
 * MainActivity to SpecialAdapterPoiItem over mListArray and starts one list load for category 0.
 * The result is appended, adverts for category 0 are spliced in at their row positions, and the
 * adapter is notified; clicking a row hands it to MainActivity.navigatePOIList.
 */
package com.ralrilio.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ralrilio.R;
import com.ralrilio.adapter.SpecialAdapterPoiItem;
import com.ralrilio.bc.PreferencesConnector;
import com.ralrilio.bl.GetPoiListTask;
import com.ralrilio.bo.Advert;
import com.ralrilio.bo.Cache;
import com.ralrilio.bo.Poi;
import com.ralrilio.bo.PoiItem;
import com.ralrilio.util.ErrorHelper;
import com.ralrilio.util.OwnListView;
import com.ralrilio.util.TraffiLogger;

import java.util.ArrayList;

public class POIMainCategoryFragment extends Fragment {
	/**
	 * Backing list for the adapter; the shown code only changes it in place.
	 */
	private ArrayList<PoiItem> mListArray = new ArrayList<PoiItem>();

	protected ViewGroup listContainer;
	protected OwnListView listView;

	private GetPoiListTaskPublish mGetPoiListTask;
	private SpecialAdapterPoiItem mSpecialAdapter;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.activity_information,
				container, false);

		listContainer = (ViewGroup) root.findViewById(R.color.widget_traffi_count_stroke);

		return root;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The list view comes from MainActivity and is added to listContainer at the end of this
		// method.
		listView = ((MainActivity) getActivity()).getMainPOICategoryListView();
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
				// Every row, advert rows included, goes to navigatePOIList, and exceptions from it
				// are not caught here.
				if (mListArray.size() > 0) {
					((MainActivity) getActivity())
							.navigatePOIList(mListArray.get(arg2));
				}
			}
		});

		// This list loads only when the activity is created, and only if no earlier task is still
		// RUNNING.
		if ((mGetPoiListTask == null)
				|| (mGetPoiListTask.getStatus()
						.compareTo(AsyncTask.Status.RUNNING) != 0)) {
			mListArray.clear();
			// The adapter's static openedViewTag is reset along with the rows.
			SpecialAdapterPoiItem.openedViewTag = null;
			mSpecialAdapter.notifyDataSetChanged();

			mGetPoiListTask = new GetPoiListTaskPublish();
			// Category id 0 is the one this fragment lists and the one adverts are matched on
			// after the load.
			mGetPoiListTask.execute(0);

		}

		listContainer.addView(listView, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbindDrawables(listContainer);
		System.gc();
	}

	/**
	 * Same tree walk as in POIListFragment: background callbacks are cleared and non-adapter
	 * groups are emptied.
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
	 * No distances or sorting are applied here; items stay in result order.
	 */
	private class GetPoiListTaskPublish extends GetPoiListTask {
		@Override
		protected void onPostExecute(ArrayList<PoiItem> result) {
			if (isExceptionExist()) {
				ErrorHelper.makeError(((MainActivity) getActivity()), ex);
			} else {
				if (result != null && result.size() > 0) {
					for (PoiItem listItem : result) {
						if (!isCancelled()) {
							mListArray.add(listItem);
						}
					}

				} else {
					TraffiLogger.debug("null or empty list");
				}
			}

			// The advert merge runs after both the error and success branches; with an empty list
			// and one advert at row 0, the loop runs once and the list holds only that advert row.
			ArrayList<Advert> advertsList = new ArrayList<Advert>();

			if (Cache.mAdvertsTypePoi != null
					&& Cache.mAdvertsTypePoi.size() > 0 && !PreferencesConnector
						.getInstance().getAdvertOffed()) {
				for (Advert adv : Cache.mAdvertsTypePoi) {
					// Only category-0 adverts are taken; when two share a row value, the first in
					// cache order is kept.
					if (adv.categoryId == 0) {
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

			if (advertsList.size() > 0) {
				TraffiLogger.debug("Inserting adverts...");
				int poiindex = 0;
				ArrayList<PoiItem> finalList = new ArrayList<PoiItem>();
				int size = mListArray.size() + advertsList.size();
				// Example: rows [A, B] with an advert at row 1 give size 3 and the result [A, ad,
				// B]; an advert whose row is at or past the combined size is never placed.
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
						TraffiLogger.debug("Insert Advert to position " + i);
						finalList.add(advertRow);
					} else if (mListArray.size() > poiindex) {
						finalList.add(mListArray.get(poiindex));
						poiindex++;
					}
				}
				mListArray.clear();
				mListArray.addAll(finalList);
			}

			mSpecialAdapter.notifyDataSetChanged();
		}
	}
}
