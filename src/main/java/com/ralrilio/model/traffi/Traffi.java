/*
 * Traffic item, as listed in ReportListResponse, classified from its flags. getTraffiType reduces
 * fix, hugo, type and fromuser to one TraffiType. The is-predicates, deletability and the colour,
 * marker and icon lookups are all derived from that one result. Identity is by id alone, so items
 * with equal ids collapse in sets and match in list lookups.
 */
package com.ralrilio.model.traffi;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.ralrilio.R;
import com.ralrilio.RalriLio;

import java.io.Serializable;

/**
 *  Traffi data structure
 */
public class Traffi implements Serializable {

    public int id;
    public String title;

    public double lat;
    public double lng;

    public String startdate;
    public String enddate;

    public String description;
    public String descr;

    public double distance = -1;
    public boolean notified = false;

    public int type = 0;

    public boolean hugo;

    public boolean fix;

    public boolean fromuser;

    public int report_id;
    public int userId = 0;

    public String location;


    /**
     * fix takes precedence over type: with fix set, hugo chooses HUGO over FIX. Otherwise type 0
     * splits on fromuser into USER_REPORT or POLICE, 1 is USER_REPORT, 2 is KPM, and any other
     * value such as 5 falls back to USER_REPORT.
     */
    public TraffiType getTraffiType() {
        if (fix) {
            return hugo ? TraffiType.HUGO : TraffiType.FIX;
        }

        if (type == 0) {
            return fromuser ? TraffiType.USER_REPORT : TraffiType.POLICE;

        } else if (type == 1) {
            return TraffiType.USER_REPORT;

        } else if (type == 2) {
            return TraffiType.KPM;
        }

        // default
        return TraffiType.USER_REPORT;
    }

    public boolean isFix() {
        return getTraffiType() == TraffiType.FIX;
    }

    public boolean isHugo() {
        return getTraffiType() == TraffiType.HUGO;
    }

    public boolean isPolice() {
        return getTraffiType() == TraffiType.POLICE;
    }

    public boolean isKpm() {
        return getTraffiType() == TraffiType.KPM;
    }

    public boolean isUserReport() {
        return getTraffiType() == TraffiType.USER_REPORT;
    }

    /**
     * Requires userId -1 and a USER_REPORT or KPM classification. POLICE, FIX and HUGO items are
     * never deletable, whatever userId holds.
     */
    public boolean isDeletable() {
        return userId == -1 && (isUserReport() || isKpm());
    }

    /**
     * Unlike Advert and Poi, a new LatLng is built on every call, so edits to lat or lng show up
     * immediately.
     */
    public LatLng getPosition() {
        return new LatLng(lat, lng);
    }

    /**
     * Rejects a coordinate of exactly 0 on either axis, the same rule Advert and Poi use.
     */
    public boolean hasValidLocation() {
        return !(Double.compare(lat, 0) == 0 || Double.compare(lng, 0) == 0);
    }

    /**
     * FIX and HUGO show a fixed label. Others take characters 11 to 15 of each date, so
     * "YYYY-MM-DD 08:15:00" and "YYYY-MM-DD 10:30:00" give "08:15 - 10:30". An empty date, or one
     * shorter than 16 characters, at either end leaves the result empty even if the other date is
     * usable.
     */
    public String getFormattedTime() {
        String formattedTime = "";
        if (isFix() || isHugo()) {
            formattedTime = RalriLio.getAppContext().getString(R.string.traffi_fix);

        } else {
            if (!TextUtils.isEmpty(startdate) && startdate.length() >= 16) {
                String sdate = startdate.substring(11, 16);
                String edate = "";
                if (!TextUtils.isEmpty(enddate) && enddate.length() >= 16) {
                    edate = enddate.substring(11, 16);
                    formattedTime = sdate + " - " + edate;
                }
            }
        }

        return formattedTime;
    }

    /**
     * This and the two lookups below switch on getTraffiType, so a change to the classification
     * moves colour, marker and icon together.
     */
    public int getColourResourceId() {
        switch(getTraffiType()) {
            case FIX:
                return R.color.traffi_type_fix;
            case HUGO:
                return R.color.traffi_type_hugo;
            case KPM:
                return R.color.traffi_type_kpm;
            case POLICE:
                return R.color.traffi_type_policehu;
            case USER_REPORT:
                return R.color.traffi_type_user;
            default:
                return R.color.traffi_type_fix;
        }
    }

    public int getMarkerIconResourceId() {
        switch(getTraffiType()) {
            case FIX:
                return R.drawable.traffi_type_marker_fix;
            case HUGO:
                return R.drawable.traffi_type_marker_hugo;
            case KPM:
                return R.drawable.traffi_type_marker_kpm;
            case POLICE:
                return R.drawable.traffi_type_marker_police;
            case USER_REPORT:
                return R.drawable.traffi_type_marker_user_report;
            default:
                return R.drawable.traffi_type_marker_user_report;
        }
    }

    public int getIconResourceId() {
        switch(getTraffiType()) {
            case FIX:
                return R.drawable.traffi_type_fix;
            case HUGO:
                return R.drawable.traffi_type_hugo;
            case KPM:
                return R.drawable.traffi_type_kpm;
            case POLICE:
                return R.drawable.traffi_type_police;
            case USER_REPORT:
                return R.drawable.traffi_type_user_report;
            default:
                return R.drawable.traffi_type_user_report;
        }
    }

    /**
     * Equality and hashCode both use only id, which keeps them consistent for hashed collections.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Traffi && id == ((Traffi)o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

}
