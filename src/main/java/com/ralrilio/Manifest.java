/*
 * Holds the app's two custom Android permission name strings in a nested permission class.
 */
package com.ralrilio;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.ralrilio.permission.C2D_MESSAGE";

        public static final String MAPS_RECEIVE = "com.ralrilio.permission.MAPS_RECEIVE";

    }

}
