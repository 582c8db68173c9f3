package com.ralrilio.userinterface.util;

/**
 * How a view is shown or hidden.
 */
public enum ViewChange {
    ANIMATED, WITHOUT_ANIMATION
}
