/*
 * Posts the app's status-bar notification under id 1, after cancelling id 0. The title is the app
 * label, the message is both text and ticker, and tapping opens MainActivity with the
 * FROM_NOTIFICATION extra. The flags choose the sound: isSayDistance takes priority and uses one
 * fixed in-package sound; otherwise isSound true sets no sound; otherwise the sound comes from the
 * stored alarm-sound preference. Each branch marks the notification as an ongoing event before
 * posting, so a new call replaces the shown notification rather than adding another.
 */
package com.ralrilio.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.ralrilio.ApplicationObjectClass;
import com.ralrilio.R;
import com.ralrilio.bc.PreferencesConnector;
import com.ralrilio.ui.MainActivity;

public class NotificationHelper {
	
	public static void sendNotification(Context context, String message, boolean isSound, boolean isSayDistance)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The intent and PendingIntent use the application context from ApplicationObjectClass,
		// not the context passed in.
		Intent intent = new Intent(ApplicationObjectClass.getAppContext(), MainActivity.class);
		intent.putExtra("FROM_NOTIFICATION", true);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
		// overwrite its extras, rather than creating a new one per notification.
		PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationObjectClass.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notif;
		
		if(isSayDistance)
		{			
			// Posting under id 1 happens further down, so this cancel touches only a notification
			// shown under id 0.
			notificationManager.cancel(0);
			// The sound is an android.resource URI built from this package's name and a fixed
			// numeric path; the remaining builder calls match every other branch.
			notif = new NotificationCompat.Builder(context)
	        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
	        .setContentText(message)
	        .setSmallIcon(R.drawable.action_map_mode_follow_me_with_direction_night_mode)
	        .setTicker(message)
	        .setWhen(System.currentTimeMillis())
	        .setContentIntent(pendingIntent)
	        .setSound(Uri.parse("android.resource://"+ context.getPackageName()+ "/2131099653"))
	        .setAutoCancel(true)
	        .build();	        

			// Set on the built object rather than through the builder. An ongoing notification
			// cannot be swiped away, while setAutoCancel still removes it when the user taps it.
			notif.flags |= Notification.FLAG_ONGOING_EVENT;
			// Reusing id 1 replaces whatever notification this helper posted before.
			notificationManager.notify(1, notif);
		}
		else if (isSound) {
			notificationManager.cancel(0);
			// Identical to the branch above except that setSound(null) gives no sound.
			notif = new NotificationCompat.Builder(context)
	        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
	        .setContentText(message)
	        .setSmallIcon(R.drawable.action_map_mode_follow_me_with_direction_night_mode)
	        .setTicker(message)
	        .setWhen(System.currentTimeMillis())
	        .setContentIntent(pendingIntent)
	        .setSound(null)
	        .setAutoCancel(true)
	        .build();

			notif.flags |= Notification.FLAG_ONGOING_EVENT;
			notificationManager.notify(1, notif);
		} else {
			
			notificationManager.cancel(0);
			// The stored preference selects the sound: 0 uses the system default notification
			// sound, and 1 to 7 each use an android.resource URI in this package.
			switch (PreferencesConnector.getInstance().getAlarmSound())
			{
			case 0:
				notif = new NotificationCompat.Builder(context)
		        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
		        .setContentText(message)
		        .setSmallIcon(R.drawable.action_map_mode_follow_me_with_direction_night_mode)
		        .setTicker(message)
		        .setWhen(System.currentTimeMillis())
		        .setContentIntent(pendingIntent)
		        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
		        .setAutoCancel(true)
		        .build();	
				break;
			// Cases 1 through 7 differ only in the numeric path at the end of the sound URI;
			// title, text, icon, intent and auto-cancel are the same.
			case 1:
				notif = new NotificationCompat.Builder(context)
		        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
		        .setContentText(message)
		        .setSmallIcon(R.drawable.action_map_mode_follow_me_with_direction_night_mode)
		        .setTicker(message)
		        .setWhen(System.currentTimeMillis())
		        .setContentIntent(pendingIntent)
		        .setSound(Uri.parse("android.resource://"+ context.getPackageName()+ "/2131099649"))
		        .setAutoCancel(true)
		        .build();	
				break;
			case 2:
				notif = new NotificationCompat.Builder(context)
		        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
		        .setContentText(message)
		        .setSmallIcon(R.drawable.action_map_mode_follow_me_with_direction_night_mode)
		        .setTicker(message)
		        .setWhen(System.currentTimeMillis())
		        .setContentIntent(pendingIntent)
		        .setSound(Uri.parse("android.resource://"+ context.getPackageName()+ "/2131099651"))
		        .setAutoCancel(true)
		        .build();	
				break;
			case 3:
				notif = new NotificationCompat.Builder(context)
		        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
		        .setContentText(message)
		        .setSmallIcon(R.drawable.action_map_mode_follow_me_with_direction_night_mode)
		        .setTicker(message)
		        .setWhen(System.currentTimeMillis())
		        .setContentIntent(pendingIntent)
		        .setSound(Uri.parse("android.resource://"+ context.getPackageName()+ "/2131099652"))
		        .setAutoCancel(true)
		        .build();	
				break;
			case 4:
				notif = new NotificationCompat.Builder(context)
		        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
		        .setContentText(message)
		        .setSmallIcon(R.drawable.action_map_mode_follow_me_with_direction_night_mode)
		        .setTicker(message)
		        .setWhen(System.currentTimeMillis())
		        .setContentIntent(pendingIntent)
		        .setSound(Uri.parse("android.resource://"+ context.getPackageName()+ "/2131099654"))
		        .setAutoCancel(true)
		        .build();	
				break;
			case 5:
				notif = new NotificationCompat.Builder(context)
		        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
		        .setContentText(message)
		        .setSmallIcon(R.drawable.action_map_mode_follow_me_with_direction_night_mode)
		        .setTicker(message)
		        .setWhen(System.currentTimeMillis())
		        .setContentIntent(pendingIntent)
		        .setSound(Uri.parse("android.resource://"+ context.getPackageName()+ "/2131099650"))
		        .setAutoCancel(true)
		        .build();	
				break;
			case 6:
				notif = new NotificationCompat.Builder(context)
		        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
		        .setContentText(message)
		        .setSmallIcon(R.drawable.action_map_mode_follow_me_with_direction_night_mode)
		        .setTicker(message)
		        .setWhen(System.currentTimeMillis())
		        .setContentIntent(pendingIntent)
		        .setSound(Uri.parse("android.resource://"+ context.getPackageName()+ "/2131099655"))
		        .setAutoCancel(true)
		        .build();	
				break;
			case 7:
				notif = new NotificationCompat.Builder(context)
		        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
		        .setContentText(message)
		        .setSmallIcon(R.drawable.action_map_mode_follow_me_with_direction_night_mode)
		        .setTicker(message)
		        .setWhen(System.currentTimeMillis())
		        .setContentIntent(pendingIntent)
		        .setSound(Uri.parse("android.resource://"+ context.getPackageName()+ "/2131099656"))
		        .setAutoCancel(true)
		        .build();	
				break;
			// Any value outside 0 to 7, including a negative one, falls back to the system default
			// notification sound, the same as case 0.
			default:
				notif = new NotificationCompat.Builder(context)
		        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
		        .setContentText(message)
		        .setSmallIcon(R.drawable.action_map_mode_follow_me_with_direction_night_mode)
		        .setTicker(message)
		        .setWhen(System.currentTimeMillis())
		        .setContentIntent(pendingIntent)
		        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
		        .setAutoCancel(true)
		        .build();	
				break;				
			}
			// Every switch branch assigns notif, so the flag can be set here for all of them.
			notif.flags |= Notification.FLAG_ONGOING_EVENT;
			notificationManager.notify(1, notif);
		}
	}
}
