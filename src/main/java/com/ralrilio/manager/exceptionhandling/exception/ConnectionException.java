/*
 * Connection failure exception that can also carry a server response code taken from an
 * ErrorObject. ErrorHelper.makeError maps it to the connection error dialog.
 */
package com.ralrilio.manager.exceptionhandling.exception;

import com.ralrilio.manager.exceptionhandling.ErrorObject;

/**
 * ConnectionException
 *
 */
public class ConnectionException extends AbstractLoggerException 
{
	
	
	private static final long serialVersionUID = 1L;
	/** Server response code */
	int mCode;
	
	public ConnectionException( final ErrorObject error )
	{
		// The error must be non-null. Only its message reaches super; the code is stored in mCode,
		// not through setErrorCode.
		super( error.mMessage );
		mCode = error.mErrorCode;
	}
	
	/** Message Constructor */
	public ConnectionException( final String message )
	{
		super( message );
	}
	
	/** Constructor */
	public ConnectionException() 
	{
	}
	
	/** Get the server code */
	public int getCode()
	{
		return mCode;
	}
	
	/** Exception Constructor */
	public ConnectionException( final Exception e )
	{
		super( e );
	}

	/** Exception with message constructor */
	public ConnectionException( final String message, final Exception e ) 
	{
		super( message, e );
	}
	
	@Override
	public String getName() 
	{
		// This name is used only in the log lines written by the AbstractLoggerException
		// constructors.
		return "ConnectionException";
	}


	
}
