/*
 * Checked exception base that carries an integer error code next to the message and cause; no
 * constructor takes a code, so it stays UNDEFINED until setErrorCode is called.
 */
package com.ralrilio.exception;

abstract public class AbstractErrorCodeException extends Exception {
	
	public static final int UNDEFINED = -1;
	private static final long serialVersionUID = -4416607012551314086L;
	private int mErrorCode = UNDEFINED;

	public AbstractErrorCodeException() {
		super();
	}

	public AbstractErrorCodeException(Exception e) {
		super(e);
	}

	public AbstractErrorCodeException(String string) {
		super(string);
	}

	public AbstractErrorCodeException(String msg, Exception e) {
		super(msg, e);		
	}	
	
	public int getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}
		
}
