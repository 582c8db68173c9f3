/*
 * Logging exception for JSON failures; unlike the other exceptions in this package, it extends the
 * AbstractLoggerException imported from the exceptionhandling package.
 */
package com.ralrilio.exception;

import com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException;

public class JsonException extends AbstractLoggerException{

	private static final long serialVersionUID = 6222708279622665931L;
	
	@Override
	public String getName() {
		return "JsonException";
	}
	
	public JsonException(String msg) {
		super(msg);
	}

	public JsonException() {
		super();
	}

	public JsonException(Exception e) {
		super(e);
	}

	public JsonException(String msg, Exception e) {
		super(msg, e);
	}
}
