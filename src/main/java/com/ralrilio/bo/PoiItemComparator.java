/*
 * Orders PoiItems by ascending distance; e.g. 2.5 comes before 7.0 and equal distances compare as
 * 0.
 */
package com.ralrilio.bo;

import java.util.Comparator;

public class PoiItemComparator implements Comparator<PoiItem>{

	@Override
	public int compare(PoiItem p1, PoiItem p2) {
		if (p1.distance > p2.distance) {
			return 1;
		} else if (p1.distance < p2.distance) {
			return -1;
		} else {
			return 0;
		}
	}

}
