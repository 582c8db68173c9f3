/*
 * Categories that Traffi.getTraffiType derives from its flags and type code.
 */
package com.ralrilio.model.traffi;

public enum TraffiType {
    FIX,
    USER_REPORT,
    POLICE,
    KPM,
    HUGO
}
