/*
 * Holds one active time entry as an integer id paired with its text.
 */
package com.ralrilio.bo;

public class ActiveTime {

	public int id;
	public String activeTime;
}
