/*
 * Supplies distance labels to a list view, one row per array entry, and reuses rows through a
 * holder stored in each row's tag. The row is inflated and given its typeface only when no
 * recycled view is passed in.
 */
package com.ralrilio.userinterface.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrilio.R;
import com.ralrilio.userinterface.util.FontManager;

public class DistanceSelectionAdapter extends BaseAdapter {

	private Context mContext;
	private String[] mDistances;

	public DistanceSelectionAdapter(Context context, String[] distances) {
		this.mContext = context;
		this.mDistances = distances;
	}

	@Override
	public int getCount() {
		return mDistances.length;
	}

	@Override
	public Object getItem(int position) {
		return mDistances[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int index, View view, ViewGroup card) {
		DistanceViewHolder viewHolder;

		// A null view means nothing can be recycled, so the row is inflated and its holder is
		// built and tagged once.
		if (view == null) {
			view = inflateDistanceSelectionLayout();
			viewHolder = new DistanceViewHolder();
			viewHolder.title = (TextView) view.findViewById(R.id.distance_title);
			viewHolder.title.setTypeface(FontManager.getInstance().getRobotoRegular());
			view.setTag(viewHolder);
		} else {
			viewHolder = (DistanceViewHolder) view.getTag();
		}

		// Set on every call because a recycled row still shows the label it was last bound to.
		viewHolder.title.setText(mDistances[index]);
		return view;
	}

	private View inflateDistanceSelectionLayout() {
		// Inflated with a null root, so the parent passed to getView has no part in building the
		// row.
		return ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_distance, null);
	}

	static class DistanceViewHolder {
		TextView title;
	}
}
