/*
 * Feeds a list view from an ArrayList of Traffi items and binds each row through a ViewHolder
 * whose seven views are looked up by the resource ids in the is array. Rows flagged isAdvertRow
 * hide the detail layout. If Cache.mAdvertsTypeTraffi holds adverts whose row equals the position
 * and the device is online, one of them, picked at random, is loaded into a web view sized from
 * the shorter display side. Other rows show the title, a time range or fixed label, a type icon
 * and a distance from Config.currentLocation, and the title colour changes when the item is within
 * the preferred distance. getView writes back into the shared items: it stores the distance and,
 * for advert rows, overwrites the title.
 */
package com.ralrilio.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralrilio.ApplicationObjectClass;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.bc.PreferencesConnector;
import com.ralrilio.bo.Advert;
import com.ralrilio.bo.Cache;
import com.ralrilio.bo.Traffi;
import com.ralrilio.ui.MainActivity;
import com.ralrilio.util.DensitiyPixelConverter;
import com.ralrilio.util.InternetStatusHelper;
import com.ralrilio.util.OwnWebView;
import com.ralrilio.util.TraffiLogger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;

/**
 * Adapter for traffi list items. Rows marked as advert rows show a randomly
 * chosen advertisement in a web view instead of the traffi details.
 */
public class SpecialAdapterTraffi extends SimpleAdapter {

	/**
	 * The backing list is kept by reference, so changes made by the caller or by getView show on
	 * the next bind, and getCount reads its size.
	 */
	private ArrayList<Traffi> mItems;
	private LayoutInflater mInflater;
	/**
	 * Caches a row's child views on the inflated layout through setTag, so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder {
		TextView title;
		TextView time;
		TextView distance;
		ImageView listcolor;
		OwnWebView advert;
		RelativeLayout parentLayout;
		LinearLayout advertLayout;
	}
	/**
	 * Child view ids in fixed order: title, time, distance, colour icon, advert web view, advert
	 * layout, parent layout. getView reads indexes 0 to 6, so the array needs at least seven
	 * entries.
	 */
	public int[] is;
	/**
	 * Layout resource inflated for each new row.
	 */
	public int header;
	public Context mContext;
	public static final String KEY_ID = "KEY_ID";

	public static boolean firstPage = true;

	public SpecialAdapterTraffi(Context context,
			ArrayList<Traffi> items, int header, int[] is) {
		// The superclass gets an empty data list and no keys, so its own binding has nothing to
		// show; getCount and getView use mItems instead.
		super(context,
				new ArrayList<>(),
				header, new String[0], is);

		mItems = items;
		this.is = is;
		this.header = header;
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			// Inflated without a parent, so the root's layout params are not resolved against the
			// list view.
			convertView = mInflater.inflate(header, null);

			holder = new ViewHolder();
			
			holder.title = (TextView) convertView.findViewById(is[0]);
			holder.time = (TextView) convertView.findViewById(is[1]);
			holder.distance = (TextView) convertView.findViewById(is[2]);
			holder.listcolor = (ImageView) convertView.findViewById(is[3]); 
			holder.advert = (OwnWebView)convertView.findViewById(is[4]);  
			holder.advertLayout = (LinearLayout)convertView.findViewById(is[5]);
			holder.parentLayout = (RelativeLayout)convertView.findViewById(is[6]);
			convertView.setTag(holder);

		} else {

			// A recycled view carries the holder that was set when it was first inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		
		// getCount is the item count, so this only skips binding when the list is empty.
		if (getCount() > 0) {
			
			// Advert rows swap the detail layout for the advert layout, and the else branch swaps
			// it back, so a recycled view never keeps the wrong one.
			if(mItems.get(position).isAdvertRow){
				
				holder.advertLayout.setVisibility(View.VISIBLE);
				holder.parentLayout.setVisibility(View.GONE);

				// Collects each cached traffi advert whose row field equals this list position; an
				// advert with row 3 can only appear at position 3.
				ArrayList<Advert> advertsForRow = new ArrayList<Advert>();
				
				if(Cache.mAdvertsTypeTraffi != null && Cache.mAdvertsTypeTraffi.size() > 0){
					
					for(Advert adv : Cache.mAdvertsTypeTraffi){
						
						TraffiLogger.debug("Advert row: " + adv.row);
						TraffiLogger.debug("Advert row category: " + adv.categoryId);
						
						if(adv.row == position)advertsForRow.add(adv);
					}
					
				}
				
				// With no matching advert or no connection, the advert layout is hidden as well,
				// which leaves both layouts of the row gone.
				if(advertsForRow.size() > 0 && InternetStatusHelper.getInternetStatus(ApplicationObjectClass.getAppContext())){
					
					// Picks one matching advert uniformly at random, so binding the same row again
					// can show a different advert.
					final Advert currentAdv = advertsForRow.get(new Random().nextInt(advertsForRow.size()));
					
					
					TraffiLogger.debug("Selected advertRow: " + currentAdv.title);
					
					final int pos = position;
					
					// Overwrites the item's title with the advert title, which the touch and
					// appearance tracking events read back through pos.
					mItems.get(pos).title = currentAdv.title;
					

					String data = "<html><head><style type='text/css'>body{img {max-width: 100%;height: 100%;} div,p,span,a {max-width: 100%;,max-height: 100%;}}</style></head><body style='margin:0;padding:0;'><p align='justify'><center>" + currentAdv.code + "</center></p></body></html>";
					// Wraps the advert's HTML code in a centred body whose images and text blocks
					// get the DISPLAY_WIDTH and MAX_WIDTH placeholders, replaced below.
					String dataTemplate = "<html><head><style type='text/css'>body,html {background:transparent}img {width: DISPLAY_WIDTH; max-width:MAX_WIDTH;height: %dpx;}div,p,span,a {width: DISPLAY_WIDTH; max-width:MAX_WIDTH;height: %dpx; margin:0; padding:0;}</style></head><body style='margin:0;padding:0;'><p align='justify'><center>" + currentAdv.code + "</center></p></body></html>";
					String mimeType = "text/html";
					String encoding = "utf-8";
	
					holder.advert.getSettings().setJavaScriptEnabled(true);
					holder.advert.setBackgroundColor(0xFFE2DFD8);		

			    	holder.advertLayout.setVisibility(View.VISIBLE);
			    	
			    	
			    	WindowManager mWinMgr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			    	int displayWidth = mWinMgr.getDefaultDisplay().getWidth();
			    	int displayHeight = mWinMgr.getDefaultDisplay().getHeight();
			    	// 22 dp converted to pixels, used as the margin subtracted from the advert
			    	// width.
			    	int px10 = DensitiyPixelConverter.toPixel(ApplicationObjectClass.getAppContext(), 22);
			    	int width = 0;

			    	// use the shorter display side so the advert fits in both orientations
			    	if (displayHeight > displayWidth) width = displayWidth;
			    	else width = displayHeight;
			                 	
			    	// Example: with a 720 px shorter side and a margin that converts to 66 px, the
			    	// template gets width 654px and max-width 720px.
			    	dataTemplate = dataTemplate.replace("DISPLAY_WIDTH", ((width - px10) + "px"));
			    	dataTemplate = dataTemplate.replace("MAX_WIDTH", (width + "px"));			
	
					ViewGroup.LayoutParams webviewLayoutParams = holder.advert.getLayoutParams();
					// The web view width matches the DISPLAY_WIDTH value written into the
					// template.
					webviewLayoutParams.width = width - px10;
					double ratio = 0;
					
					
					// Heights scale against a 320 px reference width. Up to 320, the height scales
					// by width/320: a 50 px advert in a 640 px view becomes 100 px. Above 320, the
					// view width scales by height/320: a 480 px advert in a 640 px view becomes
					// 960 px.
					if(currentAdv.heightInPixel <= 320){
						ratio = (double)((double)webviewLayoutParams.width / (double)320);
						webviewLayoutParams.height = (int) (currentAdv.heightInPixel * ratio);
					}else if(currentAdv.heightInPixel > 320){
						ratio = (double)((double)currentAdv.heightInPixel / (double)320);
						webviewLayoutParams.height = (int) (webviewLayoutParams.width * ratio);
					}
		
					holder.advert.setLayoutParams(webviewLayoutParams);
					// A scale of 100 with the wide viewport off shows the content at full size
					// instead of zooming out to fit.
					holder.advert.setInitialScale(100);
					holder.advert.getSettings().setUseWideViewPort(false);
					holder.advert.setHorizontalScrollBarEnabled(false);
					holder.advert.setVerticalScrollBarEnabled(false);
					holder.advert.setPadding(0, 0, 0, 0);
					// onTouch runs for every motion event of a touch, so the tap event can be
					// tracked several times per tap. Returning false still lets the web view
					// handle the touch.
					holder.advert.setOnTouchListener(new View.OnTouchListener(){
					    public boolean onTouch(View v, MotionEvent event){	
					    	((MainActivity)mContext).tracker.trackEvent("_trackEvent", "TapOnTraffiAdvert", "TapOnTraffiAdvert:"+mItems.get(pos).title,-1);  					    						    	
					    	return false;
					    }
					});

			    			
			    	// if there is a baseurl available
					if(currentAdv.baseUrl != null && !currentAdv.baseUrl.equals("")){
						// A base URL lets relative links and resources in the advert code resolve
						// against it; without one, the data loads with a null base.
						TraffiLogger.debug("Advert with baseUrl: " + currentAdv.baseUrl);
						holder.advert.loadDataWithBaseURL(currentAdv.baseUrl, dataTemplate, "text/html", encoding, null);
					}else{
						holder.advert.loadDataWithBaseURL(null, dataTemplate, mimeType, encoding, null);
					}

					((MainActivity)mContext).tracker.trackEvent("_trackEvent", "AppearTraffiAdvert", "AppearTraffiAdvert:"+mItems.get(pos).title,-1);  					    						    	

				}else{
					holder.advertLayout.setVisibility(View.GONE);
					
				}
				
			}else{

				// Normal rows show the details and hide any advert layout left over from a
				// recycled advert row.
				holder.advertLayout.setVisibility(View.GONE);
				holder.parentLayout.setVisibility(View.VISIBLE);
				
				// A null title is shown as a single space, so a recycled view does not keep the
				// old text.
				String item = mItems.get(position).title; 
				if (item != null) {
					holder.title.setText(item);
				} else {
					holder.title.setText(" ");
				}
				
				// Fixed items get the fixed label and icon instead of a time range and type icon.
				if (mItems.get(position).fix == true){
					holder.time.setText(R.string.notification_traffi_fix);
					holder.listcolor.setImageResource(R.drawable.abc_textfield_searchview_right_holo_light);
				} else {
					
					if(mItems.get(position).startdate != null && mItems.get(position).enddate != null){
						// Takes characters 11 to 15 of each date string, which for a string laid
						// out as yyyy-MM-dd HH:mm:ss is the HH:mm part; a shorter string throws
						// StringIndexOutOfBoundsException.
						item = mItems.get(position).startdate.substring(11,16)+" - "+mItems.get(position).enddate.substring(11,16);	
						if (item != null) {
							holder.time.setText(item);
						}
					}else{
						holder.time.setText(" ");

					}

					// Type 0 picks its icon by fromuser, and types 1 and 2 have fixed icons. Any
					// other type leaves the icon from a previous bind in place.
					if(mItems.get(position).type == 0){

						if(mItems.get(position).fromuser == true){					
							holder.listcolor.setImageResource(R.drawable.action_map_mode_default);
						}else{
							holder.listcolor.setImageResource(R.drawable.action_mail_night_mode);
						}

					}
					else if(mItems.get(position).type == 1){
						holder.listcolor.setImageResource(R.drawable.action_map_mode_default);
					}
					else if(mItems.get(position).type == 2){
						holder.listcolor.setImageResource(R.drawable.action_mail);
					}
				}
				
				// Distance text and title colour are reset first, because a recycled view may hold
				// another row's values.
				holder.distance.setText(" ");
				holder.title.setTextColor(Color.parseColor("#000000"));
							
				// With a current location, the distance in metres is recomputed and stored on the
				// item; otherwise the last stored value is used.
				if(Config.currentLocation != null){

			        Location traffiLocation = new Location("");
			        traffiLocation.setLatitude(mItems.get(position).lat);
			        traffiLocation.setLongitude(mItems.get(position).lng);
			        
					mItems.get(position).distance = Config.currentLocation.distanceTo(traffiLocation);
					
				}
				
				// A zero or negative distance leaves the text blank. Below 1000 the text is
				// rounded metres. From 1000 to under 10000 it is kilometres with one decimal, for
				// example 2345 gives 2.3 km. From 10000 up it is whole kilometres, for example
				// 12600 rounds to 13 km.
				if(mItems.get(position).distance > 0){

					long kmDist = Math.round((double)mItems.get(position).distance / (double)1000);

					if(mItems.get(position).distance < 1000)
						holder.distance.setText(Math.round(mItems.get(position).distance)+" m");
					else if(mItems.get(position).distance >= 1000 && mItems.get(position).distance < 10000){
						DecimalFormat df = new DecimalFormat("#.0");					
						String formate = df.format((double)mItems.get(position).distance / (double)1000);
						holder.distance.setText(formate+" km");
					}else{					
						holder.distance.setText(kmDist+" km");
					}
					
					// Items within the distance stored in preferences get a different title colour
					// from the rest.
					if(mItems.get(position).distance <= PreferencesConnector.getInstance().getDistance()){
						holder.title.setTextColor(Color.parseColor("#B50000"));						
					}else{
						holder.title.setTextColor(Color.parseColor("#000000"));	
					}

				}
				

			}
		}

		return convertView;
	}

}
