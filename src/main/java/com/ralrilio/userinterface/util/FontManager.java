/*
 * Loads six Roboto typefaces from the app's assets on first request and caches each in a lazily
 * created single instance, so later calls return the same Typeface object. It also applies one
 * typeface to every TextView nested inside a container view.
 */
package com.ralrilio.userinterface.util;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrilio.RalriLio;

public class FontManager {
	private static final String ROBOTO_LIGHT = "fonts/Roboto-Light.ttf";
	private static final String ROBOTO_BOLD = "fonts/Roboto-Bold.ttf";
	private static final String ROBOTO_REGULAR = "fonts/Roboto-Regular.ttf";
	private static final String ROBOTO_CONDENSED_LIGHT = "fonts/RobotoCondensed-Light.ttf";
	private static final String ROBOTO_CONDENSED_REGULAR = "fonts/RobotoCondensed-Regular.ttf";
	private static final String ROBOTO_CONDENSED_BOLD = "fonts/RobotoCondensed-Bold.ttf";

	private Typeface mRobotoLight;
	private Typeface mRobotoRegular;
	private Typeface mRobotoBold;
	private Typeface mRobotoCondensedLight;
	private Typeface mRobotoCondensedRegular;
	private Typeface mRobotoCondensedBold;

	private static FontManager mInstance;

	public static FontManager getInstance() {
		// The instance is created on the first call; each typeface field stays null until its
		// getter first runs.
		if (mInstance == null) {
			mInstance = new FontManager();
		}
		return mInstance;
	}
	private FontManager(){}

	/**
	 * Shares the condensed bold cache, so action bar text and other condensed bold text use one
	 * Typeface object.
	 */
	public Typeface getActionBarTypeFace() {
		return getRobotoCondensedBold();
	}

	public Typeface getRobotoLight() {
		if (mRobotoLight == null) {
			mRobotoLight = getTypeFaceFromAssets(ROBOTO_LIGHT);
		}
		return mRobotoLight;
	}

	/**
	 * The path is taken relative to the root of the app's assets.
	 */
	private Typeface getTypeFaceFromAssets(final String typeface) {
		return Typeface.createFromAsset(RalriLio.getAppContext().getAssets(), typeface);
	}

	public Typeface getRobotoRegular() {
		if (mRobotoRegular == null) {
			mRobotoRegular = getTypeFaceFromAssets(ROBOTO_REGULAR);
		}
		return mRobotoRegular;
	}

	public Typeface getRobotoBold() {
		if (mRobotoBold == null) {
			mRobotoBold = getTypeFaceFromAssets(ROBOTO_BOLD);
		}
		return mRobotoBold;
	}

	public Typeface getRobotoCondensedLight() {
		if (mRobotoCondensedLight == null) {
			mRobotoCondensedLight = getTypeFaceFromAssets(ROBOTO_CONDENSED_LIGHT);
		}
		return mRobotoCondensedLight;
	}

	public Typeface getRobotoCondensedRegular() {
		if (mRobotoCondensedRegular == null) {
			mRobotoCondensedRegular = getTypeFaceFromAssets(ROBOTO_CONDENSED_REGULAR);
		}
		return mRobotoCondensedRegular;
	}

	public Typeface getRobotoCondensedBold() {
		if (mRobotoCondensedBold == null) {
			mRobotoCondensedBold = getTypeFaceFromAssets(ROBOTO_CONDENSED_BOLD);
		}
		return mRobotoCondensedBold;
	}

	/**
	 * Applies the typeface to all text views which reside in the given container view and all their direct and
	 * indirect children.
	 */
	public void applyTypeFaceForViewAndChildViews(final View container, final Typeface typeface) {
		if (container == null) {
			return;
		}
		// Only the container's descendants are changed, so a TextView passed as the container
		// itself is left as it is.
		if (container instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)container;
			for (int i = 0; i < vg.getChildCount(); i++) {
				// Null children are skipped.
				if (vg.getChildAt(i) == null) {
					continue;
				}
				// Nested groups are walked recursively to any depth; leaf views that are not
				// TextViews are left unchanged.
				if (vg.getChildAt(i) instanceof ViewGroup) {
					applyTypeFaceForViewAndChildViews(vg.getChildAt(i), typeface);
				} else {
					View v = vg.getChildAt(i);
					if (v instanceof TextView) {
						((TextView)v).setTypeface(typeface);
					}
				}
			}
		}
	}
}
