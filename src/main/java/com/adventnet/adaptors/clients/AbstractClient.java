package com.adventnet.adaptors.clients;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the clients: where the client is connected, and the heartbeat that tells
 * its HeartBeatListeners whether the agent is alive, while any are registered.
 */

public abstract class AbstractClient
{
	protected String host=null;
	protected int port;
	protected Object adaptorInfo=null;
	protected boolean isSubAgentAlive=false;
	protected List listeners=Collections.synchronizedList(new ArrayList());
	private long heartBeatInterval=10000;
	private Thread heartBeat=null;

	public abstract Boolean isConnectedWithAdaptor();

	public abstract void sendHeartBeatEvent();

	public synchronized void addHeartBeatListener(HeartBeatListener listener)
	{
		listeners.add(listener);
		if(heartBeat != null)
			return;
		heartBeat=new Thread("HeartBeat")
		{
			public void run()
			{
				while(true)
				{
					try
					{
						Thread.sleep(heartBeatInterval);
					}
					catch(InterruptedException e){}
					synchronized(AbstractClient.this)
					{
						if(listeners.isEmpty())
						{
							heartBeat=null;
							return;
						}
					}
					isSubAgentAlive=isConnectedWithAdaptor().booleanValue();
					sendHeartBeatEvent();
				}
			}
		};
		heartBeat.setDaemon(true);
		heartBeat.start();
	}

	public synchronized void removeHeartBeatListener(HeartBeatListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 *@param interval milliseconds between two heartbeats
	 */
	public void setHeartBeatInterval(long interval)
	{
		heartBeatInterval=interval;
	}
}
