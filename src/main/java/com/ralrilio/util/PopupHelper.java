/*
 * Shows a report popup at the top right with two buttons that each open ReportActivity with
 * REPORT_TYPE 1 or 2, then close it. Each button has a resend time stored in preferences. While
 * that time lies in the future the button is disabled and a Handler rewrites its label as an mm:ss
 * countdown each second, then clears the stored time and re-enables the button. Dismissing stops
 * both countdowns and ends the analytics session begun on show. The static views and handlers are
 * replaced whenever the popup is shown.
 */
package com.ralrilio.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ralrilio.R;
import com.ralrilio.bc.PreferencesConnector;
import com.ralrilio.ui.ReportActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PopupHelper
{
	/**
	 * Label views of the most recently shown popup; the countdown handlers write into them.
	 */
	private static TextView mTRaffiText;
	private static TextView mKpmText;
	
	public static GoogleAnalyticsTracker tracker;
	
	/**
	 * Countdown handlers of the most recently shown popup; null until a popup is first set up,
	 * hence the checks in onDismiss.
	 */
	private static Handler mTraffiReSendHandler;
	private static Handler mKpmReSendHandler;
   
    public static void showReportsPopup(final Context context)
    {
    	// Each show starts a new analytics session; onDismiss dispatches queued events and stops
    	// it.
    	tracker = GoogleAnalyticsTracker.getInstance();
		tracker.setDebug(true);
		tracker.startNewSession("UA-00000000-0", 30, context);
		try
		{
	    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	    	View layout = inflater.inflate(R.layout.activity_report,null);
	    	// A background drawable is set because PopupWindow needs one for outside touches and
	    	// the back key to dismiss it.
	    	final PopupWindow reportsPopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    	reportsPopup.setBackgroundDrawable(new BitmapDrawable());
	    	
	    	reportsPopup.setAnimationStyle(R.integer.duration_report_overlay_close);
	    	
	    	// Vertical offset in pixels by screen density: 35 for low, 60 for medium, 75 for any
	    	// other density such as high.
	    	DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    	if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW)
	    	{
	    		reportsPopup.showAtLocation(layout, Gravity.TOP|Gravity.RIGHT, 0, (int) 35);
	    	}
	    	else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
	    	{
	    		reportsPopup.showAtLocation(layout, Gravity.TOP|Gravity.RIGHT, 0, (int) 60);
	    	}
	    	else
	    	{
	    		reportsPopup.showAtLocation(layout, Gravity.TOP|Gravity.RIGHT, 0, (int) 75);
	    	}
	    	reportsPopup.setFocusable(true);
	    	reportsPopup.setOutsideTouchable(true);
	    	reportsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
	    		@Override
	    	    public void onDismiss()
	    		{
	    			tracker.trackEvent("_trackEvent", "CloseReportPopup", "", -1);
	    			
	    	    	TraffiLogger.debug("Popup dismessed");
	    	    	
	    	    	// The handlers act only when "what" is 0. Any countdown already queued is
	    	    	// cleared below and starts again the next time the popup is shown.
	    	    	Message mtr = new Message();
		        	Bundle btr = new Bundle();
		        	btr.putInt("what", 1);
		        	mtr.setData(btr);
		        	
		        	Message mkpm = new Message();
		        	Bundle bkpm = new Bundle();
		        	bkpm.putInt("what", 1);
		        	mkpm.setData(bkpm);
		        	
	    			if (mTraffiReSendHandler != null)
		        	{
		        		mTraffiReSendHandler.sendMessage(mtr);
		        		mTraffiReSendHandler.removeCallbacksAndMessages(null);
		        	}
		        	if (mKpmReSendHandler != null)
		        	{
		        		mKpmReSendHandler.sendMessage(mkpm);
		        		mKpmReSendHandler.removeCallbacksAndMessages(null);
		        	}
		        	
		        	tracker.dispatch();
		        	tracker.stopSession();
	    	    }
	    	});
	    	
	    	final ImageView traffiImage = (ImageView) layout.findViewById(R.id.ReportPopupButtonImageTraffi);
	    	final ImageView kpmImage = (ImageView) layout.findViewById(R.id.ReportPopupButtonImageKPM);
	    	
	    	LinearLayout backgroundLayout = (LinearLayout) layout.findViewById(R.id.ReportPopupBackground);
	    	// Taps on the background close the popup.
	    	backgroundLayout.setOnClickListener(new View.OnClickListener() 
	    	{			
				@Override
				public void onClick(View v)
				{
					reportsPopup.dismiss();
				}
			});
	    	
	    	LinearLayout contentLayout = (LinearLayout) layout.findViewById(R.id.ReportPopupContentLayout);
	    	// A listener that does nothing makes the content area consume its own taps, so they do
	    	// not dismiss the popup through the background.
	    	contentLayout.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v)
				{
					//do nothing
				}
			});
			
	    	ImageButton closeButton = (ImageButton) layout.findViewById(R.id.ReportPopupButtonClose);
	    	closeButton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) 
				{
					reportsPopup.dismiss();
				}
			});
	    	
	    	final LinearLayout traffiLayout = (LinearLayout) layout.findViewById(R.id.ReportPopupButtonFormTraffi);
	    	traffiLayout.setOnClickListener(new View.OnClickListener() 
	    	{
	    		@Override
	    		public void onClick(View v)
	    		{
	    			tracker.trackEvent("_trackEvent", "SelectReportType", "ReportTypeTraffi", -1);
	    			
	    			// Report type 1 is sent for the traffi button; the kpm button below sends 2.
	    			Intent intent = new Intent(context, ReportActivity.class);
	    			intent.putExtra("REPORT_TYPE", 1);
					context.startActivity(intent);
					reportsPopup.dismiss();
	    		}
	    	});
	    	
	    	final LinearLayout kpmLayout = (LinearLayout) layout.findViewById(R.id.ReportPopupButtonFormKPM);
	    	kpmLayout.setOnClickListener(new View.OnClickListener() 
	    	{
	    		@Override
	    		public void onClick(View v) 
	    		{
	    			tracker.trackEvent("_trackEvent", "SelectReportType", "ReportTypeKPM", -1);
	    			
	    			Intent intent = new Intent(context, ReportActivity.class);
	    			intent.putExtra("REPORT_TYPE", 2);
					context.startActivity(intent);
					reportsPopup.dismiss();
	    		}
	    	});
	    	
	    	mTRaffiText = (TextView) layout.findViewById(R.id.ReportPopupButtonTextTraffi);
	    	mKpmText = (TextView) layout.findViewById(R.id.ReportPopupButtonTextKPM);
	    	// A no-argument Handler binds to the calling thread's Looper, so this method must run
	    	// on a thread with one, such as the UI thread.
	    	mTraffiReSendHandler = new Handler()
			{
	    		@Override
	    		public void handleMessage(android.os.Message msg) 
	    		{
	    			// Ticks come from sendEmptyMessageDelayed and carry no data, so getInt returns
	    			// 0 and they pass; the dismiss message stores 1 under "what" and is ignored.
	    			int sentInt =  msg.getData().getInt("what");
	    	        if (sentInt == 0)
	    	        {
	    	        	// While time remains, show it and schedule the next tick a second later;
	    	        	// 90000 ms left shows "01:30".
	    	        	if (getDiffMillis(PreferencesConnector.getInstance().getTraffiReSendTime()) > 0)
		            	{
	    	        		mTRaffiText.setText(getDateFromDiffTime(getDiffMillis(PreferencesConnector.getInstance().getTraffiReSendTime())));
		            		mTraffiReSendHandler.sendEmptyMessageDelayed(0, 1000);
		            	}
		            	else 
		            	{
		            		// Time is up: the stored value becomes 0, which getDiffMillis treats
		            		// as no pending wait on later checks.
		            		PreferencesConnector.getInstance().saveTraffiReSendTime(0);
		            		
		            		mTRaffiText.setText(context.getString(R.string.report_traffi_form));
		            		traffiLayout.setEnabled(true);
		            		traffiImage.setImageResource(R.drawable.com_facebook_button_grey_focused);
		            	}
	    	        }
	    	    }
			};
	    	// On show, a pending wait disables the button and starts the ticking; with no wait the
	    	// button keeps its inflated state.
	    	if (getDiffMillis(PreferencesConnector.getInstance().getTraffiReSendTime()) > 0)
        	{
	    		traffiLayout.setEnabled(false);
	    		traffiImage.setImageResource(R.drawable.com_facebook_button_grey_normal);
	    		
        		mTRaffiText.setText(getDateFromDiffTime(getDiffMillis(PreferencesConnector.getInstance().getTraffiReSendTime())));
        		mTraffiReSendHandler.sendEmptyMessageDelayed(0, 1000);
        	}
			
	    	// The same countdown for the kpm button, with its own stored time, label and images.
	    	mKpmReSendHandler = new Handler()
			{
	    		@Override
	    		public void handleMessage(android.os.Message msg) 
	    		{
	    			int sentInt =  msg.getData().getInt("what");
	    	        if (sentInt == 0)
	    	        {
	    	        	if (getDiffMillis(PreferencesConnector.getInstance().getKpmReSendTime()) > 0)
		            	{
	    	        		mKpmText.setText(getDateFromDiffTime(getDiffMillis(PreferencesConnector.getInstance().getKpmReSendTime())));
		            		mKpmReSendHandler.sendEmptyMessageDelayed(0, 1000);
		            	}
		            	else 
		            	{
		            		PreferencesConnector.getInstance().saveKpmReSendTime(0);
		            		
		            		mKpmText.setText(context.getString(R.string.report_report));
		            		kpmLayout.setEnabled(true);
		            		kpmImage.setImageResource(R.drawable.com_facebook_button_check);
		            	}
	    	        }
	    	    }
			};
			if (getDiffMillis(PreferencesConnector.getInstance().getKpmReSendTime()) > 0)
        	{
	    		kpmLayout.setEnabled(false);
	    		kpmImage.setImageResource(R.drawable.com_facebook_button_check_off);
	    		
        		mKpmText.setText(getDateFromDiffTime(getDiffMillis(PreferencesConnector.getInstance().getKpmReSendTime())));
        		mKpmReSendHandler.sendEmptyMessageDelayed(0, 1000);
        	}
	    	
	    	// Applies the focusable and outside-touch settings made after showAtLocation, which
	    	// take effect on a shown popup only through update.
	    	reportsPopup.update();
		}
    	catch (Exception e)
    	{
    		TraffiLogger.debug("Report popup error: " + e.getMessage());
    	}
    }
    
    /**
     * Returns the milliseconds from now until endMillis, or 0 when endMillis is 0 or less, meaning
     * no pending wait. A past time gives a negative value, which callers treat as expired by
     * testing for more than 0; an end 90 seconds ahead returns about 90000.
     */
    public static long getDiffMillis(long endMillis)
    {
    	long diffmillis = 0;
    	if (endMillis > 0)
    	{
	    	Date nowDate = new Date();
	        try
	        {
	            Calendar now = GregorianCalendar.getInstance();
	            now.setTime(nowDate);
	            
	            diffmillis = endMillis - now.getTimeInMillis();
	        }  
	        catch (Exception e)
	        {
	        	
	        }
    	}
        return diffmillis;
    }
    
    /**
     * Formats a duration as minutes and seconds. 125000 gives "02:05". An hour or more is shown
     * in total minutes, so 3725000 gives "62:05".
     */
    public static String getDateFromDiffTime(long millisec)
    {  
        // Integer division truncates, so 59999 gives "00:59" rather than rounding up.
        return String.format("%02d:%02d", millisec / 60000, (millisec / 1000) % 60);
    } 
    
}
