package com.ralrilio.bo;

import java.util.Comparator;

public class TraffiComparator implements Comparator<Traffi> {

	/**
	 * Extended comparator for comparing two traffi instances on base of their distance.
	 */
	@Override
	public int compare(Traffi t1, Traffi t2) {
		// Nearest first. Equal or NaN distances return 0.
		if (t1.distance > t2.distance) {
			return 1;
		} else if (t1.distance < t2.distance) {
			return -1;
		} else {
			return 0;
		}
	}
}
