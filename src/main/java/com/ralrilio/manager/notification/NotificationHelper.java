/*
 * Creates and caches the app's notification channels and posts its notifications. Channels exist
 * only from API 26, so each public id getter checks the version and returns an empty id on older
 * devices. Each channel is built lazily on first use, registered with the system and kept in a
 * static field. sendTraffiNotification turns two sound flags into a channel and a sound. The alarm
 * channel is recreated under a new id whenever its cached instance has been cleared, so that a
 * changed alarm sound preference can take effect.
 */
package com.ralrilio.manager.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.userinterface.main.MainActivity;
import com.ralrilio.util.AppUtils;

import java.util.Calendar;

public class NotificationHelper {
	
	/**
	 * Cached channel instances stay null until their getter first runs, and are then reused for
	 * the life of the process.
	 */
	private static NotificationChannel applicationRunningChannel;
	private final static String CHANNEL_ID_APPLICATION_RUNNING = "ralrilio";
	private static NotificationChannel speechChannel;
	private final static String CHANNEL_ID_SPEECH = "ralrilio_speech";
	private static NotificationChannel alarmChannel;
	/**
	 * Prefix shared by every alarm channel id; deleteAlarmNotificationChannel removes any channel
	 * whose id starts with it, which the running and speech ids do not.
	 */
	private final static String CHANNEL_ID_ALARM = "ralrilio_alarm";
	
	public static String getApplicationRunningNotificationChannelId(){
		// The guard keeps the API 26 channel getter off older devices, where an empty id is passed
		// to the builder instead.
		if(AppUtils.isMinimumOreo()){
			return getApplicationRunningNotificationChannel().getId();
		}
		return "";
	}
	
	public static String getSpeechNotificationChannelId(){
		if(AppUtils.isMinimumOreo()){
			return getSpeechNotificationChannel().getId();
		}
		return "";
	}
	
	public static String getAlarmNotificationChannelId(){
		if(AppUtils.isMinimumOreo()){
			return getAlarmNotificationChannel().getId();
		}
		return "";
	}
	
	@TargetApi(26)
    private static NotificationChannel getApplicationRunningNotificationChannel() {
        if(applicationRunningChannel == null) {

            NotificationManager notificationManager = (NotificationManager) RalriLio.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            applicationRunningChannel = new NotificationChannel(CHANNEL_ID_APPLICATION_RUNNING,
            		RalriLio.string(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            // Clearing the sound makes this channel silent, so the running and silent traffi
            // notifications make no sound.
            applicationRunningChannel.setSound(null, null);
            notificationManager.createNotificationChannel(applicationRunningChannel);
        }

        return applicationRunningChannel;
    }
	
	@TargetApi(26)
    private static NotificationChannel getSpeechNotificationChannel() {
        if(speechChannel == null) {

            NotificationManager notificationManager = (NotificationManager) RalriLio.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            speechChannel = new NotificationChannel(CHANNEL_ID_SPEECH, "Speech", NotificationManager.IMPORTANCE_HIGH);
            
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
            	.setUsage(AudioAttributes.USAGE_NOTIFICATION)
            	.build();
            
            // getSoundUri(true, false) resolves to the bundled speech clip.
            speechChannel.setSound(getSoundUri(true, false), audioAttributes);
            speechChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(speechChannel);
        }

        return speechChannel;
    }

	@TargetApi(26)
    private static NotificationChannel getAlarmNotificationChannel() {
        if(alarmChannel == null) {
        	
        	// a channel's sound cannot be changed after creation, so old alarm channels are replaced by a new one
        	deleteAlarmNotificationChannel();
        	
            NotificationManager notificationManager = (NotificationManager) RalriLio.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The timestamp suffix gives every recreated channel a new id, e.g.
            // "ralrilio_alarm_" followed by the millis, so a changed alarm sound preference
            // takes effect. Every id keeps the prefix that deletion matches on.
            alarmChannel = new NotificationChannel(CHANNEL_ID_ALARM + "_" + Calendar.getInstance().getTimeInMillis(),
            		RalriLio.string(R.string.settings_alarm), NotificationManager.IMPORTANCE_DEFAULT);
            
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                	.setUsage(AudioAttributes.USAGE_NOTIFICATION)
                	.build();
            
            // Raised before createNotificationChannel, so the channel is registered with high
            // importance rather than the default passed to the constructor.
            alarmChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            // The alarm sound preference is read only here, when the channel is built; later
            // preference changes apply only after deleteAlarmNotificationChannel clears the cache.
            alarmChannel.setSound(getSoundUri(false, true), audioAttributes);
            alarmChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            
            notificationManager.createNotificationChannel(alarmChannel);
        }

        return alarmChannel;
    }
	
	public static void deleteAlarmNotificationChannel(){
		// Clearing the cache first makes the next getAlarmNotificationChannel call build a new
		// channel, even below API 26 where no channel is deleted.
		alarmChannel = null;

		if (AppUtils.isMinimumOreo()) {
			NotificationManager notificationManager = (NotificationManager) RalriLio.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if(notificationManager != null && notificationManager.getNotificationChannels() != null){
                for (NotificationChannel channel : notificationManager.getNotificationChannels())
                {
                	// Prefix matching also removes earlier timestamped alarm channels left over
                	// from previous recreations.
                	if(channel.getId().startsWith(CHANNEL_ID_ALARM))
                        notificationManager.deleteNotificationChannel(channel.getId());
                }
            }
        }
	}

	@SuppressWarnings("deprecation")
	public static void sendApplicationRunningNotification() {
		NotificationManager notificationManager = (NotificationManager) RalriLio.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
		
		Notification notification =
				new NotificationCompat.Builder(RalriLio.getAppContext(), getApplicationRunningNotificationChannelId())
						.setContentTitle(RalriLio.getAppContext().getText(R.string.app_name))
						.setContentText(RalriLio.getAppContext().getString(R.string.app_running_text))
						.setSmallIcon(getNotificationIcon())
						.setTicker(RalriLio.getAppContext().getText(R.string.app_running_text))
						.setWhen(System.currentTimeMillis())
						.setContentIntent(createPendingIntentForNotification(false))
						.setAutoCancel(true).build();

		notification.flags = Notification.FLAG_ONGOING_EVENT;

		// Both send methods post under id 1, so each new notification replaces the one shown
		// before it.
		notificationManager.notify(1, notification);
	}

	@SuppressWarnings("deprecation")
	public static void sendTraffiNotification(String message, boolean alarmSound, boolean speechSound) {
		NotificationManager notificationManager = (NotificationManager) RalriLio.getAppContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);

		// The channel and sound come from the two flags; see createNotificationBasedOn.
		notificationManager.notify(1, createNotificationBasedOn(message, alarmSound, speechSound));
	}

	@SuppressWarnings("deprecation")
	private static Notification createNotificationBasedOn(String message, boolean alarmSound, boolean speechSound) {
		String channelId;

		// If neither flag is set, the silent running channel is used. If both are set, speech
		// wins: for example, alarmSound=true and speechSound=true select the speech channel and
		// the speech sound.
		if (!alarmSound && !speechSound) {
			channelId = getApplicationRunningNotificationChannelId();
		}
		else {
			channelId = speechSound ? getSpeechNotificationChannelId() : getAlarmNotificationChannelId();
		}

		Notification notification = new NotificationCompat.Builder(RalriLio.getAppContext(), channelId)
						.setContentTitle(RalriLio.getAppContext().getText(R.string.app_name))
						.setContentText(message)
						.setSmallIcon(getNotificationIcon())
						.setColor(RalriLio.color(R.color.blue_traffi))
						.setTicker(message)
						.setWhen(System.currentTimeMillis())
						.setContentIntent(createPendingIntentForNotification(true))
						.setSound(getSoundUri(speechSound, alarmSound))
						.setAutoCancel(true).build();
		
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		return notification;
	}

	@SuppressWarnings("deprecation")
	public static int getNotificationIcon() {
		// Lollipop and later get the white notification icon; older versions fall back to the
		// launcher icon.
		return AppUtils.isMinimumLollipop() ? R.drawable.ic_notification_white : R.drawable.ic_launcher;
	}
	
	private static PendingIntent createPendingIntentForNotification(boolean fromNotification) {
		Intent intent = new Intent(RalriLio.getAppContext(), MainActivity.class);
		intent.putExtra("FROM_NOTIFICATION", fromNotification);
		// Request code 0 with FLAG_UPDATE_CURRENT makes both notification kinds share one
		// PendingIntent, whose FROM_NOTIFICATION extra is overwritten by the most recent call.
		return PendingIntent.getActivity(RalriLio.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static Uri getSoundUri(boolean speechSound, boolean alarmSound) {
		// Speech is checked first, so it takes precedence when both flags are true; with neither
		// flag the result is null.
		if(speechSound)
			return getSayDistanceSoundUri();
		else if(alarmSound)
			return getAlarmSoundUri();
		else
			return null;
	}

	private static Uri getSayDistanceSoundUri() {
		// Always the same bundled clip, whatever the actual distance.
		return getResourceUriFor(R.raw.ell3km);
	}
	
	private static Uri getResourceUriFor(int soundId){
		// Builds an android.resource URI from the package name and the numeric resource id.
		return Uri.parse("android.resource://" + RalriLio.getAppContext().getPackageName() + "/" + soundId);
	}

	private static Uri getAlarmSoundUri() {

		Uri soundTone;

		// Preference values 1 to 7 each select a bundled sound; any other value, such as 0 or 8,
		// falls back to the system default notification sound.
		switch( PreferencesManager.getInstance().getAlarmSound() )
		{
			case 1:
				soundTone = getResourceUriFor(R.raw.beep);
				break;

			case 2:
				soundTone = getResourceUriFor(R.raw.buzzer);
				break;

			case 3:
				soundTone = getResourceUriFor(R.raw.danger);
				break;

			case 4:
				soundTone = getResourceUriFor(R.raw.police);
				break;

			case 5:
				soundTone = getResourceUriFor(R.raw.bikehorn);
				break;

			case 6:
				soundTone = getResourceUriFor(R.raw.police2);
				break;

			case 7:
				soundTone = getResourceUriFor(R.raw.trainhorn);
				break;

			default:
				soundTone = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
				break;
		}

		return soundTone;
	}
	
}
