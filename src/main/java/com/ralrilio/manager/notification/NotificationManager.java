/*
 * Fetches the traffi list in the background and decides from each result whether to alert, with
 * notification, sound or spoken distance, vibration, dialog and widget refresh.
 * startNotificationRequest launches a GetTraffiListTask subclass, and its onPostExecute hands the
 * list to myCheckRegions. That method updates the shared Config.mTraffisWithinAlarmDistance list
 * and the local 3 km list, then calls doNotification. The flags mNotify, mVibrate and
 * mCanSayDistance carry state between polls: they are set during a pass and cleared once a
 * notification goes out. mIsColdStart is true only until the first completed check.
 */
package com.ralrilio.manager.notification;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Vibrator;

import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.traffi.GetTraffiListTask;
import com.ralrilio.manager.traffi.TraffiHelper;
import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.userinterface.traffi.NotificationDialogActivity;
import com.ralrilio.util.Logger;
import com.ralrilio.widget.WidgetService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NotificationManager
{
  private static NotificationManager    mInstance                 = null;

  /**
   * Starts as a task that has never run, so the first startNotificationRequest passes the RUNNING
   * check.
   */
  private GetTraffiListTaskPublish      mGetTraffiListTask        = new GetTraffiListTaskPublish();

  private boolean                       mNotify                   = false;
  private boolean                       mVibrate                  = false;
  private boolean                       mCanSayDistance           = false;

  /**
   * Traffis found inside 3 km, kept across polls; pruned each pass before new entries are added,
   * and never holding duplicates.
   */
  private List<Traffi>                  mTraffisWithin3Km         = new ArrayList<>();
  private boolean                       mIsColdStart              = true;

  public static synchronized NotificationManager getInstance()
  {
    if(null == mInstance)
    {
      mInstance = new NotificationManager();
    }
    return mInstance;
  }

  /**
   * Dropping the instance makes the next getInstance start over with empty flags, an empty 3 km
   * list and mIsColdStart true.
   */
  public static synchronized void reset()
  {
    if(mInstance != null)
    {
      mInstance = null;
    }
  }

  private NotificationManager()
  {
  }

  public synchronized void startNotificationRequest()
  {
    // An AsyncTask instance can execute only once, so a fresh one is built whenever the previous
    // one is not running; a request made during a running fetch is ignored.
    if(mGetTraffiListTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0)
    {
      mGetTraffiListTask = new GetTraffiListTaskPublish();
      mGetTraffiListTask.execute();
    }
  }

  private class GetTraffiListTaskPublish extends GetTraffiListTask
  {
    @Override
    protected void onPostExecute(ArrayList<Traffi> lResult)
    {
      // Runs on the main thread; on failure the lists and flags are left as they were.
      if(isExceptionExist())
      {
        Logger.error(exception.getMessage());
      }
      else
      {
        myCheckRegions(lResult);
      }
    }
  }

  private void myCheckRegions(ArrayList<Traffi> aTraffis)
  {

    TraffiHelper.setTimesForHelper();

    if(!mCanSayDistance)
    {
      // Latch for spoken-distance alerts: it opens when the alarm list is empty or on the first
      // pass, and stays open until doNotification sends a 3 km notification.
      mCanSayDistance = Config.mTraffisWithinAlarmDistance.isEmpty() || mIsColdStart;
    }

    List<Traffi> newTraffisInAlarmDistance = new ArrayList<Traffi>();
    List<Traffi> traffisForNotify = new ArrayList<Traffi>();
    for(Traffi traffi : aTraffis)
    {
      boolean isTraffiInTime = TraffiHelper.isTraffiInTime(traffi);
      boolean isTraffiWithinAlarmDistance = TraffiHelper.isTraffiWithinAlarmDistance(traffi);
      if(isTraffiInTime && isTraffiWithinAlarmDistance)
      {
        if(TraffiHelper.isTraffiEnabled(traffi))
        {
          // Only traffis not already in the shared list count as new, so each one triggers the
          // notify and vibrate flags once while it stays in range.
          if(!Config.mTraffisWithinAlarmDistance.contains(traffi))
          {
            mNotify = true;
            mVibrate = true;
            newTraffisInAlarmDistance.add(traffi);
          }
        }
      }
    }
    // New entries join the shared list before both prune passes, so the loop below sees old and
    // new entries alike.
    Config.mTraffisWithinAlarmDistance.addAll(newTraffisInAlarmDistance);
    removeOutOf3KmDistanceTraffis();
    removeOutOfAlarmDistanceTraffis();

    for(Traffi traffi : Config.mTraffisWithinAlarmDistance)
    {
      boolean isInside3Km = TraffiHelper.isTraffiWithin3KmDistance(traffi);
      if(isInside3Km)
      {
        // Without a new traffi, a traffi inside 3 km raises a notification only if the latch is
        // open, sound and say-distance are on and city mode is off.
        if(!mNotify)
          mNotify = mCanSayDistance && PreferencesManager.getInstance().getSound() && PreferencesManager.getInstance().getSayDistance() && !PreferencesManager.getInstance().getCityMode();
        traffisForNotify.add(traffi);
        if(!mTraffisWithin3Km.contains(traffi))
          mTraffisWithin3Km.add(traffi);
      }
    }
    if(!mNotify)
    {
      // Fallback triggers: a first pass with traffis already in range, or a new report that
      // produced new entries; hasNewReport is cleared only when this branch runs.
      mNotify = (!Config.mTraffisWithinAlarmDistance.isEmpty() && mIsColdStart) || (Config.hasNewReport && !newTraffisInAlarmDistance.isEmpty());
      Config.hasNewReport = false;
    }

    updateWidget();
    doNotification(newTraffisInAlarmDistance, traffisForNotify);
    // Cleared after the first full pass, so the cold-start rules apply to one result only.
    mIsColdStart = false;
  }

  private synchronized void removeOutOf3KmDistanceTraffis()
  {
    ArrayList<Traffi> nOutOf3KDistanceTraffis = new ArrayList<Traffi>();
    for(Traffi traffi : mTraffisWithin3Km)
    {
      if(!TraffiHelper.isTraffiWithin3KmDistance(traffi))
      {
        nOutOf3KDistanceTraffis.add(traffi);
      }
    }
    mTraffisWithin3Km.removeAll(nOutOf3KDistanceTraffis);
  }

  private synchronized void removeOutOfAlarmDistanceTraffis()
  {
    ArrayList<Traffi> mOutOfAlarmDistanceTraffis = new ArrayList<Traffi>();
    for(Traffi traffi : Config.mTraffisWithinAlarmDistance)
    {
      if(!TraffiHelper.isTraffiWithinAlarmDistance(traffi))
      {
        mOutOfAlarmDistanceTraffis.add(traffi);
      }
    }
    Config.mTraffisWithinAlarmDistance.removeAll(mOutOfAlarmDistanceTraffis);
    // Only the change from some traffis to none sends the running text, with no sound and no 3 km
    // flag.
    if(!mOutOfAlarmDistanceTraffis.isEmpty() && Config.mTraffisWithinAlarmDistance.isEmpty())
    {
      String nText = RalriLio.getAppContext().getResources().getString(R.string.app_running_text);
      NotificationHelper.sendTraffiNotification(nText, false, false);
    }
  }

  private synchronized void doNotification(List<Traffi> aNewTraffis, List<Traffi> aTraffisToNotify)
  {
    if(!mNotify)
    {
      return;
    }

    boolean mIsInside3Km = mCanSayDistance && !mTraffisWithin3Km.isEmpty() && PreferencesManager.getInstance().getSound() && PreferencesManager.getInstance().getSayDistance()
        && !PreferencesManager.getInstance().getCityMode();
    // Sound and spoken distance exclude each other: sound plays only for notifications that are
    // not 3 km ones.
    boolean mPlaySound = !mIsInside3Km && PreferencesManager.getInstance().getSound();

    List<Traffi> mTraffiListForNotification;

    if(mIsInside3Km) // The App Is monitoring a traffi
    {
      // When this pass found nothing specific, the stored list is used instead; for example, a
      // first pass with two stored traffis and no new ones uses the whole shared list.
      mTraffiListForNotification = aTraffisToNotify.isEmpty() ? mTraffisWithin3Km : aTraffisToNotify;
    }
    else
    // The App is not monitoring any traffi
    {
      mTraffiListForNotification = aNewTraffis.isEmpty() ? Config.mTraffisWithinAlarmDistance : aNewTraffis;
    }

    // One traffi yields a specific message; zero or several yield null, and the resulting true
    // flag selects the generic region text.
    Traffi mTraffiForNotification = mTraffiListForNotification.size() == 1 ? mTraffiListForNotification.get(0) : null;
    boolean mNewTraffi = (mTraffiForNotification == null);

    String message = NotificationTextHelper.getNotificationMessage(mNewTraffi, mIsInside3Km, mTraffiForNotification);
    showNotificationDialogIfNeeded(mIsInside3Km, mTraffiForNotification, (mTraffiForNotification != null ? false : true));
    NotificationHelper.sendTraffiNotification(message, mPlaySound, mIsInside3Km);
    vibrateIfNeeded();
    if(mIsInside3Km)
    {
      // Closing the latch means that after the first pass, another spoken alert needs the alarm
      // list to empty first.
      mCanSayDistance = false;
    }
    mNotify = false;
  }

  private synchronized void showNotificationDialogIfNeeded(boolean is3kmNotification, Traffi aDetectedTraffi, boolean moreTraffis)
  {
    // The dialog opens only for a single traffi, with its preference on and no app activity in the
    // foreground.
    if(PreferencesManager.getInstance().getNotificationDialog() && aDetectedTraffi != null && Config.isAnyActivityInForeGround == false)
    {
      Intent intent = new Intent(RalriLio.getAppContext(), NotificationDialogActivity.class);
      // NEW_TASK is required to start an activity from the application context.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      intent.putExtra("NOTIFICATION_IS_3KM", is3kmNotification);
      intent.putExtra("NOTIFICATION_MORE_TRAFFI_IN_REGION", moreTraffis);
      intent.putExtra("NOTIFICATION_DETECTED_TRAFFI", aDetectedTraffi);
      intent.putExtra("NOTIFICATION_TRAFFIS_WITHIN_REPORTING_DISTANCE", (Serializable)Config.mTraffisWithinAlarmDistance);

      RalriLio.getAppContext().startActivity(intent);
    }
  }

  private synchronized void vibrateIfNeeded()
  {
    if(PreferencesManager.getInstance().getVibration() && mVibrate)
    {
      Vibrator mVibrator = (Vibrator)RalriLio.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
      // mVibrate stays set while vibration is off in preferences, so a later notification vibrates
      // once the preference is turned on.
      mVibrator.vibrate(1200);
      mVibrate = false;
    }
  }

  private synchronized void updateWidget()
  {
    // Runs on every completed check, even when no notification follows.
    Intent mWidgetUpdate = new Intent(new Intent(RalriLio.getAppContext(), WidgetService.class));
    mWidgetUpdate.setAction("WIDGET_UPDATE");
    RalriLio.getAppContext().startService(mWidgetUpdate);
  }

}
