/*
 * Supplies alarm sound names to a list view, one row per array entry, and reuses rows through a
 * holder kept in each row's tag. getView inflates and prepares a row only when no recycled view is
 * passed in, then sets the title and picks its color from two flags in PreferencesManager.
 */
package com.ralrilio.userinterface.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrilio.R;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.userinterface.util.FontManager;

public class AlarmSoundSelectionAdapter extends BaseAdapter {
	private Context mContext;
	private String mAlarmSounds[];

	public AlarmSoundSelectionAdapter(Context _context, String[] _alarmSounds) {
		this.mContext = _context;
		this.mAlarmSounds = _alarmSounds;
	}

	@Override
	public int getCount() {
		return mAlarmSounds.length;
	}

	@Override
	public Object getItem(int position) {
		return mAlarmSounds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Sets the title and the color on every call, because a recycled row still shows the text and
	 * color of the entry it showed before.
	 */
	public View getView(int index, View view, ViewGroup card) {
		AlarmSoundViewHolder viewHolder;

		if (view == null) {
			view = inflateAlarmSoundSelectionLayout();
			viewHolder = createViewHolderFrom(view);
			// The holder goes into the tag here so that later calls with this recycled view can
			// skip findViewById.
			view.setTag(viewHolder);
		} else {
			viewHolder = (AlarmSoundViewHolder) view.getTag();
		}

		viewHolder.title.setText(mAlarmSounds[index]);
		// Example: with the gift given and not yet seen, index 6 is highlighted while index 8 is
		// dark, because only 5, 6 and 7 pass the range test.
		setTitleColorBasedOnAlarmSoundPackGiftGiven(viewHolder, index);

		return view;
	}

	private View inflateAlarmSoundSelectionLayout() {
		return LayoutInflater.from(mContext).inflate(R.layout.list_item_alarm_sound, null);
	}

	private AlarmSoundViewHolder createViewHolderFrom(View view) {
		AlarmSoundViewHolder viewHolder = new AlarmSoundViewHolder();
		viewHolder.title = (TextView) view.findViewById(R.id.alarm_sound_title);
		viewHolder.title.setTypeface(FontManager.getInstance().getRobotoRegular());
		return viewHolder;
	}

	private void setTitleColorBasedOnAlarmSoundPackGiftGiven(AlarmSoundViewHolder holder, int index) {
		// Highlight the gifted sounds (positions 5 to 7) until the user has seen them
		if (PreferencesManager.getInstance().getGiftGiven() && !PreferencesManager.getInstance().getGivenSoundSeen() && index >= 5 && index < 8) {
			holder.title.setTextColor(mContext.getResources().getColor(R.color.settings_text_highlight));
		} else {
			// The dark color is set in every other case so that a recycled row that was
			// highlighted does not keep that color.
			holder.title.setTextColor(mContext.getResources().getColor(R.color.text_dark));
		}
	}

	private static class AlarmSoundViewHolder {
		TextView title;
	}
}
