/*
 * Builds alert texts: a plain String for the status-bar notification and a styled SpannableString
 * for the notification dialog. Both choose between a 3 km message, a generic region message, and a
 * per-traffi title followed by the distance from PreferencesManager, which
 * getDistanceForTraffiDetection expresses in metres or kilometres.
 */
package com.ralrilio.manager.notification;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.model.traffi.Traffi;

import java.text.DecimalFormat;

public class NotificationTextHelper
{

  private static final String NEW_LINE = "\n";

  /**
   * Checks run in the order is3Km, isTraffiFound, traffi, so the 3 km text wins; with both flags
   * false and traffi null the result is empty.
   */
  public static String getNotificationMessage(boolean isTraffiFound, boolean is3Km, Traffi traffi)
  {
    String notificationText = "";
    if(is3Km)
    {
      notificationText = RalriLio.getAppContext().getString(R.string.notification_message_traffi_in_3km_region);
    }
    else if(isTraffiFound)
    {
      notificationText = RalriLio.getAppContext().getString(R.string.notification_message_traffi_in_region);
    }
    else if(traffi != null)
    {
      notificationText += getTraffiTitleByType(traffi) + getDistanceForTraffiDetection().toString();
    }

    return notificationText;
  }

  /**
   * The first matching type wins; the title ends with a space and is empty for null or an
   * unmatched type.
   */
  private static String getTraffiTitleByType(Traffi aTraffi)
  {
    String title = "";
    if(aTraffi != null)
    {
      if(aTraffi.isFix())
      {
        title = RalriLio.getAppContext().getString(R.string.settings_fixtraffi) + " ";
      }
      else if(aTraffi.isHugo())
      {
        title = RalriLio.getAppContext().getString(R.string.hugo) + " ";
      }
      else if(aTraffi.isPolice())
      {
        title = RalriLio.getAppContext().getString(R.string.settings_policetraffi) + " ";
      }
      else if(aTraffi.isUserReport())
      {
        title = RalriLio.getAppContext().getString(R.string.settings_usertraffi) + " ";
      }
      else if(aTraffi.isKpm()){
        title = RalriLio.getAppContext().getString(R.string.settings_userkpm) + " ";
      }
    }
    return title;
  }

  private static DistanceText getDistanceForTraffiDetection()
  {
    DistanceText distanceText = new DistanceText();
    int distance = PreferencesManager.getInstance().getDistance();

    // Below 1000 the raw value is shown in metres: 800 gives "800".
    if(distance < 1000)
    {
      distanceText.distance = String.valueOf(distance);
      distanceText.distanceDescription = RalriLio.getAppContext().getString(R.string.notification_message_in_m_region);
      distanceText.type = DistanceText.Type.METRES;
    }
    else if(distance >= 1000 && distance < 10000)
    {
      // "#.#" keeps at most one decimal and drops a trailing zero, so 2500 gives 2.5 and 2000
      // gives 2; the separator follows the default locale.
      DecimalFormat df = new DecimalFormat("#.#");
      distanceText.distance = df.format((double)distance / 1000.0);
      distanceText.distanceDescription = RalriLio.getAppContext().getString(R.string.notification_message_in_km_region);
      distanceText.type = DistanceText.Type.KILOMETRES;
    }
    else
    {
      // From 10000 up the value is rounded to whole kilometres: 15600 gives 16.
      distanceText.distance = String.valueOf((int)Math.round(((double)distance / 1000.0)));
      distanceText.distanceDescription = RalriLio.getAppContext().getString(R.string.notification_message_in_km_region);
      distanceText.type = DistanceText.Type.KILOMETRES;
    }
    return distanceText;
  }

  public static SpannableString getNotificationDialogMessage(boolean isTraffiFound, boolean is3Km, Traffi traffi)
  {
    SpannableString notificationString = new SpannableString("");
    // Unlike getNotificationMessage, isTraffiFound is checked before is3Km, so the 3 km dialog
    // text needs both flags true.
    if(isTraffiFound)
    {
      if(is3Km)
      {
        String preString = RalriLio.getAppContext().getString(R.string.notification_dialog_3km_control);
        DistanceText distanceText = new DistanceText();
        // Fixed at 3 km; distanceDescription is left unset because createSpannableStringBasedOn
        // does not read it.
        distanceText.distance = "3";
        distanceText.type = DistanceText.Type.KILOMETRES;
        notificationString = createSpannableStringBasedOn(preString, distanceText);
      }
      else
      {
        notificationString = new SpannableString(RalriLio.getAppContext().getString(R.string.notification_message_traffi_in_region));
      }
    }
    else if(traffi != null)
    {
      notificationString = createSpannableStringBasedOn(getTraffiTitleByType(traffi), getDistanceForTraffiDetection());
    }

    return notificationString;
  }

  private static SpannableString createSpannableStringBasedOn(String titleString, DistanceText distanceText)
  {
    // Trimming removes the trailing space that getTraffiTitleByType appends.
    String preFixString = titleString.trim();
    String distanceSuffixString = RalriLio.getAppContext().getString(R.string.notification_dialog_distance_suffix);
    String regionText = RalriLio.getAppContext().getString(R.string.notification_dialog_region);
    String unitString;

    if(distanceText.type == DistanceText.Type.METRES)
    {
      unitString = RalriLio.getAppContext().getString(R.string.notification_dialog_metres);
    }
    else
    {
      unitString = RalriLio.getAppContext().getString(R.string.notification_dialog_kilometres);
    }

    String distanceString = distanceText.distance;
    // The span starts after the title and newline and covers the distance plus unit: a 4-character
    // title, distance "2.5" and a 2-character unit give the range 5 to 10.
    int startDistance = preFixString.length() + NEW_LINE.length();
    int endDistance = startDistance + distanceText.distance.length() + unitString.length();

    SpannableString notificationString = new SpannableString(preFixString + NEW_LINE + distanceString + unitString + distanceSuffixString + NEW_LINE + regionText);
    notificationString.setSpan(new ForegroundColorSpan(RalriLio.getAppContext().getResources().getColor(R.color.blue_traffi)), startDistance,
        endDistance,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    // Colour and double size cover the same range; the suffix and region text stay plain.
    notificationString.setSpan(new RelativeSizeSpan(2f), startDistance, endDistance, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    return notificationString;
  }

}
