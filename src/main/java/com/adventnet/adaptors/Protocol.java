package com.adventnet.adaptors;

/**
 * The protocols that a client talks to an adaptor with.
 */

public class Protocol
{
	public static final String IIOP="IIOP";
}
