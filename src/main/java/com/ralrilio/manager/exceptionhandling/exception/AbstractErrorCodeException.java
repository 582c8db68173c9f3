/*
 * Base checked exception that carries an integer error code next to the usual message and cause.
 * Every constructor starts the code at UNDEFINED, and callers can change it later with
 * setErrorCode.
 */
package com.ralrilio.manager.exceptionhandling.exception;

public abstract class AbstractErrorCodeException extends Exception 
{

	private static final long serialVersionUID = -4416607012551314086L;

	/**
	 * Sentinel meaning no code was set; getErrorCode returns it until setErrorCode is called.
	 */
	public static final int UNDEFINED = -1;

	private int mErrorCode;
	
	public AbstractErrorCodeException() 
	{
		mErrorCode = UNDEFINED;
	}

	public AbstractErrorCodeException(final Exception e)
	{
		super(e);
		
		mErrorCode = UNDEFINED;
	}

	public AbstractErrorCodeException(final String detailMessage)
	{
		super(detailMessage);
		
		mErrorCode = UNDEFINED;
	}

	public AbstractErrorCodeException(final String detailMessage, final Exception e)
	{
		super(detailMessage, e);
		
		mErrorCode = UNDEFINED;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}

	public void setErrorCode(final int errorCode)
	{
		mErrorCode = errorCode;
	}
}
