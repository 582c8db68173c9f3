package com.ralrilio.manager.exceptionhandling.exception;

/**
 * Writing to the local database failed. It has no branch of its own in ErrorHelper.makeError, so
 * it is shown with the generic app-failure text.
 */
public class DatabaseException extends AbstractLoggerException
{

	private static final long serialVersionUID = 1L;

	public DatabaseException( final String message )
	{
		super( message );
	}

	@Override
	public String getName() 
	{
		return "DatabaseException";
	}
}
