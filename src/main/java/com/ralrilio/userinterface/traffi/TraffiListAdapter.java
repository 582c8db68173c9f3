/*
 * Backs the swipeable traffi list by inflating list_item_traffi rows and passing each row's
 * wrapper, the current location and the event listener to TraffiViewHolder for binding. The list
 * and location can be swapped at any time. The adapter does not notify itself, so the caller calls
 * notifyDataSetChanged after updating.
 */
package com.ralrilio.userinterface.traffi;

import android.app.Activity;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.ralrilio.R;

import java.util.List;

public class TraffiListAdapter extends BaseSwipeAdapter {

    private Activity                                mActivity;
    private List<TraffiListItemWrapper>             mTraffisAndAdverts;
    private Location                                mCurrentLocation;
    private TraffiListAdapter.TraffiEventListener mTraffiEventListener;

    public TraffiListAdapter(Activity activity, List<TraffiListItemWrapper> traffisAndAdverts, Location currentLocation, TraffiEventListener traffiEventListener) {
        mActivity           = activity;
        mTraffisAndAdverts  = traffisAndAdverts;
        mCurrentLocation    = currentLocation;
        mTraffiEventListener = traffiEventListener;
    }

    /**
     * Replaces only the reference; the list view redraws once the caller calls
     * notifyDataSetChanged.
     */
    public void updateTraffiAdverts(List<TraffiListItemWrapper> traffisAndAdverts) {
        mTraffisAndAdverts = traffisAndAdverts;
    }

    public void updateCurrentLocation(Location currentLocation) {
        mCurrentLocation = currentLocation;
    }

    public int getCount() {
        // A null list counts as zero rows, but getItem and fillValues would still index into it.
        return (mTraffisAndAdverts == null) ? 0 : mTraffisAndAdverts.size();
    }

    public Object getItem(int position) {
        return mTraffisAndAdverts.get(position);
    }

    @Override
    public View generateView(int i, ViewGroup viewGroup) {

        // Inflated without a parent, so every row gets a fresh view of the same layout.
        return LayoutInflater.from(mActivity).inflate(R.layout.list_item_traffi, null);
    }

    @Override
    public void fillValues(int position, View convertView) {

        // init or fill the ViewHolder
        TraffiViewHolder
                .fromConvertView(convertView)
                .bind(position, mTraffisAndAdverts.get(position), mCurrentLocation, mTraffiEventListener);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as IDs, so an ID names a different item after the list changes.
        return position;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe container id from list_item_traffi.
        return R.id.traffi_item_swipe;
    }


    /**
     * Row callbacks: deleting a report and opening a link in the in-app browser.
     */
    public interface TraffiEventListener {

        void onDeleteTraffi(TraffiListItemWrapper traffiWrapper);

        void onOpenUrlInBrowser(String url);

    }
}
