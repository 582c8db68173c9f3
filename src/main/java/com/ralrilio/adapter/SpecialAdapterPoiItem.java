/*
 * Binds a list of PoiItem objects to rows of one inflated layout, showing each row as a cumulative
 * text row, an advert web view, or a POI or category row with an expandable action panel. getView
 * reuses rows through a ViewHolder whose views are looked up from the viewIds array in a fixed
 * order. The static openedView and openedViewTag track the expanded panel across rebinds, so
 * getView can restore it and click handlers collapse the previous panel before expanding another.
 * Advert rows pick a random matching advert from Cache.mAdvertsTypePoi and size the web view from
 * the display, while POI rows compute distance lazily and wire the navigation, map, call and
 * browser buttons. The context must be a MainActivity, because handlers cast it to reach its
 * tracker and navigatePOIList.
 */
package com.ralrilio.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralrilio.ApplicationObjectClass;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.bo.Advert;
import com.ralrilio.bo.Cache;
import com.ralrilio.bo.Poi;
import com.ralrilio.bo.PoiItem;
import com.ralrilio.ui.MainActivity;
import com.ralrilio.util.DensitiyPixelConverter;
import com.ralrilio.util.ErrorHelper;
import com.ralrilio.util.ExpandCollapseAnimation;
import com.ralrilio.util.ImageLoader;
import com.ralrilio.util.InternetStatusHelper;
import com.ralrilio.util.OwnWebView;
import com.ralrilio.util.TraffiLogger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public class SpecialAdapterPoiItem extends SimpleAdapter {
	/**
	 * Caches the views of one inflated row so a recycled row skips findViewById; the holder is
	 * stored as the row view's tag.
	 */
	static class ViewHolder {
		TextView name, description, distance;
		ImageView image;
		ProgressBar pb;
		ImageView arrow;
		LinearLayout dropdownLayout, advertLayout;
		ImageButton btnNavigate, btnShowOnmap, btnCall, btnOpenBrowser;
		RelativeLayout parentLayout;
		OwnWebView advert;
		TextView cumulativeTextView;
	}

	/**
	 * Dropdown view currently expanded, or null; static, so it is shared by all adapter instances
	 * and updated both by getView and by row clicks.
	 */
	public static View openedView = null;
	public static boolean firstPage = true;
	/**
	 * Tag of the expanded dropdown, of the form "expandLayout" + position; unlike the view object
	 * it survives recycling, so getView uses it to decide which row shows expanded.
	 */
	public static String openedViewTag = null;

	private ArrayList<PoiItem> mItems;
	private LayoutInflater mInflater;

	public static final String KEY_ID = "KEY_ID";

	private ExpandCollapseAnimation animationOpen = null, animationClose = null;
	/**
	 * View ids read by index 0 to 14 in this order: name, image, progress bar, distance, arrow,
	 * description, dropdown, navigate, show-on-map, call and browser buttons, parent layout,
	 * advert web view, advert layout, cumulative text; fewer than 15 entries throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int[] is;

	public Context mContext;
	public ImageLoader imageLoader;
	public int header;

	/**
	 * SimpleAdapter gets an empty map list and no keys, so its own binding does nothing; rows come
	 * from list, kept by reference, so later changes to it show on the next refresh.
	 */
	public SpecialAdapterPoiItem(Context context,
			ArrayList<PoiItem> list, int header, int[] viewIds) {
		super(context, new ArrayList<Map<String, String>>(), header,
				new String[] {}, viewIds);
		mItems = list;
		this.is = viewIds;
		this.header = header;
		mInflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context);
		mContext = context;
	}

	/**
	 * Counts the PoiItem list rather than the empty SimpleAdapter data, so every position passed
	 * to getView indexes mItems.
	 */
	public int getCount() {
		return mItems.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A new row inflates header once and resolves all its views; a recycled row takes the
		// holder from its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(header, null);

			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(is[0]);
			holder.image = (ImageView) convertView.findViewById(is[1]);
			holder.pb = (ProgressBar) convertView.findViewById(is[2]);
			holder.distance = (TextView) convertView.findViewById(is[3]);
			holder.arrow = (ImageView) convertView.findViewById(is[4]);
			holder.description = (TextView) convertView.findViewById(is[5]);
			holder.dropdownLayout = (LinearLayout) convertView
					.findViewById(is[6]);
			holder.btnNavigate = (ImageButton) convertView
					.findViewById(is[7]);
			holder.btnShowOnmap = (ImageButton) convertView
					.findViewById(is[8]);
			holder.btnCall = (ImageButton) convertView.findViewById(is[9]);
			holder.btnOpenBrowser = (ImageButton) convertView
					.findViewById(is[10]);
			holder.parentLayout = (RelativeLayout) convertView
					.findViewById(is[11]);
			holder.advert = (OwnWebView) convertView.findViewById(is[12]);
			holder.advertLayout = (LinearLayout) convertView
					.findViewById(is[13]);
			holder.cumulativeTextView = (TextView) convertView
					.findViewById(is[14]);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Row kind is tested in the order cumulative, advert, then POI or category; each branch
		// resets section visibility because a recycled view may still carry another kind's state.
		if (mItems.get(position).isCumulativeRow()) {
			holder.cumulativeTextView.setVisibility(View.VISIBLE);
			holder.advertLayout.setVisibility(View.GONE);
			holder.parentLayout.setVisibility(View.GONE);
			holder.dropdownLayout.setVisibility(View.GONE);
			
		}else if (mItems.get(position).isAdvertRow()) {
			TraffiLogger.debug("Advert row in position: " + position);
			holder.cumulativeTextView.setVisibility(View.GONE);
			holder.advertLayout.setVisibility(View.VISIBLE);
			holder.parentLayout.setVisibility(View.GONE);
			holder.dropdownLayout.setVisibility(View.GONE);

			// Keeps adverts whose row equals this position and whose categoryId equals the item's
			// parent id; an advert with row 3 and categoryId 7 appears only at position 3 of a
			// list whose item there has parent id 7.
			ArrayList<Advert> advertsForRow = new ArrayList<Advert>();
			if (Cache.mAdvertsTypePoi != null
					&& Cache.mAdvertsTypePoi.size() > 0) {
				for (Advert adv : Cache.mAdvertsTypePoi) {
					TraffiLogger.debug("Advert row: " + adv.row);
					TraffiLogger.debug("Advert row category: " + adv.categoryId);
					TraffiLogger.debug("Advert row current category: "
							+ mItems.get(position).getParentID());
					if (adv.row == position
							&& adv.categoryId == mItems.get(position)
									.getParentID()) {
						advertsForRow.add(adv);
					}
				}
			}
			// With no matching advert or no connection reported by InternetStatusHelper, the
			// advert area is hidden and the row shows nothing.
			if (advertsForRow.size() <= 0
					|| !InternetStatusHelper
							.getInternetStatus(ApplicationObjectClass
									.getAppContext())) {
				holder.advertLayout.setVisibility(View.GONE);
			} else {

				// Chosen at random on every bind, so scrolling back to this row can show a
				// different advert.
				Advert currentAdv = advertsForRow.get(new Random()
						.nextInt(advertsForRow.size()));
				String s = "<html><head><style type='text/css'>body{img {max-width: 100%;height: 100%;} div,p,span,a {max-width: 100%;,max-height: 100%;}}</style></head><body style='margin:0;padding:0;'><p align='justify'><center>"
						+ currentAdv.baseUrl + currentAdv.code + "</center></p></body></html>";

				String html = "<html><head><style type='text/css'>body,html {background:transparent}img {width: DISPLAY_WIDTH; max-width:MAX_WIDTH;height: %dpx;}div,p,span,a {width: DISPLAY_WIDTH; max-width:MAX_WIDTH;height: %dpx; margin:0; padding:0;}</style></head><body style='margin:0;padding:0;'><p align='justify'><center>"
						+ currentAdv.code + "</center></p></body></html>";

				String mime = "text/html";
				String encoding = "utf-8";

				final int pos = position;
				// The item's name becomes the advert title, which the touch listener and the
				// appear event below use as their tracking label.
				mItems.get(pos).setName(currentAdv.title);

				holder.advert.getSettings().setJavaScriptEnabled(true);
				holder.advert.setBackgroundColor(0xffe2dfd8);
				holder.advertLayout.setVisibility(View.VISIBLE);

				int displayWidth;
				int displayHeight;
				WindowManager mWinMgr = (WindowManager) mContext
						.getSystemService(Context.WINDOW_SERVICE);

				displayWidth = mWinMgr.getDefaultDisplay().getWidth();
				displayHeight = mWinMgr.getDefaultDisplay().getHeight();
				// 22 dp converted to pixels for the device density, subtracted from the width as
				// side margin.
				int leftRightMargin = DensitiyPixelConverter.toPixel(
						ApplicationObjectClass.getAppContext(), 22);
				
				int maxWidth;
				// The shorter screen side is used so the advert keeps one width in portrait and
				// landscape; a 1080 by 1920 screen gives 1080 either way.
				if (displayHeight > displayWidth) {
					maxWidth = displayWidth ;
				}
				else {
					maxWidth = displayHeight;
				}
				html = html.replace("DISPLAY_WIDTH",
						(maxWidth - leftRightMargin)
								+ "px");
				html = html.replace("MAX_WIDTH",(maxWidth)
						+ "px");

				ViewGroup.LayoutParams webviewLayoutParams = holder.advert
						.getLayoutParams();
				webviewLayoutParams.width = (maxWidth - leftRightMargin);
			
				// Both branches come to width times heightInPixel divided by 320; with width 1014
				// and heightInPixel 50 the height is 1014 / 320 * 50 = 158.4, truncated to 158.
				if (currentAdv.heightInPixel <= 320) {
					double secondRatio = (double) (webviewLayoutParams.width / (double) (320));
					webviewLayoutParams.height = (int) ((double) currentAdv.heightInPixel * (double) secondRatio);
				} else if (currentAdv.heightInPixel > 320) {
					double firstRatio = (double) ((double) 320 / (double) currentAdv.heightInPixel);
					webviewLayoutParams.height = (int) ((double) webviewLayoutParams.width / (double) firstRatio);
				}

				holder.advert.setLayoutParams(webviewLayoutParams);

				// An initial scale of 100 percent keeps the pixel sizes written into the HTML one
				// to one with screen pixels.
				holder.advert.setInitialScale(100);

				holder.advert.getSettings().setUseWideViewPort(false);
				holder.advert.setHorizontalScrollBarEnabled(false);
				holder.advert.setVerticalScrollBarEnabled(false);
				holder.advert.setPadding(0, 0, 0, 0);

				// Returns false so the web view still handles the touch, such as following a link,
				// after the event is tracked.
				holder.advert.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						((MainActivity) mContext).tracker
								.trackEvent(
										"_trackEvent", // Category
										"TapOnPOIAdvert", // Action
										"TapOnPOIAdvert:"
												+ mItems.get(pos).getName(), // Label
										-1); // Value
						return false;
					}
				});

				// A non-empty baseUrl becomes the document base, so relative references in the
				// advert code resolve against it; otherwise the base is null.
				if (currentAdv.baseUrl != null
						&& !currentAdv.baseUrl.equals("")) {
					TraffiLogger.debug("Advert with baseUrl: "
							+ currentAdv.baseUrl);
					holder.advert.loadDataWithBaseURL(currentAdv.baseUrl,
							html, "text/html", encoding, null);
				} else {
					holder.advert.loadDataWithBaseURL(null, html, mime,
							encoding, null);
				}

				((MainActivity) mContext).tracker
						.trackEvent(
								"_trackEvent", // Category
								"AppearPOIAdvert", // Action
								"AppearPOIAdvert:" + mItems.get(pos).getName(), // Label
								-1); // Value
			}

		} else {
			holder.cumulativeTextView.setVisibility(View.GONE);
			holder.advertLayout.setVisibility(View.GONE);
			holder.parentLayout.setVisibility(View.VISIBLE);
			
			TraffiLogger.debug("POI row in position: " + position);
			

			// Bind the data efficiently with the holder.
			String item = mItems.get(position).getName();

			// A null name shows a single space instead.
			if (item != null) {
				holder.name.setText(item);
			} else {
				holder.name.setText(" ");
			}

			// The placeholder is set before loading so a recycled row does not keep the previous
			// row's image while ImageLoader fetches.
			holder.image.setImageResource(R.drawable.abc_menu_dropdown_panel_holo_dark);

			item = mItems.get(position).getImage();
			// An empty or null image name leaves the placeholder; categories and POIs use
			// different URL prefixes, both prefixed with the host in
			// ApplicationObjectClass.onCreate.
			if (item != null && item.length() > 0) {
				String prefix;
				if (mItems.get(position).isCategory()) {
					prefix = Config.POI_CATEGORY_URL_PREFIX;
				} else {
					prefix = Config.POI_URL_PREFIX;
				}

				imageLoader.DisplayImage(prefix + item, holder.image);
			}

			// The tag encodes the position so it can be compared with openedViewTag.
			holder.dropdownLayout.setTag("expandLayout" + position);

			// when scroll the list or list is removed and created
			// then every dropdown layout is hidden
			if (openedViewTag != null
					&& openedViewTag.equals("expandLayout" + position)) {
				// openedView is repointed at this holder's dropdown, since the view object stored
				// earlier may now be recycled for another position.
				holder.dropdownLayout.setVisibility(View.VISIBLE);
				openedView = holder.dropdownLayout;
				TraffiLogger.debug("Has openedview: " + "expandLayout"
						+ position);
			} else {
				TraffiLogger.debug("No openedView for: " + "expandLayout"
						+ position);
				holder.dropdownLayout.setVisibility(View.GONE);
			}

			// Category rows show only the arrow; clearing the listener stops a recycled row from
			// keeping a POI's expand handler.
			if (mItems.get(position).isCategory()) {
				holder.description.setVisibility(View.GONE);
				holder.distance.setVisibility(View.GONE);
				holder.arrow.setVisibility(View.VISIBLE);
				holder.parentLayout.setOnClickListener(null);
				holder.parentLayout.setClickable(false);
			} else {

				// Any non-category item is cast to Poi, so an item that is neither throws
				// ClassCastException.
				final Poi poi = (Poi) mItems.get(position);
				// Blanked first so a recycled row shows no stale distance when this POI's distance
				// stays 0.
				holder.distance.setText(" ");
				holder.distance.setVisibility(View.VISIBLE);
				holder.arrow.setVisibility(View.GONE);

				// Distance in meters is computed once via Location.distanceTo and cached in
				// poi.distance; 0 means not yet known, so it is retried on later binds once a
				// current location exists.
				if (poi.distance == 0 && Config.currentLocation != null) {
					Location poiLocation = new Location("");
					poiLocation.setLatitude(poi.lat);
					poiLocation.setLongitude(poi.lng);
					poi.distance = Config.currentLocation
							.distanceTo(poiLocation);
				}

				// Under 1000 m shows whole meters (456.7 gives "457 m"); 1000 up to 10000 shows
				// one decimal km (2345 gives "2.3 km"); farther shows rounded whole km (15600
				// gives "16 km").
				if (poi.distance > 0) {
					long distance = Math.round(poi.distance / 1000);

					if (poi.distance < 1000)
						holder.distance.setText(Math.round(poi.distance) + " m");
					else if (poi.distance >= 1000 && poi.distance < 10000) {
						DecimalFormat df = new DecimalFormat("#.0");
						holder.distance
								.setText(df.format(poi.distance / 1000) + " km");
					} else {
						holder.distance.setText(distance + " km");
					}
				}

				item = poi.getDescription();
				if (item != null) {
					holder.description.setText(item);
				} else {
					holder.description.setText(" ");
				}
				holder.description.setVisibility(View.VISIBLE);
				
				// Final copy so the click listener can reach this row's dropdown.
				final ViewHolder holder1 = holder;
				// expanding part (animation mode: 0 = expand, 1 = collapse)
				holder.parentLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// If a different panel is open it collapses and this one expands; if this
						// panel is open it collapses and the state clears; if none is open this
						// one expands. Each expand records the view and its tag.
						View view = holder1.dropdownLayout;
						if (openedViewTag != null) {
							if (!openedViewTag.equals(view.getTag())) {
								TraffiLogger.debug("Close old item and open new: "
										+ openedViewTag
										+ ", "
										+ view.getTag());
								animationClose = new ExpandCollapseAnimation(
										openedView, 300,
										1);
								TraffiLogger.debug("Closeanim started");
								openedView.startAnimation(animationClose);

								animationOpen = new ExpandCollapseAnimation(
										view, 300,
										0);
								TraffiLogger.debug("Openanim started");
								view.startAnimation(animationOpen);
								openedView = view;
								openedViewTag = view.getTag().toString();
								((MainActivity) mContext).tracker
										.trackEvent(
												"_trackEvent", // Category
												"SelectPOI", // Action
												"POI:" + poi.getName(), // Label
												-1); // Value
							} else {
								animationClose = new ExpandCollapseAnimation(
										view, 300,
										1);
								view.startAnimation(animationClose);
								openedView = null;
								openedViewTag = null;
								((MainActivity) mContext).tracker
										.trackEvent(
												"_trackEvent", // Category
												"ClosePOI", // Action
												"ClosePOI:" + poi.getName(), // Label
												-1); // Value
							}

						} else {

							((MainActivity) mContext).tracker.trackEvent(
									"_trackEvent", // Category
									"SelectPOI", // Action
									"POI:" + poi.getName(), // Label
									-1); // Value

							TraffiLogger.debug("Open one item: "
									+ view.getTag());
							animationOpen = new ExpandCollapseAnimation(view,
									300, 0);
							view.startAnimation(animationOpen);
							openedView = view;
							openedViewTag = view.getTag().toString();
						}

					}
				});

				holder.btnNavigate.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Needs a known current location; the maps URL goes from the current
						// coordinates to the POI's, otherwise an error dialog appears.
						if (Config.currentLocation != null && poi != null) {
							final String url = "http://maps.google.com/maps?saddr="
									+ Config.currentLocation.getLatitude()
									+ ","
									+ Config.currentLocation.getLongitude()
									+ "&daddr=" + poi.lat + "," + poi.lng;

							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									mContext);

							// set dialog message
							alertDialogBuilder
									.setMessage(
											R.string.dialog_question_navigation_to_target)
									.setCancelable(false)
									.setPositiveButton(
											R.string.dialog_question_navigation_yes_button,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {

													dialog.dismiss();

													((MainActivity) mContext).tracker
															.trackEvent(
																	"_trackEvent", // Category
																	"NavigatePOI", // Action
																	"NavigatePOI:"
																			+ poi.getName(),
																	-1);

													Intent navigation = new Intent(
															Intent.ACTION_VIEW,
															Uri.parse(url));
													// A chooser with an empty title lets the user pick
													// which app opens the maps URL.
													mContext.startActivity(Intent
															.createChooser(
																	navigation,
																	""));
												}
											})
									.setNegativeButton(
											R.string.dialog_question_navigation_cancel_button,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													((MainActivity) mContext).tracker
															.trackEvent(
																	"_trackEvent", // Category
																	"NavigatePOICancel", // Action
																	"NavigatePOICancel", // Label
																	-1); // Value
													dialog.dismiss();
												}
											});

							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder
									.create();

							// show it
							alertDialog.show();

						} else {
							ErrorHelper
									.showErrorDialog(
											mContext,
											mContext.getString(R.string.error_gps),
											mContext.getString(R.string.error_gpsdetail));
						}
					}
				});

				// Hands the POI to MainActivity to show it on the map.
				holder.btnShowOnmap.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						((MainActivity) mContext).navigatePOIList(poi);
					}
				});

				// The call button works only with a non-empty phone; otherwise its listener is
				// cleared so a recycled row cannot dial an earlier POI's number.
				if (poi.phone != null && !poi.phone.equals("")
						&& poi.phone.length() > 0) {
					holder.btnCall
							.setImageResource(R.drawable.abc_ab_stacked_transparent_light_holo);

					holder.btnCall.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							((MainActivity) mContext).tracker
									.trackEvent(
											"_trackEvent", // Category
											"CallPOI", // Action
											"CallPOI:" + poi.getName(), // Label
											-1); // Value

							// ACTION_DIAL opens the dialer with the number filled in without
							// placing the call.
							Intent callIntent = new Intent(Intent.ACTION_DIAL);
							callIntent.setData(Uri.parse("tel:" + poi.phone));
							mContext.startActivity(callIntent);
						}
					});
				} else {
					holder.btnCall
							.setImageResource(R.drawable.abc_ab_transparent_dark_holo);
					holder.btnCall.setOnClickListener(null);
				}

				// Same pattern for the website: with one, its string is parsed as the URL to open;
				// without, the icon changes and the listener is cleared.
				if (poi.website != null && !poi.website.equals("")
						&& poi.website.length() > 0) {
					holder.btnOpenBrowser
							.setImageResource(R.drawable.abc_cab_background_bottom_holo_light);
					holder.btnOpenBrowser
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									((MainActivity) mContext).tracker
											.trackEvent(
													"_trackEvent", // Category
													"WebPOI", // Action
													"WebPOI:" + poi.getName(), // Label
													-1); // Value

									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(poi.website));
									mContext.startActivity(i);
								}
							});
				} else {
					holder.btnOpenBrowser
							.setImageResource(R.drawable.abc_cab_background_top_holo_dark);
					holder.btnOpenBrowser.setOnClickListener(null);
				}

			}
		}
		return convertView;
	}

}
