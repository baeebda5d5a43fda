/*
 * Carries a user name and password, both fixed at construction; it is Serializable because
 * StandInAdaptor.authenticate reads the context back from serialized bytes.
 */
package com.adventnet.agent.security;

import java.io.Serializable;

/**
 * The user that a client authenticates as.
 */

public class UserContext implements Serializable
{
	private String userName=null;
	private String password=null;

	public UserContext(String userName,String password)
	{
		this.userName=userName;
		this.password=password;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getPassword()
	{
		return password;
	}
}
