/*
 * Connection failure exception. The ErrorObject constructor copies the object's message into the
 * exception text and its error code into mCode, which getCode returns. The other constructors
 * leave mCode at 0, apart from the inherited getErrorCode value.
 */
package com.ralrilio.exception;

import com.ralrilio.bo.ErrorObject;

public class ConnectionException extends AbstractLoggerException {

	@Override
	public String getName() {
		return "ConnectionException";
	}

	private static final long serialVersionUID = 1L;
	int mCode;
	
	public ConnectionException(ErrorObject error){
		super(error.mMessage);
		mCode=error.mErrorCode;
	}

	public ConnectionException(String msg) {
		super(msg);
	}

	public int getCode(){
		return mCode;
	}
	
	public ConnectionException() {
		super();
	}

	public ConnectionException(Exception e) {
		super(e);
	}

	public ConnectionException(String msg, Exception e) {
		super(msg, e);
	}

}
