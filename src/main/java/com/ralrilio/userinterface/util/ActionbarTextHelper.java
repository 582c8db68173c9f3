/*
 * Builds styled SpannableStrings for action bar text: a title, a speed with its label and unit,
 * the speed number alone, and the unit alone. Each string gets a custom typeface span and a colour
 * span from getActionBarTextColor, and the speed and unit strings also get relative size spans
 * over character ranges.
 */
package com.ralrilio.userinterface.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.userinterface.view.ActionbarTypeFaceSpan;

public class ActionbarTextHelper {

	/**
	 * A null or empty title gives an empty string; otherwise the whole title gets the condensed
	 * bold face and the action bar colour.
	 */
	public static SpannableString getActionbarTitleFormatted(final String title) {
		if (TextUtils.isEmpty(title)) {
			return new SpannableString("");
		}

		String text = title;

		SpannableString titleSpith = new SpannableString(text);
		CharacterStyle titleFontFace = new ActionbarTypeFaceSpan(FontManager.getInstance().getActionBarTypeFace());
		titleSpith.setSpan(titleFontFace, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ForegroundColorSpan titleColor = new ForegroundColorSpan(getActionBarTextColor());
		titleSpith.setSpan(titleColor, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return titleSpith;
	}

	/**
	 * Read on every call, so a change of night mode affects the next string built, not ones
	 * already returned.
	 */
	private static int getActionBarTextColor() {
		int color = RalriLio.getAppContext().getResources().getColor(R.color.text_light);
		//Overwrite the color if we are in night mode
		if (PreferencesManager.getInstance().getNightMode()) {
			color = RalriLio.getAppContext().getResources().getColor(R.color.text_light_night_mode);
		}
		return color;
	}

	/**
	 * Builds "label value unit" joined by single spaces and styles it by ranges: with a
	 * five-character label and speed 80 the digits sit at 6 to 8 and get the bold face and 1.4
	 * size, while 0 to 6 (label and space) and 8 to the end (space and unit) get 0.9; the light
	 * face and the colour cover everything.
	 */
	public static SpannableString getFullSpeedTextBasedOn(final int speed) {

		String speedPrefix = RalriLio.getAppContext().getString(R.string.speed);
		String speedValue = String.valueOf(speed);
		String kphPostfix = RalriLio.getAppContext().getString(R.string.kph);
		StringBuffer textSB = new StringBuffer();
		textSB.append(speedPrefix);
		textSB.append(" ");
		textSB.append(speedValue);
		textSB.append(" ");
		textSB.append(kphPostfix);
		int prefixLength = speedPrefix.length();
		int valueLength = speedValue.length();

		//Formatted Texts
		CharacterStyle lightFace = new ActionbarTypeFaceSpan(FontManager.getInstance().getRobotoCondensedLight());
		CharacterStyle boldFace = new ActionbarTypeFaceSpan(FontManager.getInstance().getRobotoCondensedBold());
		SpannableString fullText = new SpannableString(textSB.toString());
		fullText.setSpan(lightFace, 0, textSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		fullText.setSpan(boldFace, prefixLength + 1, prefixLength + 1 + valueLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		//Formatted colors
		ForegroundColorSpan color = new ForegroundColorSpan(getActionBarTextColor());
		fullText.setSpan(color, 0, textSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		//Formatted relative sizes
		fullText.setSpan(new RelativeSizeSpan(0.9f), 0, prefixLength + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		fullText.setSpan(new RelativeSizeSpan(1.4f), prefixLength + 1, prefixLength + valueLength + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		fullText.setSpan(new RelativeSizeSpan(0.9f), prefixLength + valueLength + 1, textSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return fullText;
	}

	/**
	 * The number alone, bold at 1.1 size; a negative speed keeps its minus sign inside the spans,
	 * since every range uses the string's full length.
	 */
	public static SpannableString getSpeedTextBasedOn(final int speed) {
		String speedValue = String.valueOf(speed);

		//Formatted Texts
		CharacterStyle boldFace = new ActionbarTypeFaceSpan(FontManager.getInstance().getRobotoCondensedBold());
		SpannableString fullText = new SpannableString(speedValue);
		fullText.setSpan(boldFace, 0, speedValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		//Formatted colors
		ForegroundColorSpan color = new ForegroundColorSpan(getActionBarTextColor());
		fullText.setSpan(color, 0, speedValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		fullText.setSpan(new RelativeSizeSpan(1.1f), 0, speedValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return fullText;
	}

	/**
	 * The unit label alone, in condensed regular at 0.9 size, the same size it has in the full
	 * speed text.
	 */
	public static SpannableString getKphText() {
		String kphText = RalriLio.getAppContext().getString(R.string.kph);

		//Formatted Texts
		CharacterStyle font = new ActionbarTypeFaceSpan(FontManager.getInstance().getRobotoCondensedRegular());
		SpannableString fullText = new SpannableString(kphText);
		fullText.setSpan(font, 0, kphText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		//Formatted colors
		ForegroundColorSpan color = new ForegroundColorSpan(getActionBarTextColor());
		fullText.setSpan(color, 0, kphText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		fullText.setSpan(new RelativeSizeSpan(0.9f), 0, kphText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return fullText;
	}

}
