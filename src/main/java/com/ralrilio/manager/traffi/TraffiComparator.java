package com.ralrilio.manager.traffi;

import com.ralrilio.model.traffi.Traffi;

import java.util.Comparator;

/**
 * {@link Comparator} class which implements the comparison method that allows the retrieved {@link Traffi} to be ordered
 * by their distance to the user location value.
 */
public class TraffiComparator implements Comparator<Traffi>{
    /**
     * Compare the {@link Traffi} distances and return the corresponding int value depending on which of the two
     * {@link Traffi} is farther.
     */
    @Override
    public int compare(Traffi traffi1, Traffi traffi2) {
        // Sorts ascending by distance, nearest first. Equal distances return 0, so a stable sort
        // keeps their previous order.
        if (traffi1.distance > traffi2.distance) {
            return 1;
        } else if (traffi1.distance < traffi2.distance) {
            return -1;
        } else {
            return 0;
        }
    }
}
