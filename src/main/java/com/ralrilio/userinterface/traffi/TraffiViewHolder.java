/*
 * Fills one reused list row with either a traffic entry or an advert. fromConvertView builds a
 * holder for a row view, looking up its child views, setting their fonts and wiring the delete
 * button once. bind then runs for each position, stores the item, location and listener that those
 * handlers read later, and routes to setupTraffi or setupAdvert. Each path sets the visibility and
 * swipe state it touches in both directions, since the views may have shown the other kind of item
 * before. For traffic rows the distance is written onto the Traffi and then read to colour the
 * title, so setDistanceBasedOn must run before setTitleColor.
 */
package com.ralrilio.userinterface.traffi;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.maps.model.LatLng;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.tracking.TrackingManager;
import com.ralrilio.manager.traffi.TraffiHelper;
import com.ralrilio.model.Advert;
import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.model.traffi.TraffiType;
import com.ralrilio.userinterface.util.FontManager;
import com.ralrilio.userinterface.util.Size;
import com.ralrilio.userinterface.view.AdvertWebView;
import com.ralrilio.util.DistanceCalculator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class TraffiViewHolder {
	private View mItemView;

	private View traffiContainer;
	private View advertContainer;

	//Traffi item
	private SwipeLayout mSwipeLayout;
	private View mDelete;
	private TextView mDeleteTitle;
	private View traffiTypeColor;
	private TextView traffiTitle;
	private TextView traffiDescription;
	private TextView traffiDistance;
	private TextView traffiTime;
	private View traffiTimeContainer;
	private TextView distanceUnit;

	//Advert item
	private ProgressBar advertProgress;
	private AdvertWebView advertWebview;

	private int mPosition;
	/**
	 * Set on every bind and read by the delete and advert handlers, which are installed once, so
	 * those handlers always act on the item most recently bound to this row.
	 */
	private TraffiListItemWrapper mTraffiListItemWrapper;
	private Location mCurrentLocation;
	private TraffiListAdapter.TraffiEventListener mTraffiEventListener;

	public static TraffiViewHolder fromConvertView(View convertView) {
		return new TraffiViewHolder(convertView);
	}

	/**
	 * setupViews must run first, because the font and listener setup use the fields it fills.
	 */
	private TraffiViewHolder(View v) {
		mItemView = v;
		setupViews();
		setupTypeFaceForViews();
		setupDeleteListener();
	}

	private void setupViews() {
		traffiContainer = mItemView.findViewById(R.id.traffi_item_traffi_container);
		advertContainer = mItemView.findViewById(R.id.traffi_item_advert_container);

		mSwipeLayout = (SwipeLayout) mItemView.findViewById(R.id.traffi_item_swipe);
		mDelete = mItemView.findViewById(R.id.traffi_item_delete);
		mDeleteTitle = (TextView) mItemView.findViewById(R.id.traffi_item_delete_title);

		traffiTypeColor = mItemView.findViewById(R.id.traffi_item_type_color);
		traffiTitle = (TextView) mItemView.findViewById(R.id.traffi_item_title);
		traffiDescription = (TextView) mItemView.findViewById(R.id.traffi_item_description);
		traffiDistance = (TextView) mItemView.findViewById(R.id.traffi_item_distance);
		traffiTimeContainer = mItemView.findViewById(R.id.traffi_item_time_container);
		traffiTime = (TextView) mItemView.findViewById(R.id.traffi_item_time);
		distanceUnit = (TextView) mItemView.findViewById(R.id.traffi_item_distance_unit);

		advertProgress = (ProgressBar) mItemView.findViewById(R.id.traffi_item_advert_progress);
		advertWebview = (AdvertWebView) mItemView.findViewById(R.id.traffi_item_advert_webview);
	}

	private void setupTypeFaceForViews() {
		traffiTitle.setTypeface(FontManager.getInstance().getRobotoBold());
		traffiDescription.setTypeface(FontManager.getInstance().getRobotoRegular());
		traffiDistance.setTypeface(FontManager.getInstance().getRobotoCondensedRegular());
		traffiTime.setTypeface(FontManager.getInstance().getRobotoLight());
		distanceUnit.setTypeface(FontManager.getInstance().getRobotoLight());
		mDeleteTitle.setTypeface(FontManager.getInstance().getRobotoLight());
	}

	private void setupDeleteListener() {
		//set onclick listeners
		mDelete.setOnClickListener(new View.OnClickListener() {
			// Notifies only when the bound item is a traffic entry and a listener was given; the
			// swipe layout is closed in every case so the row does not stay open.
			@Override public void onClick(View v) {
				//Test data, ensure everything is ok
				if (mTraffiListItemWrapper!= null && mTraffiListItemWrapper.isTraffi() && mTraffiEventListener != null) {
					mTraffiEventListener.onDeleteTraffi(mTraffiListItemWrapper);
				}
				mSwipeLayout.close();
			}
		});
	}

	/**
	 * The wrapper must not be null, as it is used at once; the location may be null, in which case
	 * distances fall back to Config.currentLocation but location-bound adverts are not picked.
	 */
	public void bind(int position, TraffiListItemWrapper mTraffiListItemWrapper, Location mCurrentLocation, TraffiListAdapter.TraffiEventListener mTraffiEventListener) {
		mPosition = position;
		this.mTraffiListItemWrapper = mTraffiListItemWrapper;
		this.mCurrentLocation = mCurrentLocation;
		this.mTraffiEventListener = mTraffiEventListener;

		//Setup the view for traffi or advert item
		if (this.mTraffiListItemWrapper.isTraffi()) {
			setupTraffi();
		} else {
			setupAdvert();
		}
	}

	private Context context() 		{ return RalriLio.getAppContext(); }

	private void setupTraffi() {
		final Traffi traffi = mTraffiListItemWrapper.getTraffi();

		//only deletable traffis can be swiped to delete
		if (traffi.isDeletable()) {
			mSwipeLayout.setSwipeEnabled(true);
			mDelete.setClickable(true);
		} else {
			mSwipeLayout.setSwipeEnabled(false);
			mDelete.setClickable(false);
		}

		traffiContainer.setVisibility(View.VISIBLE);
		advertContainer.setVisibility(View.GONE);

		traffiTitle.setText(traffi.title);
		traffiTypeColor.setBackgroundColor(context().getResources().getColor(traffi.getColourResourceId()));

		setTraffiTime();
		setDistanceBasedOn();
		setTitleColor();
		setDescription();
	}

	private void setTraffiTime() {
		final Traffi traffi = mTraffiListItemWrapper.getTraffi();

		String formatterTimeString = traffi.getFormattedTime();
		// A null or empty time clears the text, so no stale value from a reused row remains, and
		// hides the container with INVISIBLE, which keeps its space in the layout.
		if (TextUtils.isEmpty(formatterTimeString)) {
			traffiTime.setText("");
			traffiTimeContainer.setVisibility(View.INVISIBLE);
		} else {
			traffiTime.setText(formatterTimeString);
			traffiTimeContainer.setVisibility(View.VISIBLE);
		}
	}

	private void setDistanceBasedOn() {
		double distanceAway = getDistance();
		// Stored on the Traffi because setTitleColor reads this field rather than computing it
		// again.
		mTraffiListItemWrapper.getTraffi().distance = distanceAway;
		DistanceCalculator.Distance distance = DistanceCalculator.getFormattedDistanceWithUnitFrom(distanceAway);
		traffiDistance.setText(distance.getDistanceFormatted());
		// Any unit other than METERS is labelled km.
		if (distance.getDistanceUnit() == DistanceCalculator.DistanceUnit.METERS) {
			distanceUnit.setText("m");
		} else {
			distanceUnit.setText("km");
		}

		// An invalid distance hides both the number and its unit while keeping their space.
		if (distance.isValid()) {
			traffiDistance.setVisibility(View.VISIBLE);
			distanceUnit.setVisibility(View.VISIBLE);
		} else {
			traffiDistance.setVisibility(View.INVISIBLE);
			distanceUnit.setVisibility(View.INVISIBLE);
		}
	}

	private double getDistance() {
		Location currentLocation = mCurrentLocation == null ? Config.currentLocation : mCurrentLocation;
		return TraffiHelper.getDistanceBetween(currentLocation, mTraffiListItemWrapper.getTraffi());
	}

	private void setTitleColor() {
		double distance = mTraffiListItemWrapper.getTraffi().distance;
		// Near means a distance from zero up to and including the preference value, compared as
		// is: with a preference of 5, a distance of 3 or 5 gets the near colour, while a negative
		// distance always gets the default.
		if (distance >= 0 && distance <= PreferencesManager.getInstance().getDistance()) {
			traffiTitle.setTextColor(context().getResources().getColor(R.color.traffi_list_title_near_user));
		} else {
			traffiTitle.setTextColor(context().getResources().getColor(R.color.traffi_list_title_default));
		}
	}

	private void setDescription() {
		final Traffi traffi = mTraffiListItemWrapper.getTraffi();

		// POLICE entries never show a description. FIX and HUGO entries show it only when it is
		// non-empty and not made only of digits, commas, dots and spaces, so "1,5" or "80" is
		// hidden while "80 km/h" is shown; every other type shows any non-empty description.
		if (traffi.getTraffiType() == TraffiType.POLICE) {
			traffiDescription.setVisibility(View.GONE);
		} else if (traffi.getTraffiType() == TraffiType.FIX || traffi.getTraffiType() == TraffiType.HUGO) {
			if (!TextUtils.isEmpty(traffi.descr) && !traffi.descr.matches("[0-9,. ]+")) {
				traffiDescription.setText(traffi.descr);
				traffiDescription.setVisibility(View.VISIBLE);
			} else {
				traffiDescription.setVisibility(View.GONE);
			}
		} else {
			if (!TextUtils.isEmpty(traffi.descr)) {
				traffiDescription.setText(traffi.descr);
				traffiDescription.setVisibility(View.VISIBLE);
			} else {
				traffiDescription.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Advert rows can never be swiped or deleted.
	 */
	private void setupAdvert() {
		traffiContainer.setVisibility(View.GONE);
		advertContainer.setVisibility(View.VISIBLE);
		mSwipeLayout.setSwipeEnabled(false);
		mDelete.setClickable(false);
		openAdvertInWebView();
	}

	private void openAdvertInWebView() {
		final Advert currentAdv = getAdvertForRow();

		// The container is hidden first and shown only once an advert is chosen, so with none the
		// row shows neither container.
		advertContainer.setVisibility(View.GONE);

		if (currentAdv == null) {
			return;
		}

		advertContainer.setVisibility(View.VISIBLE);

		// On each finger lift the tap is tracked and a one-shot WebViewClient is installed;
		// returning false lets the WebView still handle the touch itself.
		advertWebview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					TrackingManager.getInstance().trackTapOnTraffiAdvert(currentAdv.title);
					advertWebview.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(final WebView view, String url) {
							// The URL the tap leads to goes to the listener unless it is empty or
							// about:blank; returning true keeps the WebView from loading it
							// itself.
							if (!TextUtils.isEmpty(url) && !url.equalsIgnoreCase("about:blank") && mTraffiEventListener != null) {
								mTraffiEventListener.onOpenUrlInBrowser(url);
							}
							// Dropping the client after the first URL gives later loads default
							// handling until the next tap.
							advertWebview.setWebViewClient(null);
							return true;
						}
					});
				}
				return false;
			}
		});

		// A client left over from an earlier tap on this reused row must not catch this advert's URLs.
		advertWebview.setWebViewClient(null);

		AdvertWebView.DisplayableAdvert displayableAdvert = new AdvertWebView.DisplayableAdvert(currentAdv.baseUrl, currentAdv.code, new Size(320, currentAdv.heightInPixel));
		// Only NORMAL provider content is resized.
		displayableAdvert.resizeContent = currentAdv.getAdvertProvider() == Advert.Provider.NORMAL;
		advertWebview.loadAdvert(displayableAdvert);
		advertWebview.requestFocus();
		// An appearance is tracked on every bind of an advert row.
		TrackingManager.getInstance().trackTraffiAdvertAppear(currentAdv.title);

	}

	/**
	 * Type 4 adverts qualify only when the row has a current location that the advert contains;
	 * every other type is a backup. With two type 4 adverts containing the user and three others,
	 * one of the two is returned; if neither contains the user, one of the three is; with no
	 * adverts the result is null. The pick is random on each call, so a rebound row may show a
	 * different advert.
	 */
	private Advert getAdvertForRow() {
		List<Advert> proximityAdverts = new ArrayList<Advert>();
		List<Advert> backupAdverts = new ArrayList<Advert>();

		for (Advert advert : mTraffiListItemWrapper.getAdverts()) {
			if (advert.type == 4) {
				// Uses only the location given to bind, without the Config fallback used for
				// distances.
				if (mCurrentLocation != null) {
					LatLng userLocation = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
					if (advert.containsLocation(userLocation)) {
						proximityAdverts.add(advert);
					}
				}
			} else {
				backupAdverts.add(advert);
			}
		}

		if (!proximityAdverts.isEmpty()) {
			return proximityAdverts.get(new Random().nextInt(proximityAdverts.size()));
		} else if (!backupAdverts.isEmpty()) {
			return backupAdverts.get(new Random().nextInt(backupAdverts.size()));
		} else {
			return null;
		}
	}

}
