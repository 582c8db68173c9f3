/*
 * Exception base that writes a log line as soon as it is built, and requires each subclass to
 * supply a name for the log text.
 */
package com.ralrilio.manager.exceptionhandling.exception;

import com.ralrilio.util.Logger;

public abstract class AbstractLoggerException extends AbstractErrorCodeException
{
	private static final long serialVersionUID = -1867278254122161301L;

	private static final String LOG_DEFAULT = "Exception: ";

	public AbstractLoggerException( final String message )
	{
		super( message );
		Logger.error( message );
	}

	public AbstractLoggerException()
	{
		// getName is called from this constructor, so a subclass must not depend on its own fields
		// inside getName.
		Logger.error( LOG_DEFAULT + getName() );
	}

	public AbstractLoggerException( final Exception e )
	{
		super( e );
		final String name = getName();
		// Logged at debug level, not error. The cause e must be non-null, because e.getMessage()
		// is called on it.
		Logger.debug( LOG_DEFAULT + name + e.getMessage() );
	}

	public AbstractLoggerException( final String message, final Exception e )
	{
		// The message is joined to the cause's message with no separator, and the cause itself is
		// not passed to super.
		super( message + e.getMessage() );
		Logger.debug( message + e.getMessage() );
	}
	
	public abstract String getName();
}
