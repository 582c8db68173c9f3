/*
 * GPS failure exception whose constructors log through AbstractLoggerException.
 * ErrorHelper.makeError shows the GPS error texts for it.
 */
package com.ralrilio.manager.exceptionhandling.exception;

public class GpsException extends AbstractLoggerException 
{


	private static final long serialVersionUID = 6222708279622665931L;
	
	public GpsException( final String message )
	{
		super( message );
	}

	public GpsException() 
	{
		super();
	}

	public GpsException( final Exception e )
	{
		super( e );
	}

	public GpsException( final String message, final Exception e ) 
	{
		super( message, e );
	}
	
	@Override
	public String getName() 
	{
		// This name appears in the log line written by the no-argument and cause-only
		// constructors.
		return "GpsException";
	}


	
}
