/*
 * Gives callers the host activity's liveness and its current location.
 */
package com.ralrilio.userinterface.main;

import android.location.Location;

public interface IMainEventInterface {
    boolean isHostActivityAlive();

    Location getCurrentLocation();
}
