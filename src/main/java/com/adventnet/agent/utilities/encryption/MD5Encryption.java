package com.adventnet.agent.utilities.encryption;

import java.security.MessageDigest;

/**
 * Passwords as they are sent and kept: digested, never plain.
 */

public class MD5Encryption
{
	/**
	 *@return the hex MD5 digest of the salt followed by the password
	 */
	public static String encryptPassword(String password,String salt)
	{
		try
		{
			byte[] digest=MessageDigest.getInstance("MD5").digest((salt+password).getBytes("UTF-8"));
			StringBuffer hex=new StringBuffer();
			for(int i=0;i<digest.length;i++)
				hex.append(String.format("%02x",digest[i]));
			return hex.toString();
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}
}
