package com.ralrilio.manager.exceptionhandling.exception;

/**
 * The server's answer is missing or cannot be parsed. ErrorHelper.makeError shows it with the
 * no-server text.
 */
public class ServerException extends AbstractLoggerException 
{

	private static final long serialVersionUID = 1L;

	public ServerException() 
	{
		super();
	}

	public ServerException( final Exception e )
	{
		super( e );
	}

	@Override
	public String getName() 
	{
		return "ServerException";
	}
}
