package com.adventnet.adaptors.clients;

import java.util.EventListener;

/**
 * Told at each heartbeat of a client whether its agent is alive.
 */

public interface HeartBeatListener extends EventListener
{
	public void handleHeartBeat(HeartBeatEvent event);
}
