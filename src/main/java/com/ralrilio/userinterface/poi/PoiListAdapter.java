/*
 * Backs a list of mixed rows (a cumulative header, POI categories, POIs and adverts), all drawn
 * from one inflated layout whose sections are shown or hidden per row on each bind. getView
 * records which holder was last bound at each position, and onItemClickAtPosition uses that map to
 * animate the action panel of the clicked row; at most one row is expanded at a time. Action
 * buttons carry the row's Poi as their view tag, and their click listeners pass it to the
 * registered IPoiActionEventListener. Distances are recomputed from the stored location each time
 * a POI row is bound, and one randomly chosen advert is loaded per advert row bind.
 */
package com.ralrilio.userinterface.poi;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.tracking.TrackingManager;
import com.ralrilio.model.Advert;
import com.ralrilio.model.poi.Poi;
import com.ralrilio.userinterface.BrowserActivity;
import com.ralrilio.userinterface.util.AnimationHelper;
import com.ralrilio.userinterface.util.FontManager;
import com.ralrilio.userinterface.util.ImageLoaderHelper;
import com.ralrilio.userinterface.util.Size;
import com.ralrilio.userinterface.view.AdvertWebView;
import com.ralrilio.util.DistanceCalculator;
import com.ralrilio.util.InternetStatusHelper;
import com.ralrilio.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class PoiListAdapter extends BaseAdapter {
    /**
     * Position of the one row whose action panel is open, or INVALID_POSITION when none is. It is
     * read on every POI bind, so recycled views restore the open state. It changes only through
     * onItemClickAtPosition and clearExpandedListItem.
     */
    private int mExpandedPosition = ListView.INVALID_POSITION;
    private Activity mActivity;
    private ArrayList<PoiListItemWrapper> mPoiListItems;
    private Location mCurrentLocation;
    /**
     * Maps a list position to the holder last bound there. Recycled rows leave old entries behind,
     * so one holder can appear under several positions; an entry is current only while the
     * holder's currentPosition equals its key.
     */
    private HashMap<Integer, PoiViewHolder> mPositionViewHolder;
    /**
     * May be null, in which case action clicks do nothing.
     */
    private IPoiActionEventListener mPoiActionEventListener;

    /**
     * Every row kind uses the same layout, so one holder keeps references to all sections, and
     * setViewValues decides which container is visible.
     */
    private static class PoiViewHolder {
        public View cumulativeContainer;
        public TextView cumulativeTitle;

        public View categoryContainer;
        public ImageView categoryImage;
        public TextView categoryTitle;

        public View poiContainer;
        public View poiDataContainer;
        public ImageView poiImage;
        public TextView poiTitle;
        public TextView poiAddress;
        public TextView poiDistance;
        public TextView poiDistanceUnit;
        public View poiActionsContainer;
        public View poiActionNavigate;
        public ImageView poiActionNavigateImage;
        public TextView poiActionNavigateTitle;
        public View poiActionMap;
        public ImageView poiActionMapImage;
        public TextView poiActionMapTitle;
        public View poiActionCall;
        public ImageView poiActionCallImage;
        public TextView poiActionCallTitle;
        public View poiActionWeb;
        public ImageView poiActionWebImage;
        public TextView poiActionWebTitle;

        public View poiAdvertContainer;
        public AdvertWebView poiAdvertWebView;
        public ProgressBar poiAdvertProgress;

        /**
         * Position last bound into this holder. The POI binding methods read the item through this
         * field instead of a position parameter.
         */
        public int currentPosition;
    }

    /**
     * The list is stored as given, so later changes made by the caller to the same list are seen
     * by the adapter.
     */
    public PoiListAdapter(Activity activity, ArrayList<PoiListItemWrapper> poiListItems, Location currentLocation) {
        mActivity = activity;
        mPoiListItems = poiListItems;
        mCurrentLocation = currentLocation;
        mPositionViewHolder = new HashMap<>();
    }

    /**
     * Old map entries refer to positions in the previous list, so they are dropped. The expanded
     * position is kept; clearExpandedListItem resets it separately. Nothing here redraws the list.
     */
    public void updatePoiListItems(ArrayList<PoiListItemWrapper> poiListItems) {
        mPoiListItems = poiListItems;
        mPositionViewHolder.clear();
    }

    public void clearExpandedListItem() {
        mExpandedPosition = ListView.INVALID_POSITION;
    }

    /**
     * Only the next bind of a POI row uses the new location; rows already on screen keep their old
     * distance text until they are rebound.
     */
    public void updateCurrentLocation(Location currentLocation) {
        mCurrentLocation = currentLocation;
    }

    public void setPoiActionEventListener(IPoiActionEventListener poiActionEventListener) {
        mPoiActionEventListener = poiActionEventListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PoiViewHolder poiViewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_poi, null);
            poiViewHolder = createViewHolderFrom(convertView);
            applyTypeFaceForViews(poiViewHolder);
            setViewListeners(poiViewHolder);
            convertView.setTag(poiViewHolder);
        } else {
            poiViewHolder = (PoiViewHolder) convertView.getTag();
        }
        // Must be set before setViewValues, because the POI binding steps look up the item through
        // this field.
        poiViewHolder.currentPosition = position;
        // A recycled holder stays under its previous key as well, so lookups by position can
        // return a holder that now shows another row.
        mPositionViewHolder.put(position, poiViewHolder);
        setViewValues(poiViewHolder, position);
        return convertView;
    }

    /**
     * The casts assume the view types declared in list_item_poi; a mismatch fails here with a
     * ClassCastException.
     */
    private PoiViewHolder createViewHolderFrom(View cell) {
        PoiViewHolder cellHolder;
        cellHolder = new PoiViewHolder();
        cellHolder.cumulativeContainer = cell.findViewById(R.id.poi_item_cumulative_container);
        cellHolder.cumulativeTitle = (TextView) cell.findViewById(R.id.poi_item_cumulative_title);

        cellHolder.categoryContainer = cell.findViewById(R.id.poi_item_category_container);
        cellHolder.categoryImage = (ImageView) cell.findViewById(R.id.poi_item_category_image);
        cellHolder.categoryTitle = (TextView) cell.findViewById(R.id.poi_item_category_title);

        cellHolder.poiContainer = cell.findViewById(R.id.poi_item_poi_container);
        cellHolder.poiDataContainer = cell.findViewById(R.id.poi_item_poi_data_container);
        cellHolder.poiImage = (ImageView) cell.findViewById(R.id.poi_item_poi_image);
        cellHolder.poiTitle = (TextView) cell.findViewById(R.id.poi_item_poi_title);
        cellHolder.poiAddress = (TextView) cell.findViewById(R.id.poi_item_poi_address);
        cellHolder.poiDistance = (TextView) cell.findViewById(R.id.poi_item_poi_distance);
        cellHolder.poiDistanceUnit = (TextView) cell.findViewById(R.id.poi_item_poi_distance_unit);
        cellHolder.poiActionsContainer = cell.findViewById(R.id.poi_item_poi_actions_container);
        cellHolder.poiActionNavigate = cell.findViewById(R.id.poi_item_poi_action_navigate);
        cellHolder.poiActionNavigateImage = (ImageView) cell.findViewById(R.id.poi_item_poi_action_navigate_image);
        cellHolder.poiActionNavigateTitle = (TextView) cell.findViewById(R.id.poi_item_poi_action_navigate_title);
        cellHolder.poiActionMap = cell.findViewById(R.id.poi_item_poi_action_map);
        cellHolder.poiActionMapImage = (ImageView) cell.findViewById(R.id.poi_item_poi_action_map_image);
        cellHolder.poiActionMapTitle = (TextView) cell.findViewById(R.id.poi_item_poi_action_map_title);
        cellHolder.poiActionCall = cell.findViewById(R.id.poi_item_poi_action_call);
        cellHolder.poiActionCallImage = (ImageView) cell.findViewById(R.id.poi_item_poi_action_call_image);
        cellHolder.poiActionCallTitle = (TextView) cell.findViewById(R.id.poi_item_poi_action_call_title);
        cellHolder.poiActionWeb = cell.findViewById(R.id.poi_item_poi_action_web);
        cellHolder.poiActionWebImage = (ImageView) cell.findViewById(R.id.poi_item_poi_action_web_image);
        cellHolder.poiActionWebTitle = (TextView) cell.findViewById(R.id.poi_item_poi_action_web_title);

        cellHolder.poiAdvertContainer = cell.findViewById(R.id.poi_item_advert_container);
        cellHolder.poiAdvertWebView = (AdvertWebView) cell.findViewById(R.id.poi_item_advert_webview);
        cellHolder.poiAdvertProgress = (ProgressBar) cell.findViewById(R.id.poi_item_advert_progress);

        return cellHolder;
    }

    private void applyTypeFaceForViews(PoiViewHolder cellHolder) {
        cellHolder.cumulativeTitle.setTypeface(FontManager.getInstance().getRobotoBold());
        cellHolder.categoryTitle.setTypeface(FontManager.getInstance().getRobotoBold());
        cellHolder.poiTitle.setTypeface(FontManager.getInstance().getRobotoBold());
        cellHolder.poiDistance.setTypeface(FontManager.getInstance().getRobotoCondensedRegular());
        cellHolder.poiAddress.setTypeface(FontManager.getInstance().getRobotoLight());
        cellHolder.poiDistanceUnit.setTypeface(FontManager.getInstance().getRobotoLight());
        cellHolder.poiActionNavigateTitle.setTypeface(FontManager.getInstance().getRobotoLight());
        cellHolder.poiActionMapTitle.setTypeface(FontManager.getInstance().getRobotoLight());
        cellHolder.poiActionCallTitle.setTypeface(FontManager.getInstance().getRobotoLight());
        cellHolder.poiActionWebTitle.setTypeface(FontManager.getInstance().getRobotoLight());
    }

    /**
     * Called once per inflated row. Each listener finds its data through the clicked view's tag,
     * which setCurrentItemOnPoiActionsAsTag refreshes on every POI bind.
     */
    private void setViewListeners(final PoiViewHolder cellHolder) {
        setNavigateToPoiListener(cellHolder);
        setShowPoiOnMapListener(cellHolder);
        setCallPoiListener(cellHolder);
        setOpenPoiWebSiteListener(cellHolder);
    }

    private void setNavigateToPoiListener(PoiViewHolder cellHolder) {
        // If the tag holds something other than a Poi, the cast fails; the error is logged and the
        // listener is not called. A null tag casts without error, so null is passed to the
        // listener.
        cellHolder.poiActionNavigate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mPoiActionEventListener != null) {
                    try {
                        Poi poi = (Poi) view.getTag();
                        mPoiActionEventListener.onNavigateToPoi(poi);
                    } catch (ClassCastException e) {
                        Logger.error(e.getMessage());
                    }
                }
            }
        });
    }

    private void setShowPoiOnMapListener(PoiViewHolder cellHolder) {
        // Same tag-to-Poi handling as the navigate action, forwarded to onShowPoiOnMap.
        cellHolder.poiActionMap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mPoiActionEventListener != null) {
                    try {
                        Poi poi = (Poi) view.getTag();
                        mPoiActionEventListener.onShowPoiOnMap(poi);
                    } catch (ClassCastException e) {
                        Logger.error(e.getMessage());
                    }
                }
            }
        });
    }

    private void setCallPoiListener(PoiViewHolder cellHolder) {
        // Same tag-to-Poi handling as the navigate action, forwarded to onCallPoi.
        cellHolder.poiActionCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mPoiActionEventListener != null) {
                    try {
                        Poi poi = (Poi) view.getTag();
                        mPoiActionEventListener.onCallPoi(poi);
                    } catch (ClassCastException e) {
                        Logger.error(e.getMessage());
                    }
                }
            }
        });
    }

    private void setOpenPoiWebSiteListener(PoiViewHolder cellHolder) {
        // Same tag-to-Poi handling as the navigate action, forwarded to onOpenPoiWebPage.
        cellHolder.poiActionWeb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mPoiActionEventListener != null) {
                    try {
                        Poi poi = (Poi) view.getTag();
                        mPoiActionEventListener.onOpenPoiWebPage(poi);
                    } catch (ClassCastException e) {
                        Logger.error(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Every container is hidden first because a recycled row may still show the previous kind's
     * section. For example, a holder that last showed an advert and is reused for a category ends
     * up showing only the category. The checks run in a fixed order (cumulative, category, POI,
     * advert), so the first flag that matches decides the row kind.
     */
    private void setViewValues(PoiViewHolder cellHolder, int position) {
        resetAllLayout(cellHolder);
        PoiListItemWrapper wrapper = mPoiListItems.get(position);
        if (wrapper.isShowsCumulative()) {
            setViewValuesForCumulativeItem(cellHolder);
        } else if (wrapper.isPoiCategory()) {
            setViewValuesForPoiCategory(cellHolder, wrapper);
        } else if (wrapper.isPoi()) {
            setViewValuesForPoi(cellHolder);
        } else if (wrapper.isAdvert()) {
            setViewValuesForPoiAdvert(cellHolder, wrapper);
        } else {
            // An item that matches no kind is left blank, with all containers hidden.
            resetAllLayout(cellHolder);
        }
    }

    private void resetAllLayout(PoiViewHolder cellHolder) {
        cellHolder.cumulativeContainer.setVisibility(View.GONE);
        cellHolder.poiContainer.setVisibility(View.GONE);
        cellHolder.categoryContainer.setVisibility(View.GONE);
        cellHolder.poiAdvertContainer.setVisibility(View.GONE);
        cellHolder.poiActionsContainer.setVisibility(View.GONE);
    }

    private void setViewValuesForCumulativeItem(PoiViewHolder cellHolder) {
        // Only the container is shown; no text is set here, so the title keeps whatever the layout
        // holds.
        cellHolder.cumulativeContainer.setVisibility(View.VISIBLE);
    }

    private void setViewValuesForPoiCategory(PoiViewHolder cellHolder, PoiListItemWrapper wrapper) {
        cellHolder.categoryContainer.setVisibility(View.VISIBLE);
        cellHolder.categoryTitle.setText(wrapper.getPoiCategory().getCategoryName());
        // The three parts are joined with no separator added, so the base URL and endpoint strings
        // must already supply any slashes.
        String link = RalriLio.string(R.string.config_api_url) + RalriLio.string(R.string.config_api_endpoint_poi_category_pictogram) + wrapper.getPoiCategory().getPictogram();
        loadPictogramFor(link, cellHolder.categoryImage);
    }

    /**
     * The defaultpoi drawable is shown both while the image loads and when loading fails, so a row
     * never keeps a stale image from before it was recycled.
     */
    public void loadPictogramFor(String link, ImageView imageView) {
        DisplayImageOptions.Builder displayImageOptionsBuilder = ImageLoaderHelper.getDefaultDisplayImageOptionsBuilder();
        displayImageOptionsBuilder.showImageOnLoading(R.drawable.defaultpoi).showImageOnFail(R.drawable.defaultpoi);
        ImageLoader.getInstance().displayImage(link, imageView, displayImageOptionsBuilder.build());
    }

    /**
     * Text, distance and pictogram are set first, then the action panel's visibility, its enabled
     * states and the Poi tags. The tags must be refreshed on every bind because the listeners were
     * attached only once.
     */
    private void setViewValuesForPoi(PoiViewHolder cellHolder) {
        cellHolder.poiContainer.setVisibility(View.VISIBLE);
        cellHolder.poiTitle.setText(mPoiListItems.get(cellHolder.currentPosition).getPoi().poiName);
        cellHolder.poiAddress.setText(mPoiListItems.get(cellHolder.currentPosition).getPoi().poiDesc);
        setDistanceBasedOn(cellHolder, mPoiListItems.get(cellHolder.currentPosition));
        String link = RalriLio.string(R.string.config_api_url) + RalriLio.string(R.string.config_api_endpoint_poi_pictogram) + mPoiListItems.get(cellHolder.currentPosition).getPoi().pictogram;
        loadPictogramFor(link, cellHolder.poiImage);
        showOrHidePoiActions(cellHolder);
        setPoiActionsState(cellHolder);
        setCurrentItemOnPoiActionsAsTag(cellHolder);
    }

    /**
     * The distance is recalculated on the Poi object itself for each bind, using the adapter's
     * stored location. It is shown only when the location, the distance and the formatted result
     * are all valid. Otherwise the views are made INVISIBLE rather than GONE, so they still take
     * up their space in the layout.
     */
    private void setDistanceBasedOn(PoiViewHolder cellHolder, PoiListItemWrapper wrapper) {
        Poi poi = wrapper.getPoi();
        poi.calculateDistanceToCurrentLocation(mCurrentLocation);
        if (poi.hasValidLocation() && poi.hasValidDistance()) {
            DistanceCalculator.Distance distance = DistanceCalculator.getFormattedDistanceWithUnitFrom(poi.distanceToCurrentLocationInMetres);
            cellHolder.poiDistance.setText(distance.getDistanceFormatted());
            // Any unit other than METERS is labelled km.
            if (distance.getDistanceUnit() == DistanceCalculator.DistanceUnit.METERS) {
                cellHolder.poiDistanceUnit.setText("m");
            } else {
                cellHolder.poiDistanceUnit.setText("km");
            }
            if (distance.isValid()) {
                cellHolder.poiDistance.setVisibility(View.VISIBLE);
                cellHolder.poiDistanceUnit.setVisibility(View.VISIBLE);
            } else {
                cellHolder.poiDistance.setVisibility(View.INVISIBLE);
                cellHolder.poiDistanceUnit.setVisibility(View.INVISIBLE);
            }
        } else {
            cellHolder.poiDistance.setVisibility(View.INVISIBLE);
            cellHolder.poiDistanceUnit.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * clearAnimation stops an expand or collapse that a recycled container may still be running.
     * The expanded row is re-expanded with a zero duration, so it appears open at once when it
     * scrolls back into view.
     */
    private void showOrHidePoiActions(PoiViewHolder cellHolder) {
        cellHolder.poiActionsContainer.clearAnimation();
        if (mExpandedPosition == cellHolder.currentPosition) {
            AnimationHelper.expand(mActivity, null, cellHolder.poiActionsContainer, 0);
        } else {
            cellHolder.poiActionsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Navigate and map need a valid location, call needs a phone number, and web needs a website.
     * TextUtils.isEmpty counts both null and "" as missing. Each button and its icon are enabled
     * or disabled together, while the title views are left as they are.
     */
    private void setPoiActionsState(PoiViewHolder cellHolder) {
        PoiListItemWrapper wrapper = mPoiListItems.get(cellHolder.currentPosition);
        setPoiActionNavigateState(cellHolder, wrapper);
        setPoiActionMapState(cellHolder, wrapper);
        setPoiActionWebState(cellHolder, wrapper);
        setPoiActionCallState(cellHolder, wrapper);
    }

    private void setPoiActionNavigateState(PoiViewHolder cellHolder, PoiListItemWrapper wrapper) {
        if (wrapper.getPoi().hasValidLocation()) {
            cellHolder.poiActionNavigate.setEnabled(true);
            cellHolder.poiActionNavigateImage.setEnabled(true);
        } else {
            cellHolder.poiActionNavigate.setEnabled(false);
            cellHolder.poiActionNavigateImage.setEnabled(false);
        }
    }

    private void setPoiActionMapState(PoiViewHolder cellHolder, PoiListItemWrapper wrapper) {
        if (wrapper.getPoi().hasValidLocation()) {
            cellHolder.poiActionMap.setEnabled(true);
            cellHolder.poiActionMapImage.setEnabled(true);
        } else {
            cellHolder.poiActionMap.setEnabled(false);
            cellHolder.poiActionMapImage.setEnabled(false);
        }
    }

    private void setPoiActionCallState(PoiViewHolder cellHolder, PoiListItemWrapper wrapper) {
        if (TextUtils.isEmpty(wrapper.getPoi().phone)) {
            cellHolder.poiActionCall.setEnabled(false);
            cellHolder.poiActionCallImage.setEnabled(false);
        } else {
            cellHolder.poiActionCall.setEnabled(true);
            cellHolder.poiActionCallImage.setEnabled(true);
        }
    }

    private void setPoiActionWebState(PoiViewHolder cellHolder, PoiListItemWrapper wrapper) {
        if (TextUtils.isEmpty(wrapper.getPoi().website)) {
            cellHolder.poiActionWeb.setEnabled(false);
            cellHolder.poiActionWebImage.setEnabled(false);
        } else {
            cellHolder.poiActionWeb.setEnabled(true);
            cellHolder.poiActionWebImage.setEnabled(true);
        }
    }

    /**
     * The listeners read these tags when clicked, so after a bind each action sends the Poi of
     * this row.
     */
    private void setCurrentItemOnPoiActionsAsTag(PoiViewHolder cellHolder) {
        PoiListItemWrapper wrapper = mPoiListItems.get(cellHolder.currentPosition);
        cellHolder.poiActionNavigate.setTag(wrapper.getPoi());
        cellHolder.poiActionMap.setTag(wrapper.getPoi());
        cellHolder.poiActionCall.setTag(wrapper.getPoi());
        cellHolder.poiActionWeb.setTag(wrapper.getPoi());
    }

    private void setViewValuesForPoiAdvert(final PoiViewHolder cellHolder, PoiListItemWrapper wrapper) {
        // openAdvertInWebView hides the container again right away and shows it only if an advert
        // can be loaded.
        cellHolder.poiAdvertContainer.setVisibility(View.VISIBLE);
        openAdvertInWebView(cellHolder, wrapper);
    }

    /**
     * The container is hidden when there are no adverts or the device is offline. Otherwise one
     * advert is picked at random on each bind; with 3 adverts, nextInt(3) gives an index from 0 to
     * 2. A row can therefore show a different advert each time it is rebound while scrolling.
     */
    private void openAdvertInWebView(final PoiViewHolder cellHolder, final PoiListItemWrapper wrapper) {
        ArrayList<Advert> poiAdverts = wrapper.getAdverts();
        cellHolder.poiAdvertContainer.setVisibility(View.GONE);
        if (poiAdverts == null || poiAdverts.isEmpty() || !InternetStatusHelper.isOnline(mActivity)) {
            return;
        }
        cellHolder.poiAdvertContainer.setVisibility(View.VISIBLE);
        // The position and advert index are copied into final locals so the touch listener can use
        // them later. Each bind replaces the previous touch listener on a recycled WebView.
        final int poiItemPosition = cellHolder.currentPosition;
        Random cyclingRandom = new Random();
        final int advertPosition = cyclingRandom.nextInt(poiAdverts.size());
        final Advert advert = poiAdverts.get(advertPosition);
        cellHolder.poiAdvertWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a finger lift counts as a tap. The listener always returns false, so the
                // WebView still receives the touch and handles the tap itself.
                if (mPoiListItems != null && !mPoiListItems.isEmpty() && event.getAction() == MotionEvent.ACTION_UP) {
                    // The advert is fetched again from the adapter's current list using the
                    // indices captured at bind time.
                    Advert currentAdvert = mPoiListItems.get(poiItemPosition).getAdverts().get(advertPosition);
                    if (currentAdvert != null) {
                        TrackingManager.getInstance().trackTapOnPoiAdvert(currentAdvert.title);
                    }
                    // The next page load after a tap is opened in the in-app browser instead of the advert view
                    cellHolder.poiAdvertWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Empty URLs and about:blank are not opened. The client removes itself
                            // after its first call and returns true, so the advert view never
                            // loads that URL itself.
                            if (!TextUtils.isEmpty(url) && !url.equalsIgnoreCase("about:blank")) {
                                Intent intent = new Intent(mActivity, BrowserActivity.class);
                                intent.putExtra("URL", url);
                                mActivity.startActivity(intent);
                            }
                            cellHolder.poiAdvertWebView.setWebViewClient(null);
                            return true;
                        }
                    });
                }
                return false;
            }
        });
        // The width is fixed at 320 and the height comes from the advert. Content resizing applies
        // only to the NORMAL provider.
        AdvertWebView.DisplayableAdvert displayableAdvert = new AdvertWebView.DisplayableAdvert(advert.baseUrl, advert.code, new Size(320, advert.heightInPixel));
        displayableAdvert.resizeContent = advert.getAdvertProvider() == Advert.Provider.NORMAL;
        cellHolder.poiAdvertWebView.loadAdvert(displayableAdvert);
        cellHolder.poiAdvertWebView.requestFocus();
        // Runs on every bind, so an advert row that scrolls out of view and back in is tracked as
        // appearing again.
        Advert collapsingAdvert = mPoiListItems.get(poiItemPosition).getAdverts().get(advertPosition);
        TrackingManager.getInstance().trackPoiAdvertAppear(collapsingAdvert.title);
    }

    /**
     * Toggles the action panel of the clicked row and does nothing if no holder was ever recorded
     * for that position. With nothing open, the row expands over 300 ms; clicking the open row
     * again collapses it. For example, with row 2 open, clicking row 5 collapses row 2 if its
     * holder still shows row 2, then expands row 5 and sets the expanded position to 5.
     */
    public void onItemClickAtPosition(int position) {
        PoiViewHolder cellHolder = getPoiActionContainerBasedOnPosition(position);
        if (cellHolder == null) {
            return;
        }
        cellHolder.poiActionsContainer.clearAnimation();
        if (mExpandedPosition == ListView.INVALID_POSITION) {
            mExpandedPosition = position;
            AnimationHelper.expand(mActivity, null, cellHolder.poiActionsContainer, 300);
            trackExpandCollapsePoiEvent(position, RowInteractionType.EXPAND);
        } else if (position == mExpandedPosition) {
            mExpandedPosition = ListView.INVALID_POSITION;
            AnimationHelper.collapse(mActivity, null, cellHolder.poiActionsContainer, 300);
            trackExpandCollapsePoiEvent(position, RowInteractionType.COLLAPSE);
        } else {
            PoiViewHolder collapsingCellHolder = getPoiActionContainerBasedOnPosition(mExpandedPosition);
            // The previously expanded row may have no recorded holder, or its holder may now show
            // another row. The stored position still moves to the clicked row, and the old row
            // renders collapsed on its next bind.
            if (collapsingCellHolder != null && collapsingCellHolder.currentPosition == mExpandedPosition) {
                AnimationHelper.collapse(mActivity, null, collapsingCellHolder.poiActionsContainer, 300);
                trackExpandCollapsePoiEvent(mExpandedPosition, RowInteractionType.COLLAPSE);
            }
            mExpandedPosition = position;
            // The container is made visible before the expand animation starts.
            cellHolder.poiActionsContainer.setVisibility(View.VISIBLE);
            AnimationHelper.expand(mActivity, null, cellHolder.poiActionsContainer, 300);
            trackExpandCollapsePoiEvent(mExpandedPosition, RowInteractionType.EXPAND);
        }
    }

    /**
     * Returns null for a position that has not been bound since the map was last cleared.
     */
    private PoiViewHolder getPoiActionContainerBasedOnPosition(int position) {
        return mPositionViewHolder.get(position);
    }

    /**
     * Only POI rows are tracked, by name: EXPAND counts as selecting the POI and COLLAPSE as
     * closing it. ArrayList.get throws for a position outside the list.
     */
    private void trackExpandCollapsePoiEvent(int position, RowInteractionType type) {
        PoiListItemWrapper wrapper = mPoiListItems.get(position);
        if (wrapper != null && wrapper.isPoi()) {
            if (type == RowInteractionType.EXPAND) {
                TrackingManager.getInstance().trackSelectPoi(wrapper.getPoi().poiName);
            } else {
                TrackingManager.getInstance().trackClosePoi(wrapper.getPoi().poiName);
            }
        }
    }

    @Override
    public int getCount() {
        return mPoiListItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mPoiListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay attached to an item when the list is
        // replaced.
        return position;
    }

    /**
     * Each callback receives the Poi taken from the clicked action button's tag.
     */
    public interface IPoiActionEventListener {
        void onNavigateToPoi(Poi poi);

        void onShowPoiOnMap(Poi poi);

        void onCallPoi(Poi poi);

        void onOpenPoiWebPage(Poi poi);
    }

    /**
     * Tells trackExpandCollapsePoiEvent which tracking call to make.
     */
    private enum RowInteractionType {
        EXPAND, COLLAPSE
    }
}
