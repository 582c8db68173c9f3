/*
 * Preferences failure exception that is logged on construction by its parent; getName gives the
 * label the parent uses in its default log lines.
 */
package com.ralrilio.exception;

public class PreferencesException extends AbstractLoggerException{

	private static final long serialVersionUID = 7530950484901387450L;

	public PreferencesException(String msg) {
		super(msg);
	}
	
	@Override
	public String getName() {
		return "PreferencesException";
	}

	public PreferencesException() {
		super();
	}

	public PreferencesException(Exception e) {
		super(e);
	}

	public PreferencesException(String msg, Exception e) {
		super(msg, e);
	}

}
