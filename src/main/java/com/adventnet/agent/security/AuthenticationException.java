package com.adventnet.agent.security;

/**
 * The agent refused the user.
 */

public class AuthenticationException extends Exception
{
	public AuthenticationException(String message)
	{
		super(message);
	}
}
