/*
 * A started service that, on the WIDGET_UPDATE action, redraws the widget with the current size of
 * Config.mTraffisWithinAlarmDistance and then stops itself. It uses the same layout, 99 cap and
 * digit-based visibility rule as WidgetProvider. A null intent, a missing action or any other
 * action leaves the widget unchanged.
 */
package com.ralrilio.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.util.Logger;

public class WidgetService extends Service {
	/**
	 * Callers must set this as the intent action for any redraw to happen.
	 */
	public static final String WIDGET_UPDATE = "WIDGET_UPDATE";

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		updateTraffiCount(intent);
		Logger.debug("Updating Widget!");
		// stopSelf(startId) stops the service only if no newer start request has arrived. With
		// START_STICKY the system may restart it with a null intent, which updateTraffiCount
		// ignores.
		stopSelf(startId);
		return START_STICKY;
	}

	private void updateTraffiCount(Intent intent) {
		if (intent != null) {
			Logger.debug("itt");
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(WIDGET_UPDATE)) {
					Logger.debug("ott");
					Context context = getApplicationContext();
					ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);

					int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
					// Only the first widget id is redrawn; any further placed widgets keep their
					// old count, and with no widgets nothing happens.
					if (allWidgetIds.length > 0) {
						int widgetId = allWidgetIds[0];
						AppWidgetManager appWidgetMan = AppWidgetManager.getInstance(this);
						RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.com_facebook_picker_list_row);

						// Same cap as WidgetProvider: a size of 150 shows as 99.
						int counter = Config.mTraffisWithinAlarmDistance.size()>99?99:Config.mTraffisWithinAlarmDistance.size();

						updateWidgetNumberView(remoteViews, counter);
						Logger.debug("Settings widget text: "+String.valueOf(counter));
						remoteViews.setTextViewText(R.id.widget_counter, String.valueOf(counter));
						remoteViews.setTextViewText(R.id.widget_counter_high, String.valueOf(counter));

						appWidgetMan.updateAppWidget(widgetId, remoteViews);

					}
				}
			}
		}
	}

	/**
	 * Counts above 9 switch to the high view, so 9 uses widget_counter and 10 uses
	 * widget_counter_high.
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
