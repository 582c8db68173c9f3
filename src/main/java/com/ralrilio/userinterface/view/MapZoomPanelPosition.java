/*
 * Converts the four zoom-panel positions to and from the integer codes 0 to 3.
 */
package com.ralrilio.userinterface.view;

public enum MapZoomPanelPosition {
    LEFT,
    TOP,
    RIGHT,
    BOTTOM;

    /**
     * Any value other than 1, 2 or 3, such as -1 or 7, falls back to LEFT.
     */
    public static MapZoomPanelPosition getPositionEnumFromValue(int positionValue) {
        if (positionValue == 1) {
            return TOP;
        } else if (positionValue == 2){
            return RIGHT;
        } else if (positionValue == 3) {
            return BOTTOM;
        } else {
            return LEFT;
        }
    }

    /**
     * Null returns 0 like LEFT, so every non-null position round-trips through both methods.
     */
    public static int getPositionValueFromEnum(MapZoomPanelPosition position) {
        if (position == TOP) {
            return 1;
        } else if (position == RIGHT){
            return 2;
        } else if (position == BOTTOM){
            return 3;
        } else {
            return 0;
        }
    }
}
