package com.adventnet.adaptors.clients;

import java.util.EventObject;

/**
 * A heartbeat of a client: the agent it is connected to, and whether that agent is alive.
 */

public class HeartBeatEvent extends EventObject
{
	private String host=null;
	private int port;
	private String protocol=null;
	private boolean agentAlive=false;
	private String mbeanServerID=null;

	public HeartBeatEvent(Object source,String host,int port,String protocol,boolean agentAlive,String mbeanServerID)
	{
		super(source);
		this.host=host;
		this.port=port;
		this.protocol=protocol;
		this.agentAlive=agentAlive;
		this.mbeanServerID=mbeanServerID;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public boolean isAgentAlive()
	{
		return agentAlive;
	}

	public String getMBeanServerID()
	{
		return mbeanServerID;
	}
}
