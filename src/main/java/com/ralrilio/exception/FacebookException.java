/*
 * Checked exception with only a default constructor; it neither logs nor holds an error code.
 */
package com.ralrilio.exception;

public class FacebookException extends Exception {
	
}
