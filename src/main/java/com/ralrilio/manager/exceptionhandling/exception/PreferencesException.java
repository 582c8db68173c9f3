/*
 * Preferences failure exception whose constructors log through AbstractLoggerException.
 * ErrorHelper.makeError has no branch for it, so it gets the generic error dialog.
 */
package com.ralrilio.manager.exceptionhandling.exception;

public class PreferencesException extends AbstractLoggerException
{
	private static final long serialVersionUID = 7530950484901387450L;
	
	public PreferencesException( final String message )
	{
		super( message );
	}

	public PreferencesException() 
	{
		super();
	}

	public PreferencesException( final Exception e )
	{
		super( e );
	}

	public PreferencesException( final String message, final Exception e ) 
	{
		super( message, e );
	}

	@Override
	public String getName() {
		return "PreferencesException";
	}
}
