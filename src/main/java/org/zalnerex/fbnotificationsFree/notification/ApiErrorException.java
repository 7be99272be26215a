/*
 * Checked exception that carries an integer API error code, readable through getCode.
 */
package org.zalnerex.fbnotificationsFree.notification;

public final class ApiErrorException extends Exception
{
	private int code;
	
	public ApiErrorException(int code)
	{
		this.code = 0;
		this.code = code;
	}
	
	public final int getCode()
	{
		return code;
	}
}
