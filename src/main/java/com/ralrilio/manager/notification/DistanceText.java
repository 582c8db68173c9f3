/*
 * Holds a distance string, its description and a unit type, and prints distance and description
 * separated by one space.
 */
package com.ralrilio.manager.notification;

class DistanceText {

	public enum Type {
		METRES, KILOMETRES
	}

	public DistanceText() {
		distance = "";
		distanceDescription = "";
		type = Type.KILOMETRES;
	}

	public String distance;
	public String distanceDescription;
	public Type type;

	@Override
	public String toString() {
		return distance + " " + distanceDescription;
	}
}
