/*
 * Exception base that writes a debug log line from every constructor. Subclasses supply getName,
 * which the no-argument and cause-only constructors add to the log text.
 */
package com.ralrilio.exception;

import com.ralrilio.util.TraffiLogger;

abstract public class AbstractLoggerException extends AbstractErrorCodeException {

	private static final String LOG_DEFAULT = "Exception: ";

	private static final long serialVersionUID = -1867278254122161301L;

	abstract public String getName();
	
	public AbstractLoggerException(String msg) {		
		super(msg);
		TraffiLogger.debug(msg);		
	}

	/**
	 * getName runs while the subclass is still being built, so the implementations here return
	 * constant strings; the exception itself gets no message.
	 */
	public AbstractLoggerException() {
		TraffiLogger.debug(LOG_DEFAULT + getName());
	}

	public AbstractLoggerException(Exception e) {
		super(e);		
		TraffiLogger.debug(LOG_DEFAULT + getName() + e.getMessage());
	}

	/**
	 * The message is msg followed directly by e's message, e.g. "Read failed: " and "timeout" give
	 * "Read failed: timeout"; e is not passed on as the cause.
	 */
	public AbstractLoggerException(String msg, Exception e) {
		super(msg+e.getMessage());		
		TraffiLogger.debug(msg+e.getMessage());
	}

}
