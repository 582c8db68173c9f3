package com.ralrilio.manager.exceptionhandling;

/**
 *  Error model
 *
 */
public class ErrorObject 
{
	
	/** Error message for the user */
	public String mMessage;
	
	/** Error code from the exception */
	public int mErrorCode;
	
	/**
	 * Default constructor
	 * @param message the error message
	 * @param code the error code
	 */
	public ErrorObject( final String message, final int code )
	{
		mMessage = message;
		mErrorCode = code;
	}
	
	/**
	 * Fields are joined with no separator; message "Timeout" with code 408 gives "mMessage:
	 * TimeoutmErrorCode: 408".
	 */
	@Override
	public String toString() 
	{
		return "mMessage: " + mMessage + "mErrorCode: " +  mErrorCode;
	}
}
