/*
 * GPS failure exception that is logged on construction through its parent; getName gives the label
 * used in the parent's default log lines.
 */
package com.ralrilio.exception;

public class GpsException extends AbstractLoggerException{

	private static final long serialVersionUID = 6222708279622665931L;
	
	@Override
	public String getName() {
		return "GpsException";
	}
	
	public GpsException(String msg) {
		super(msg);
	}

	public GpsException() {
		super();
	}

	public GpsException(Exception e) {
		super(e);
	}

	public GpsException(String msg, Exception e) {
		super(msg, e);
	}
}
