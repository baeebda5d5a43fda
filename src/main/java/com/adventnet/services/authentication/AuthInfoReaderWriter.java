package com.adventnet.services.authentication;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Reads the auth info file: user=salt lines, at the path that the system property authinfo.file names.
 */

public class AuthInfoReaderWriter
{
	/**
	 *@return the salt kept for the user, or "" when there is no file or no entry
	 */
	public static String getSalt(String user)
	{
		Properties authInfo=new Properties();
		String file=System.getProperty("authinfo.file");
		if(file != null)
		{
			try
			{
				FileInputStream in=new FileInputStream(file);
				authInfo.load(in);
				in.close();
			}
			catch(Exception e){}
		}
		return authInfo.getProperty(user,"");
	}
}
