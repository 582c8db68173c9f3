/*
 * On each update broadcast, builds one RemoteViews per widget id and makes a tap open
 * SplashActivity. The capped count is written into two text views, and only one of them is shown,
 * chosen by how many digits the count has.
 */
package com.ralrilio.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.userinterface.SplashActivity;
import com.ralrilio.util.Logger;

/**
 * Redraws every placed widget with the number of entries in
 * Config.mTraffisWithinAlarmDistance, capped at 99.
 */
public class WidgetProvider extends AppWidgetProvider{
	public static final String WIDGETTAG = "WidgetTraffi";

	@Override
	public void onUpdate(Context c, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(c, appWidgetManager, appWidgetIds);
		
		Logger.debug("WIDGET onUpdate");

		// An empty id array leaves every widget unchanged.
		final int N = appWidgetIds.length;

		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
			
			Logger.debug("WIDGET updating widget[id] "+appWidgetId);

			RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.com_facebook_picker_list_row);

			Intent intent= new Intent(c, SplashActivity.class);

			// Every widget uses request code 0 and the same intent, so FLAG_UPDATE_CURRENT reuses
			// one PendingIntent. FLAG_IMMUTABLE states the mutability that newer Android versions
			// require.
			PendingIntent pending = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			views.setOnClickPendingIntent(R.id.widget_traffi_counter, pending); //Set layout action

			// Set the counter data, capped at 99
			int counter = Config.mTraffisWithinAlarmDistance.size()>99?99:Config.mTraffisWithinAlarmDistance.size();

			// Visibility and text are set on the same RemoteViews, and the whole view set is
			// pushed in one updateAppWidget call.
			updateWidgetNumberView(views, counter);
			
			Logger.debug("Settings widget text: "+String.valueOf(counter));
			views.setTextViewText(R.id.widget_counter, String.valueOf(counter));
			views.setTextViewText(R.id.widget_counter_high, String.valueOf(counter));

			// Tell the widget 
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
	
	/**
	 * Counts above 9 use the high view: 7 uses widget_counter, 12 uses widget_counter_high, and
	 * 150 is capped to 99 and also uses the high view.
	 */
	private void updateWidgetNumberView(RemoteViews v, int counter)
	{
		if (counter > 9) {
			v.setViewVisibility(R.id.widget_counter, View.GONE);
			v.setViewVisibility(R.id.widget_counter_high, View.VISIBLE);
		}else{
			v.setViewVisibility(R.id.widget_counter, View.VISIBLE);
			v.setViewVisibility(R.id.widget_counter_high, View.GONE);
		}
	}
}
