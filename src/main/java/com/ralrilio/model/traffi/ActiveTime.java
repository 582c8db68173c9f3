/*
 * Plain holder pairing an integer id with an activeTime string.
 */
package com.ralrilio.model.traffi;

public class ActiveTime {

    public int id;
    public String activeTime;
}
