/*
 * Converts a tab index into one of four tab states, using fixed index constants that match the
 * enum's declaration order.
 */
package com.ralrilio.userinterface.main;

/**
 * Enum for handling with Tab logic
 */
public enum TabState {
    TAB_MAP,
    TAB_TRAFFI_LIST,
    TAB_POI_LIST,
    TAB_SETTINGS;

    public static final int TAB_INDEX_MAP = 0;
    public static final int TAB_INDEX_TRAFFI_LIST = 1;
    public static final int TAB_INDEX_POI_LIST = 2;
    public static final int TAB_INDEX_SETTINGS = 3;

    /**
     * Any index outside 0–3, such as -1 or 4, falls back to TAB_MAP, so the result is never null.
     */
    public static TabState getSelectedTabStateBasedOnTabIndex(int tabIndex) {
        switch (tabIndex) {
            case TAB_INDEX_MAP:
                return TAB_MAP;

            case TAB_INDEX_TRAFFI_LIST:
                return TAB_TRAFFI_LIST;

            case TAB_INDEX_POI_LIST:
                return TAB_POI_LIST;

            case TAB_INDEX_SETTINGS:
                return TAB_SETTINGS;

            default:
                return TAB_MAP;
        }
    }
}
