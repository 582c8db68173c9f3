/*
 * Lists the five tabs the app can be in, from map through info.
 */
package com.ralrilio.bo;

public enum TabStates {
	MAP, TRAFFI, POI,  SETTINGS, INFO
}
