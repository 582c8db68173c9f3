package com.ralrilio.util;

import android.location.Location;

import java.text.DecimalFormat;

/**
 * Distances between locations and their display form. A negative distance means "no distance"
 * (no current location yet).
 */
public class DistanceCalculator {

    public enum DistanceUnit {
        METERS, KILOMETERS
    }

    /**
     * A distance ready for display: the number without unit and the unit it is given in.
     */
    public static class Distance {

        private final String mDistanceFormatted;
        private final DistanceUnit mDistanceUnit;
        private final boolean mValid;

        private Distance(String distanceFormatted, DistanceUnit distanceUnit, boolean valid) {
            mDistanceFormatted = distanceFormatted;
            mDistanceUnit = distanceUnit;
            mValid = valid;
        }

        public String getDistanceFormatted() {
            return mDistanceFormatted;
        }

        public DistanceUnit getDistanceUnit() {
            return mDistanceUnit;
        }

        /**
         * False for a negative distance; its text is then empty and must not be shown.
         */
        public boolean isValid() {
            return mValid;
        }
    }

    /**
     * Both locations must be non-null.
     */
    public static double distanceInMetresBetween(Location from, Location to) {
        return from.distanceTo(to);
    }

    /**
     * Same steps as the alarm notification text: below 1000 m whole metres ("800" m), below 10 km
     * kilometres with at most one decimal ("2.5" km, separator of the default locale), above that
     * whole kilometres ("13" km).
     */
    public static Distance getFormattedDistanceWithUnitFrom(double distanceInMetres) {
        if (distanceInMetres < 0) {
            return new Distance("", DistanceUnit.METERS, false);
        }

        long roundedMetres = Math.round(distanceInMetres);
        if (roundedMetres < 1000) {
            return new Distance(String.valueOf(roundedMetres), DistanceUnit.METERS, true);
        } else if (roundedMetres < 10000) {
            DecimalFormat df = new DecimalFormat("#.#");
            return new Distance(df.format(distanceInMetres / 1000.0), DistanceUnit.KILOMETERS, true);
        } else {
            return new Distance(String.valueOf(Math.round(distanceInMetres / 1000.0)),
                    DistanceUnit.KILOMETERS, true);
        }
    }
}
