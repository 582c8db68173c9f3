/*
 * Pairs an error message with a numeric code; toString joins them with no separator, e.g.
 * ("Timeout", 3) gives "mMessage: TimeoutmErrorCode: 3".
 */
package com.ralrilio.bo;

public class ErrorObject {

	public String mMessage;
	public int mErrorCode;
	
	public ErrorObject(String message, int errorcode) {
		this.mMessage = message;
		this.mErrorCode = errorcode;
	}

	@Override
	public String toString() {
		return "mMessage: "+mMessage+"mErrorCode: "+mErrorCode;
	}
}
